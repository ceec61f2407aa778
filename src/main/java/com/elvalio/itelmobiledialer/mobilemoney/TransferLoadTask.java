/*
 * Background task that resubmits pending transaction ids. It logs the shared connection manager in
 * if needed, then passes the ids to TransferRequestSender with the current request type and flag.
 * On login failure a toast is posted through the activity's handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class TransferLoadTask extends AsyncTask {
    final MoneyTransferActivity activity;
    final String[] pendingItems;

    TransferLoadTask(MoneyTransferActivity activity, String[] pendingItems) {
        this.activity = activity;
        this.pendingItems = pendingItems;
    }

    @Override
    protected final void onPreExecute() {
        // A new dialog is created only when the current one is not showing;
        // ConnectionManager.progressDialog must already be non-null.
        if (!ConnectionManager.progressDialog.isShowing()) {
            ConnectionManager.progressDialog.dismiss();
            ConnectionManager.progressDialog = ProgressDialog.show(activity,
                    activity.getString(R.string.getting_data), activity.getString(R.string.please_wait));
        }

        ConnectionManager.progressDialog.setCancelable(true);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Login is tried at most once, and the second isLoggedIn check decides the outcome.
        if (!MoneyTransferActivity.connectionManager.isLoggedIn()) {
            MoneyTransferActivity.connectionManager.login();
        }

        if (MoneyTransferActivity.connectionManager.isLoggedIn()) {
            if (pendingItems.length > 0) {
                TransferRequestSender.send(MoneyTransferActivity.connectionManager.getConnection(), pendingItems, ConnectionManager.requestType, ConnectionManager.requestFlag);
            } else {
                ConnectionManager.progressDialog.dismiss();
            }
        } else {
            ConnectionManager.progressDialog.dismiss();
            // The failure toast is posted through the activity's handler instead of being shown
            // from this background thread.
            activity.handler.post(new UpdateFailedNotifier(this));
        }

        return null;
    }
}
