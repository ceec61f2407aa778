/*
 * Shows a rounded, title-less dialog whose texts, buttons and extra widgets are chosen by the
 * string under the "Action" extra of the launching intent. onCreate checks that action in several
 * separate chains: one for the negative button, one for the positive button, one for the
 * operator-code input and one for the heading and body texts, so adding an action means touching
 * each chain. When a "ListOfNumbers" bundle is present, its first number becomes the heading and
 * the rest feed ContactNumberAdapter, whose rows keep their checkbox state in the shared
 * checkedStates list. Button taps go to separate listener classes built with this activity, and
 * the back key returns an "Exit" result for two of the actions.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfirmDialogue extends BaseActivity {

    private TextView negativeButton;
    private TextView positiveButton;
    private TextView messageTextView;
    private TextView confirmTextView;
    /**
     * Bundle taken from the "ListOfNumbers" extra; its "PhoneList" entry is read as a serialized
     * list of strings.
     */
    private Bundle numberListBundle;
    private ListView numberList;
    Bundle extras;
    EditText operatorCodeInput;
    private ContactNumberAdapter adapter;
    /**
     * Numbers shown as checkable rows; after onCreate it no longer holds the first number, which
     * has moved to firstNumber.
     */
    List <String> phoneList = null;

    /**
     * Stays empty unless a number list arrives; while empty, the heading is left untouched for the
     * multiple-contact actions.
     */
    private String firstNumber = "";
    String pendingText = "";
    private final int defaultCode = 0;
    boolean dismissable = true;
    /**
     * Carries the "Return Action" extra set in onBackPressed back to the caller.
     */
    Intent resultIntent = new Intent();
    /**
     * One entry per adapter row, indexed by row position, so a recycled row view can be restored
     * to its own row's checked state; the adapter constructor fills it with false.
     */
    ArrayList <Boolean> checkedStates = new ArrayList <>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window feature must be requested before setContentView, and the transparent
        // background lets the layout's rounded corners show instead of the default window frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rounded_corner_dialog_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        messageTextView = findViewById(R.id.dialog_message_textview);
        confirmTextView = findViewById(R.id.dialog_confirm_textview);
        operatorCodeInput = findViewById(R.id.operator_code);
        numberList = findViewById(R.id.phoneno);
        extras = getIntent().getExtras();

        if (getIntent().hasExtra("ListOfNumbers")) {
            numberListBundle = getIntent().getBundleExtra("ListOfNumbers");
            phoneList = new LinkedList <>();
            // The list must hold at least one entry, because the first is read and removed with no
            // check. For ["A","B","C"] the heading becomes "A" and the rows show "B" and "C".
            phoneList = (List <String>) numberListBundle.getSerializable("PhoneList");
            firstNumber = phoneList.get(0);
            // Removing the first entry before building the adapter keeps row positions aligned
            // with checkedStates, which is sized from this shortened list.
            phoneList.remove(0);
            adapter = new ContactNumberAdapter(this, phoneList);
            numberList.setVisibility(View.VISIBLE);
            numberList.setAdapter(adapter);
        }

        // Actions not matched below, such as "Exit" or "CredentialAlert", keep the layout's own
        // negative button text.
        negativeButton = findViewById(R.id.dialog_negetive_textview);

        //Setting text of negative button according to action
        if (extras.get("Action").equals("ConnectToNetworkAlert")) {
            negativeButton.setText(R.string.network_dialog_work_offlie);
        } else if (extras.get("Action").equals("OperatorCodeAlert")) {
            // The operator-code and multiple-line-number prompts show only the positive button;
            // for the operator-code case, back is handled separately in onBackPressed.
            negativeButton.setVisibility(View.GONE);
        } else if (extras.get("Action").equals("PickFromMultipleContactsForText")
                || extras.get("Action").equals("PickFromMultipleContactsForInvite")
                || extras.get("Action").equals("PickFromMultipleContactsForCall")
                || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
            negativeButton.setText(R.string.cancel);
        } else if(extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            negativeButton.setVisibility(View.GONE);
        }


        //Adding onclicklistener to negative button
        negativeButton.setOnClickListener(new ConfirmDialogueNegativeClickListener(this));


        // As with the negative button, any action not matched below keeps the layout's own text.
        positiveButton = findViewById(R.id.dialog_positive_textview);

        //Setting text of positive button according to action
        if (extras.get("Action").equals("ConnectToNetworkAlert")) {
            positiveButton.setText(R.string.network_dialog_connect);
        } else if (extras.get("Action").equals("OperatorCodeAlert")
                || extras.get("Action").equals("PickFromMultipleContactsForText")
                || extras.get("Action").equals("PickFromMultipleContactsForInvite")
                || extras.get("Action").equals("PickFromMultipleContactsForCall")
                || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")
                || extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
            positiveButton.setText(R.string.ok_button);
        }

        //Adding onclicklistener to positive button
        positiveButton.setOnClickListener(new ConfirmDialoguePositiveClickListener(this));

        //Set visibility of Edittext
        if (extras.get("Action").equals("OperatorCodeAlert")) {
            // Only this action shows the operator code field; for every other action it keeps the
            // visibility the layout gives it.
            operatorCodeInput.setVisibility(View.VISIBLE);

        }


        // Each branch fills the heading and the body; an action with no branch here leaves both as
        // the layout defines them, and OperatorCodeAlert sets only the body.
        if(extras != null) {
            if (extras.get("Action").equals("Exit")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.exit_title);

                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.exit_confirmation);
            } else if (extras.get("Action").equals("ConnectToNetworkAlert")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.network_dialog_title);

                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.network_dialog_content);
            } else if (extras.get("Action").equals("CredentialAlert")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.empty_credential_title);

                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.empty_credential_alert);
            } else if (extras.get("Action").equals("OperatorCodeAlert")) {

                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.operator_code);
            } else if (extras.get("Action").equals("SignUpPinAlert")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.continue_button);

                confirmTextView.setVisibility(View.VISIBLE);
                // The IVR message takes the "Number" extra first and the app name second, while
                // the SMS message below takes them in the opposite order, so each resource's
                // placeholders must follow its own order.
                String message = String.format(getString(R.string.signup_message_send_pass_by_ivr),extras.get("Number"),getString(R.string.app_name));
                confirmTextView.setText(message);
            } else if (extras.get("Action").equals("SignUpConfirmAlert")) {

                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(R.string.continue_button);

                confirmTextView.setVisibility(View.VISIBLE);
                String message = String.format(getString(R.string.signup_message_send_pass_by_sms),getString(R.string.app_name),extras.get("Number"));
                confirmTextView.setText(message);
            } else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
                messageTextView.setVisibility(View.VISIBLE);
                messageTextView.setText(getString(R.string.multiple_line_number_dialogue_title));

                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.select_a_number_to_subscribe);
            } else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")) {
                messageTextView.setVisibility(View.VISIBLE);
                // The cost extra is inserted into the sentence as given, with no formatting done
                // here.
                messageTextView.setText("This Northwind number will cost " + extras.getString("AjuraNumberCost") + " per month.");

                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.do_you_want_to_continue);
            } else if (extras.get("Action").equals("PickFromMultipleContactsForText")
                    || extras.get("Action").equals("PickFromMultipleContactsForInvite")
                    || extras.get("Action").equals("PickFromMultipleContactsForCall")
                    || extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
                // The heading shows the number split off the list in onCreate; when no list was
                // passed it is empty and the heading keeps its layout state.
                if (firstNumber.length() > 0) {
                    messageTextView.setVisibility(View.VISIBLE);
                    messageTextView.setText(firstNumber);
                }
                confirmTextView.setVisibility(View.VISIBLE);
                confirmTextView.setText(R.string.select_a_number);
            }
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Row adapter over the remaining numbers. Its constructor appends one false per number to
     * checkedStates, so building a second adapter on the same activity would add to that list
     * rather than reset it.
     */
    final class ContactNumberAdapter extends ArrayAdapter <String> {


        public ContactNumberAdapter(Context context, List <String> objects) {
            super(context, R.layout.multiple_number_row, objects);
            for (int i = 0; i < objects.size(); i++) {
                checkedStates.add(Boolean.FALSE);
            }
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ContactViewHolder holder = null;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.multiple_number_row, parent, false);
                holder = new ContactViewHolder();
                holder.phoneText = (TextView) convertView.findViewById(R.id.phone_number);
                holder.selectBox = (CheckBox) convertView.findViewById(R.id.item_select);
                convertView.setTag(holder);
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }
            // Besides the shown text, the holder keeps a digits-only copy: "+1 (555) 010-2000"
            // becomes "15550102000".
            holder.phoneText.setText(getItem(position));
            holder.number = getItem(position).replaceAll("\\D","");
            // The listener is replaced before setChecked, so on a recycled view any change fired
            // while restoring the state reaches this row's listener and position, not the previous
            // row's.
            holder.selectBox.setOnCheckedChangeListener(new NumberCheckedChangeListener(this, position));
            // Restoring from checkedStates keeps ticks from jumping between rows as views are
            // reused while scrolling.
            holder.selectBox.setChecked(checkedStates.get(position));

            return convertView;
        }
    }

    @Override
    public void onBackPressed() {

        // For these two actions, back ends the dialog with RESULT_OK and "Return Action" set to
        // "Exit", so the caller receives a result instead of a plain cancel; other actions use the
        // default back handling.
        if(extras.get("Action").equals("OperatorCodeAlert")
                || extras.get("Action").equals("ConnectToNetworkAlert")) {
            resultIntent.putExtra("Return Action","Exit");
            setResult(Activity.RESULT_OK,resultIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Per-row view cache stored as the row view's tag, so getView looks up the child views only
     * when it inflates a new row.
     */
    static final class ContactViewHolder {
        TextView phoneText;
        CheckBox selectBox;
        String number;
    }
}
