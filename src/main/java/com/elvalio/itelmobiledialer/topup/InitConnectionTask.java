/*
 * Opens the top-up server session off the main thread. Before the work it replaces the shared wait
 * dialog with a cancelable one, and cancelling that dialog closes the activity. In the background
 * it connects through the activity's topUpData, clears the cached countries, operators, status and
 * account, and sends the configured user name on the socket. If no connection is made, it
 * dismisses the dialog, posts a "not connected" toast through the activity's handler and finishes
 * the activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.net.Socket;

final class InitConnectionTask extends AsyncTask {
    final MobileTopUpActivity activity;

    InitConnectionTask(MobileTopUpActivity mobileTopUpActivity) {
        this.activity = mobileTopUpActivity;
    }

    @Override
    protected final void onPreExecute() {
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.please_wait), false, true, dialogInterface -> onDialogCancelled(dialogInterface));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    private void onDialogCancelled(DialogInterface dialogInterface) {
        this.activity.finish();
        Toast.makeText(this.activity.getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT).show();
    }

    private void showNotConnectedToast() {
        Toast.makeText(this.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        this.activity.topUpData.connect();
        // drop any data loaded by a previous session
        this.activity.topUpData.countries = null;
        this.activity.topUpData.operators = null;
        this.activity.topUpData.statusInfo = null;
        this.activity.topUpData.account = null;
        if (this.activity.topUpData.isConnected()) {
            Socket socket = this.activity.topUpData.getSocket();
            TopUpSocketClient.send(socket, TopUpConfig.userName);
        } else {
            TopUpConfig.progressDialog.dismiss();
            // Posted to the handler because the toast has to be shown from the UI thread, not from
            // doInBackground.
            this.activity.handler.post(() -> showNotConnectedToast());
            this.activity.finish();
        }
        return null;
    }
}
