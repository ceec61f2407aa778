/*
 * Sends the confirmed top-up in the background. It connects TopUpConfig's socket if needed and
 * passes the operator id, mobile number, currency, secret and a composed prefix string to
 * TopUpSocketClient.sendTopUp. The field named activity holds the ConfirmButtonListener, and its
 * own activity field is the confirmation screen whose values are read. If no connection is made,
 * it dismisses the progress dialog and posts NotConnectedToast through that screen's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.net.Socket;

final class TopUpTask extends AsyncTask {

    final ConfirmButtonListener activity;

    TopUpTask(ConfirmButtonListener confirmbuttonListener) {
        super();
        activity = confirmbuttonListener;
    }

    protected final void onPreExecute() {
        // The earlier shared dialog is dismissed before being replaced, so two progress dialogs
        // never stack.
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(activity.activity,"", activity.activity.getString(R.string.please_wait));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    protected final Object doInBackground(Object[] params) {
        // Connects only when needed, then checks again, because connect may fail.
        if(!activity.activity.topUpData.isConnected())
            activity.activity.topUpData.connect();
        if(activity.activity.topUpData.isConnected()) {
            Socket socket = activity.activity.topUpData.getSocket();
            // The operator id is taken by index from the unsorted entries list, the same list the
            // confirmation screen used for its label.
            int oid = activity.activity.topUpData.operators.entries.get(activity.activity.operatorIndex).getId();
            String mobile = activity.activity.mobileNumber;
            String currency = activity.activity.topUpData.account.currency;
            String secret = TopUpConfig.secret;
            // Built by plain concatenation of the country prefix, the secret and the suffix, with
            // no separators.
            String prefix = activity.activity.topUpData.countries.prefix + TopUpConfig.secret + TopUpConfig.suffix;
            TopUpSocketClient.sendTopUp(socket, oid, mobile, currency, secret, prefix);
        }
        else {
            TopUpConfig.progressDialog.dismiss();
            // The failure toast has to run on the main thread, so it is posted to the screen's
            // handler.
            activity.activity.handler.post(new NotConnectedToast(this));
        }
        return null;
    }
}
