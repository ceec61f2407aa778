/*
 * Shows a money transfer for confirmation, filling its views from the static bank and transfer
 * data held by MoneyTransferActivity. Sending is guarded by a password dialog: the confirm button
 * opens it, its OK button checks the password and starts SubmitTransactionTask, and that task
 * sends the request off the UI thread. The static progressDialog and the Handler made here are
 * shared with the listeners and the timeout task. onCreateView must run before any listener,
 * because they all read fields it sets.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public final class MoneyTransferConfirmationFragment extends Fragment
{

    /**
     * It is static so the timeout and submit tasks can reach it. It is null until a password is
     * accepted and keeps the last dialog after dismissal.
     */
    public static ProgressDialog progressDialog;
    private TextView smsCost;
    private LinearLayout smsCostHolder;
    private TextView notificationNumber;
    private LinearLayout notificationNumberHolder;
    private TextView confirmationMessage;
    /**
     * Created on the UI thread in onCreateView, so anything posted to it runs there.
     */
    Handler handler;
    private Context context;
    TextView errorMessage;
    /**
     * Built once per view. Its error text, password field and OK button are looked up in the
     * dialog's own content, not in the page view.
     */
    Dialog passwordDialog;
    private Button okButton;
    EditText passwordField;
    private TextView amountLabel;
    AlertDialog.Builder alertBuilder;
    private Button confirmButton;
    private Button backButton;
    private TextView countryName;
    private TextView transactionType;
    private TextView accountType;
    private TextView transactionNumber;
    private TextView amount;
    private TextView totalCost;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);
        handler = new Handler();

        countryName = (TextView) view.findViewById(R.id.country_name);
        confirmationMessage = (TextView) view.findViewById(R.id.money_transfer_confirmation_message_holder);
        transactionType = (TextView) view.findViewById(R.id.transaction_type);
        accountType = (TextView) view.findViewById(R.id.account_type);
        transactionNumber = (TextView) view.findViewById(R.id.transaction_number);
        amount = (TextView) view.findViewById(R.id.amount);
        totalCost = (TextView) view.findViewById(R.id.total_cost);
        smsCost = (TextView) view.findViewById(R.id.sms_cost);
        smsCostHolder = (LinearLayout) view.findViewById(R.id.sms_cost_holder);
        notificationNumber = (TextView) view.findViewById(R.id.notification_number);
        notificationNumberHolder = (LinearLayout) view.findViewById(R.id.notification_number_holder);
        confirmButton = (Button) view.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ConfirmButtonListener(this));
        backButton = (Button) view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackButtonListener(this));
        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        passwordDialog.setCancelable(true);
        passwordDialog.setCanceledOnTouchOutside(true);
        errorMessage = (TextView) passwordDialog.findViewById(R.id.error_message_holder);
        passwordField = (EditText) passwordDialog.findViewById(R.id.confirmation_password);
        okButton = (Button) passwordDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new PasswordOkListener(this));
        amountLabel = (TextView) view.findViewById(R.id.amount_label);

        // The activity's static data must be filled before this view is created, and
        // notificationNumber must be non-null because its length is read below.
        transactionType.setText(MoneyTransferActivity.bankData.transactionType);
        accountType.setText(MoneyTransferActivity.bankData.accountType);
        transactionNumber.setText(MoneyTransferActivity.bankData.transactionNumber);
        amount.setText(MoneyTransferActivity.bankData.amount);
        totalCost.setText(MoneyTransferActivity.transferData.totalCost);

        // An empty number hides both rows together, so the SMS cost is shown only next to a
        // number.
        if (MoneyTransferActivity.bankData.notificationNumber.length() > 0)
        {
            notificationNumber.setText(MoneyTransferActivity.bankData.notificationNumber);
            smsCost.setText(MoneyTransferActivity.transferData.smsCost);
        }
        else
        {
            notificationNumberHolder.setVisibility(View.GONE);
            smsCostHolder.setVisibility(View.GONE);
        }

        confirmationMessage.setText(MoneyTransferActivity.transferData.confirmationMessage);
        countryName.setText(getCountryName(MoneyTransferActivity.bankData.countryCode));
        // For example, a label of Amount and a currency of USD give "Amount (USD)".
        amountLabel.setText(String.format("%s (%s)", getString(R.string.amount), MoneyTransferActivity.connectionManager.bankInfo.currency));

        context = getActivity();

        return view;
    }

    /**
     * Does a linear search of the activity's item list. Each id is turned into a string by
     * concatenation and compared with the code, so id 44 matches "44" but not "044". The first
     * match's name is returned, and no match or an empty list gives "".
     */
    private String getCountryName(String countryCode)
    {

        for (int i = 0; i < ((MoneyTransferActivity) getActivity()).itemList.size(); i++)
        {
            String countryCodeFromServer = "" + ((MoneyTransferActivity) getActivity()).itemList.get(i).getId();
            if (countryCodeFromServer.equals(countryCode))
                return ((MoneyTransferActivity) getActivity()).itemList.get(i).getName();
        }

        return "";
    }

    /**
     * The send runs on a background thread so the UI thread isn't blocked; the task's result is
     * unused.
     */
    final class SubmitTransactionTask extends AsyncTask
    {

        final MoneyTransferConfirmationFragment fragment = MoneyTransferConfirmationFragment.this;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The connection is checked again because it can drop between the password check and
            // the moment this task runs.
            if (MoneyTransferActivity.connectionManager.isConnected())
            {
                // Nothing on this path closes the progress dialog; in the shown code, only the
                // timeout task does, after one minute.
                TransferRequestSender.sendTransferRequest(MoneyTransferActivity.connectionManager.getConnection(), ConnectionManager.userName, ConnectionManager.password, MoneyTransferActivity.bankData.countryCode, MoneyTransferActivity.bankData.transactionType, MoneyTransferActivity.bankData.accountType, MoneyTransferActivity.bankData.transactionNumber, MoneyTransferActivity.bankData.amount, MoneyTransferActivity.bankData.notificationNumber);
            }
            else
            {
                progressDialog.dismiss();
                // The toast goes through the UI-thread handler rather than being shown from this
                // background thread.
                handler.post(new ConnectionClosedNotifier(this));
            }

            return null;
        }
    }


}
