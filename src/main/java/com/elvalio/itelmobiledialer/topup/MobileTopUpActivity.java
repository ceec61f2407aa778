/*
 * Collects a top-up request in two steps. The first step picks a country and is confirmed with
 * Next. The second step locks the country spinner while the user picks operator, service type,
 * number and amount, then presses Continue. onCreate starts InitConnectionTask against the shared
 * TopUpConfig, and the login, country, operator and amount results arrive as broadcasts to
 * TopUpBroadcastReceiver. The static show helpers then fill the spinners from the config's lists.
 * Listeners live in separate classes that hold this activity, which is why most fields are
 * package-private.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.DialpadReceiver;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MobileTopUpActivity extends BaseActivity {

    int selectedCountryIndex;
    int selectedOperatorIndex;
    Toolbar toolbar;
    List<String> dialogItems;
    TextView topUpAmountField = null;
    TextView mobileNumberField = null;
    Spinner countrySpinner = null;
    Spinner operatorSpinner = null;
    Spinner serviceTypeSpinner = null;
    TopUpConfig topUpData = null;
    private Button nextButton= null;
    private Button continueButton = null;
    private Button backButton = null;
    private ImageButton phonebookButton = null;
    Handler handler = null;
    /**
     * 0 while the country is being chosen; showContinueStep sets it to 1 once the country step is
     * passed.
     */
    int state = 0;
    /**
     * One comparator is shared by showCountries and showOperators, so both spinners are ordered by
     * the same rule.
     */
    Comparator<OperatorEntry> comparator = new EntryComparator(this);
    private BroadcastReceiver topUpReceiver = new TopUpBroadcastReceiver(this);
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppVisibility.activityPaused();
    }

    /**
     * Requires the country list to be loaded. If it is null or empty, a short toast is shown and the
     * screen stays in state 0.
     */
    private void showContinueStep(View view){
        if(topUpData.countries == null || topUpData.countries.entries.size()== 0) {
            Toast.makeText(this, R.string.country_not_loaded_please_restart, Toast.LENGTH_SHORT).show();
        } else {
            // State 1 hides Next, shows Continue and disables the country spinner, so the country
            // cannot change while operators for it are being chosen.
            state = 1;
            operatorSpinner.requestFocus();
            nextButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            countrySpinner.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);

        setContentView(R.layout.mtu_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(getString(R.string.title_topup));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        handler = new Handler();
        // The fields are typed as TextView but cast to EditText, so the layout must provide
        // EditText views under these ids.
        topUpAmountField = (EditText) findViewById(R.id.topup_amount);
        mobileNumberField = (EditText) findViewById(R.id.mobile_number);
        countrySpinner = (Spinner) findViewById(R.id.topup_country);
        operatorSpinner = (Spinner) findViewById(R.id.topup_operator);
        // The operator listener is attached before any adapter exists; the spinner is filled later
        // by showOperators.
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectedListener(this));
        serviceTypeSpinner = (Spinner) findViewById(R.id.topup_service_type);

        continueButton = (Button) findViewById(R.id.button_continue);
        nextButton= (Button) findViewById(R.id.button_next);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(v -> showContinueStep(v));

        countrySpinner.setOnItemSelectedListener(
                new CountrySelectedListener(this));

        continueButton.setOnClickListener(new TopUpClickListener(this));
        backButton = (Button) findViewById(R.id.button_back);
        backButton.setOnClickListener(new MobileBackListener(this));

        phonebookButton = (ImageButton) findViewById(R.id.button_phonebook);
        phonebookButton.setOnClickListener( new PhonebookClickListener(this));

        // Paired with the unregister call in onDestroy rather than onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        topUpData = TopUpConfig.getInstance(this);
        // Starts loading over the network off the main thread; the results come back through the
        // broadcast actions registered in onResume.
        new InitConnectionTask(this).execute("");
    }

    @Override
    protected void onResume() {
        AppVisibility.activityResumed();
        IntentFilter topUpIntentFilter = new IntentFilter();
        // These are the four actions TopUpBroadcastReceiver gets, and only while the activity is
        // resumed.
        topUpIntentFilter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");
        topUpIntentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
        topUpIntentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
        topUpIntentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");

        registerReceiver(topUpReceiver, topUpIntentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(topUpReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialpadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every result, so a dialog can only be built after dialogItems is filled
        // again.
        dialogItems = null;
        // Request 12321 is the contact pick. The chosen number goes into the number field, or a
        // long toast appears when ContactPicker finds none.
        if (requestCode == 12321 && resultCode == RESULT_OK) {
            ContactPicker picker = ContactPicker.getInstance();
            String number = picker.getNumber(getApplicationContext(), data.getData());
            if(number != null) mobileNumberField.setText(number);
            else Toast.makeText(MobileTopUpActivity.this, R.string.no_number_found, Toast.LENGTH_LONG).show();
        }

        // A RESULT_OK for request 12322 also closes this screen.
        if (requestCode == 12322 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Expects dialogItems to be filled before the dialog is shown, with the title at index 0 and
     * the choices after it. For example, ["Title","A","B"] gives the title "Title" and the items A
     * and B. id is not used.
     */
    protected Dialog onCreateDialog(int id){
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(dialogItems.get(0));
        builder.setItems(dialogItems.subList(1, dialogItems.size()).toArray(new String[0]),new DialogItemListener(this));
        return builder.create();
    }

    @Override
    public void onBackPressed() {
        // Closes any progress dialog left open by the tasks before leaving; the static field must
        // be non-null here.
        TopUpConfig.progressDialog.dismiss();
        super.onBackPressed();
    }

    /**
     * The number is checked first, then the amount, and only the first failure is reported. Only
     * exact emptiness is rejected, so a value of just spaces passes.
     */
    public final boolean validateInput(){

        if (mobileNumberField.getText().toString().equals("")) {
            Toast.makeText(this, R.string.please_entery_mobile_number, Toast.LENGTH_LONG).show();
            return false;
        }
        else if(topUpAmountField.getText().toString().equals("")) {
            Toast.makeText(this, R.string.please_enter_topup_amount, Toast.LENGTH_LONG).show();
            return false;
        }
        else {
            return true;
        }

    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // Finds the position of the named operator and lists its service types
    static void showServiceTypes(MobileTopUpActivity activity, String operatorName) {
        Iterator<OperatorEntry> iterator = activity.topUpData.operators.entries.iterator();
        int serviceIndex = 0;
        int operatorIndex = 0;
        // next() runs inside the condition, so the loop stops right after consuming the first
        // match and operatorIndex holds that match's position. For [A,B,C] and "B", the index is
        // 1; a name that is absent gives entries.size(). The lookup goes by name because the
        // operator spinner shows a sorted copy, whose positions do not follow the order of entries
        // and servicesByOperator.
        while (iterator.hasNext() && !iterator.next().getName().equals(operatorName)) {
            operatorIndex++;
        }
        int size = activity.topUpData.operators.servicesByOperator.get(operatorIndex).size();
        String[] names = new String[size];
        for (; serviceIndex < size; serviceIndex++) {
            names[serviceIndex] = activity.topUpData.operators.servicesByOperator.get(operatorIndex).get(serviceIndex).getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.serviceTypeSpinner.setAdapter(adapter);
    }

    static void showCountries(MobileTopUpActivity activity) {
        int size = activity.topUpData.countries.entries.size();
        String[] names = new String[size];
        // Sorts the shared country list in place, so each spinner position equals the index into
        // countries.entries that other code uses.
        Collections.sort(activity.topUpData.countries.entries, activity.comparator);
        for (int index = 0; index < size; index++) {
            names[index] = activity.topUpData.countries.entries.get(index).getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.countrySpinner.setAdapter(adapter);
    }

    static void showOperators(MobileTopUpActivity activity) {
        int size = activity.topUpData.operators.entries.size();
        String[] names = new String[size];
        // The operators are sorted in a copy so that entries keeps the order that
        // servicesByOperator is indexed by.
        ArrayList<OperatorEntry> sorted = new ArrayList<>();
        sorted.addAll(activity.topUpData.operators.entries);
        Collections.sort(sorted, activity.comparator);
        for (int index = 0; index < size; index++) {
            names[index] = sorted.get(index).getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.operatorSpinner.setAdapter(adapter);
    }

}
