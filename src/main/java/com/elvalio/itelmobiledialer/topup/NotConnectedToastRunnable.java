/*
 * Shows the long "not connected to server" toast on the activity of a TopUpConnectTask's listener;
 * that task posts it to the activity's handler so it runs on the UI thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class NotConnectedToastRunnable implements Runnable {
    final TopUpConnectTask task;

    NotConnectedToastRunnable(TopUpConnectTask topUpConnectTask) {
        this.task = topUpConnectTask;
    }

    @Override
    public final void run() {
        Toast.makeText(this.task.listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
