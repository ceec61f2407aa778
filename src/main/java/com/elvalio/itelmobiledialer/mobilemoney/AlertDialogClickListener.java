/*
 * Alert button that only dismisses its dialog, leaving the money transfer screen as it is.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class AlertDialogClickListener implements DialogInterface.OnClickListener {
    final MoneyTransferActivity activity;

    AlertDialogClickListener(MoneyTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
