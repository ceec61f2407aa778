/*
 * Shows the long "not connected to server" toast on the activity of a SendTopUpTask's listener;
 * that task posts it to the activity's handler so it runs on the UI thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class SendTaskNotConnectedRunnable implements Runnable {
    final SendTopUpTask task;

    SendTaskNotConnectedRunnable(SendTopUpTask sendTopUpTask) {
        this.task = sendTopUpTask;
    }

    @Override
    public final void run() {
        Toast.makeText(this.task.listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
