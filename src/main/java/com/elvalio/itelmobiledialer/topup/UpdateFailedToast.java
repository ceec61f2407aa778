/*
 * Runnable that LogReportTask posts to show the update-failed alert as a long toast
 * on the task's activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class UpdateFailedToast implements Runnable {

    final LogReportTask task;

    UpdateFailedToast(LogReportTask logreportTask) {
        task = logreportTask;
    }

    public final void run() {
        Toast.makeText(task.activity, R.string.update_failed_alert, Toast.LENGTH_LONG).show();
    }
}
