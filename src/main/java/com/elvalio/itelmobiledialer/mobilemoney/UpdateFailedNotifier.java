/*
 * Runnable that shows a long toast saying the update failed, using the activity of the
 * TransferLoadTask that posts it when login does not succeed.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class UpdateFailedNotifier implements Runnable {
    final TransferLoadTask task;

    UpdateFailedNotifier(TransferLoadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        Toast.makeText(task.activity,
                R.string.update_failed_alert, Toast.LENGTH_LONG).show();
    }
}
