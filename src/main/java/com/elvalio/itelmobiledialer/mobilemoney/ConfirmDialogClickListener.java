/*
 * Confirm-dialog button that opens the report fragment only when built with finished true;
 * otherwise the click does nothing beyond the dialog's own dismissal.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    final MoneyTransferActivity activity;
    final boolean finished;

    ConfirmDialogClickListener(MoneyTransferActivity activity, boolean finished) {
        this.activity = activity;
        this.finished = finished;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (finished) {
            activity.switchToReportFragment();
        }
    }
}
