/*
 * Runnable that TopUpTask posts to show the not-connected alert as a long toast on the
 * confirmation screen, reached through the task's listener.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class NotConnectedToast implements Runnable {

    final TopUpTask task;

    NotConnectedToast(final TopUpTask topupTask) {
        task = topupTask;
    }

    public final void run() {
        Toast.makeText(task.listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
