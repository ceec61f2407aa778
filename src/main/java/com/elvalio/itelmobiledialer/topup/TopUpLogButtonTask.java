/*
 * Connects to the top-up server in the background, then opens MobileTopUpActivity. If no connection can be made, it
 * dismisses the progress dialog and posts ConnectionClosedToast through the activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class TopUpLogButtonTask extends AsyncTask {

    final TopUpLogReportActivity activity;

    TopUpLogButtonTask(TopUpLogReportActivity topUpLogReportActivity) {
        activity = topUpLogReportActivity;
    }

    protected final void onPreExecute() {
        TopUpConfig.progressDialog.dismiss();
        TopUpConfig.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
        TopUpConfig.progressDialog.setCancelable(true);
    }

    protected final Object doInBackground(Object[] params) {
        if (!activity.topUpData.isConnected())
            activity.topUpData.connect();
        if (activity.topUpData.isConnected())
            return true;
        TopUpConfig.progressDialog.dismiss();
        activity.handler.post(new ConnectionClosedToast(this));
        return false;
    }

    protected final void onPostExecute(Object connected) {
        if ((Boolean) connected)
            activity.startActivity(new Intent(activity, MobileTopUpActivity.class));
    }
}
