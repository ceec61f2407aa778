/*
 * Shows a read-only summary of one mobile top-up (number, amount, country, operator, service type
 * and cost) and offers back and confirm buttons. The intent extras carry indexes rather than
 * values. The labels are looked up in the lists of the shared TopUpConfig instance, so those lists
 * must still hold the entries the indexes were taken from. The dialpad receiver is registered with
 * the local broadcast manager for the whole life of the activity. The top-up receiver is
 * registered with the context only between onResume and onPause.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.DialpadReceiver;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class ConfirmTopUpActivity extends BaseActivity{

    private TextView mobileNumberView = null;
    private TextView topUpAmountView = null;
    private TextView countryView = null;
    private TextView operatorView = null;
    private TextView serviceTypeView = null;
    private TextView costView = null;
    private Button backButton = null;
    private Button confirmButton = null;
    /**
     * These fields are package-private, not private, because TopUpTask reads the number, the
     * operator index, the config and the handler through ConfirmButtonListener.
     */
    String mobileNumber = null;
    private int countryIndex = 0;
    int operatorIndex = 0;
    private int serviceIndex = 0;
    Handler handler = null;
    TopUpConfig topUpData = null;
    Toolbar toolbar;

    /**
     * Both receivers are built with this activity so that their callbacks can reach its fields and
     * views.
     */
    private BroadcastReceiver topUpReceiver = new ConfirmTopUpReceiver(this);
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks the app as backgrounded when the user leaves; onResume marks it foreground again.
        AppVisibility.activityPaused();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The handler is created on the main thread here, so Runnables that background tasks post
        // to it, such as NotConnectedToast, run on the UI thread.
        handler = new Handler();

        ThemeHelper.applyTheme(this);
        setContentView(R.layout.mtu_confirm);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(getString(R.string.title_topup));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set background image
        ImageView imageView = findViewById(R.id.background_image_view);
        GlideImageLoader imageLoader = GlideImageLoader.getInstance(this);
        imageLoader.loadBackground(this, imageView, getString(R.string.background_file_name));


        // A missing int extra falls back to 0, so the first entry of each list is shown. The key
        // strings must match the sender's keys character for character.
        mobileNumber = getIntent().getStringExtra("mobile");
        countryIndex = getIntent().getIntExtra("country_index", 0);
        operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
        serviceIndex = getIntent().getIntExtra("service_index", 0);

        // Paired with the unregister call in onDestroy, so the receiver stays active while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        topUpData = TopUpConfig.getInstance(this);

        mobileNumberView = (TextView) findViewById(R.id.mobile_number);
        topUpAmountView = (TextView) findViewById(R.id.topup_amount);
        countryView = (TextView) findViewById(R.id.country);
        operatorView = (TextView) findViewById(R.id.operator);
        serviceTypeView = (TextView) findViewById(R.id.service_type);
        costView = (TextView) findViewById(R.id.cost);
        backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new ConfirmBackListener(this));

        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ConfirmButtonListener(this));

        mobileNumberView.setText(mobileNumber);
        // The amount comes from the shared config, not from the extras. It is shown as currency, a
        // space, then the amount; for example, currency USD and amount 10 give "USD 10".
        topUpAmountView.setText(topUpData.account.currency + " " +topUpData.operators.amount);
        countryView.setText(topUpData.countries.entries.get(countryIndex).getName());
        operatorView.setText(topUpData.operators.entries.get(operatorIndex).getName());
        // Services are indexed first by operator position and then by service position. Both
        // indexes must be in range, or get throws IndexOutOfBoundsException.
        serviceTypeView.setText(topUpData.operators.servicesByOperator.get(operatorIndex).get(serviceIndex).getName());
        // Appends to whatever label text the layout already holds, so the label stays in front of
        // the account currency and the cost, each separated by a space.
        costView.setText(costView.getText()+" "+topUpData.account.accountCurrency+" "+topUpData.account.cost);
    }

    @Override
    protected void onResume() {
        AppVisibility.activityResumed();
        IntentFilter topUpIntentFilter = new IntentFilter();
        topUpIntentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP");

        // Registered on every resume and removed on every pause, so TOP_UP broadcasts sent while
        // the screen is paused are not received.
        registerReceiver(topUpReceiver, topUpIntentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(topUpReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.dialpadReceiver);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The toolbar home arrow is handled exactly like the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }


}
