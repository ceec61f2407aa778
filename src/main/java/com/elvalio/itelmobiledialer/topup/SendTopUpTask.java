/*
 * Sends a top-up request in the background after replacing the shared wait dialog. It reconnects
 * through topUpData if the socket is down, finds the chosen operator by name and picks its service
 * from the service spinner. It then sends the amount, operator id, service id, user name and
 * session reference on the socket. Without a connection it dismisses the dialog and posts
 * SendTaskNotConnectedRunnable to the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.net.Socket;

final class SendTopUpTask extends AsyncTask {
    final TopUpClickListener listener;

    SendTopUpTask(TopUpClickListener topUpClickListener) {
        this.listener = topUpClickListener;
    }

    @Override
    protected final void onPreExecute() {
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(this.listener.activity, "", this.listener.activity.getString(R.string.please_wait));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        if (!this.listener.activity.topUpData.isConnected()) {
            this.listener.activity.topUpData.connect();
        }
        if (this.listener.activity.topUpData.isConnected()) {
            // Linear search by name: with entries A, B, C and B selected, the loop breaks with the
            // index at 1, and that index is also kept on the activity.
            this.listener.activity.selectedOperatorIndex = 0;
            for (OperatorEntry operator : this.listener.activity.topUpData.operators.entries) {
                if (operator.getName().equals(this.listener.activity.operatorSpinner.getSelectedItem().toString())) {
                    break;
                }
                this.listener.activity.selectedOperatorIndex++;
            }
            Socket socket = this.listener.activity.topUpData.getSocket();
            String amount = this.listener.activity.topUpAmountField.getText().toString();
            int operatorId = this.listener.activity.topUpData.operators.entries.get(this.listener.activity.selectedOperatorIndex).getId();
            // servicesByOperator runs parallel to entries, so the operator index picks the list
            // and the spinner position picks the service within it.
            int serviceId = this.listener.activity.topUpData.operators.servicesByOperator.get(this.listener.activity.selectedOperatorIndex).get(this.listener.activity.serviceTypeSpinner.getSelectedItemPosition()).getId();
            String user = TopUpConfig.userName;
            String sessionKey = this.listener.activity.topUpData.countries.sessionKey;
            TopUpSocketClient.send(socket, amount, operatorId, serviceId, user, sessionKey + user + TopUpConfig.sessionRefSuffix);
        } else {
            TopUpConfig.progressDialog.dismiss();
            this.listener.activity.handler.post(new SendTaskNotConnectedRunnable(this));
        }
        return null;
    }
}
