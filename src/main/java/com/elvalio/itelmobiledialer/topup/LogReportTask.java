/*
 * Checks the status of pending top-ups in the background and shows a cancelable progress dialog
 * while it runs. It connects TopUpConfig's socket if needed, then sends the activity's pending ids
 * through TopUpSocketClient.checkStatus. If no connection can be made, it dismisses the dialog and
 * posts UpdateFailedToast through the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class LogReportTask extends AsyncTask {

    final TopUpLogReportActivity activity;

    LogReportTask(TopUpLogReportActivity activity) {
        super();
        this.activity = activity;
    }

    protected final void onPreExecute() {
        // The previous shared dialog is dismissed before the static field is replaced, so only one
        // progress dialog stays on screen.
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(activity, activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    protected final Object doInBackground(Object[] params) {
        // Connects only when needed, then checks again, because connect may still leave the socket
        // unconnected.
        if(!activity.topUpData.isConnected())
            activity.topUpData.connect();
        if(activity.topUpData.isConnected()) {
            if(activity.pendingIds.length > 0)
                TopUpSocketClient.checkStatus(activity.topUpData.getSocket(), activity.pendingIds, TopUpConfig.password);
            else
                TopUpConfig.progressDialog.dismiss();

        }
        else {
            TopUpConfig.progressDialog.dismiss();
            // A toast must be shown from the main thread, so it is posted to the activity's
            // handler.
            activity.handler.post(new UpdateFailedToast(this));
        }
        return null;
    }
}
