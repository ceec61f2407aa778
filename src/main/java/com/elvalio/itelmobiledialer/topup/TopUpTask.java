/*
 * Sends the confirmed top-up in the background. It connects TopUpConfig's socket if needed and
 * passes the operator id, mobile number, currency, password and the top-up reference to
 * TopUpSocketClient.sendTopUp. The listener field holds the ConfirmButtonListener, whose activity
 * field is the confirmation screen whose values are read. If no connection is made,
 * it dismisses the progress dialog and posts NotConnectedToast through that screen's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.net.Socket;

final class TopUpTask extends AsyncTask {

    final ConfirmButtonListener listener;

    TopUpTask(ConfirmButtonListener confirmbuttonListener) {
        super();
        listener = confirmbuttonListener;
    }

    protected final void onPreExecute() {
        // The earlier shared dialog is dismissed before being replaced, so two progress dialogs
        // never stack.
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(listener.activity,"", listener.activity.getString(R.string.please_wait));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    protected final Object doInBackground(Object[] params) {
        // Connects only when needed, then checks again, because connect may fail.
        if(!listener.activity.topUpData.isConnected())
            listener.activity.topUpData.connect();
        if(listener.activity.topUpData.isConnected()) {
            Socket socket = listener.activity.topUpData.getSocket();
            // The operator id is taken by index from the unsorted entries list, the same list the
            // confirmation screen used for its label.
            int operatorId = listener.activity.topUpData.operators.entries.get(listener.activity.operatorIndex).getId();
            String mobile = listener.activity.mobileNumber;
            String currency = listener.activity.topUpData.account.currency;
            String password = TopUpConfig.password;
            // Built by plain concatenation of the top-up key, the password and the suffix, with
            // no separators.
            String topUpRef = listener.activity.topUpData.countries.topUpKey + TopUpConfig.password + TopUpConfig.topUpRefSuffix;
            TopUpSocketClient.sendTopUp(socket, operatorId, mobile, currency, password, topUpRef);
        }
        else {
            TopUpConfig.progressDialog.dismiss();
            // The failure toast has to run on the main thread, so it is posted to the screen's
            // handler.
            listener.activity.handler.post(new NotConnectedToast(this));
        }
        return null;
    }
}
