/*
 * OK on a confirmation-screen alert: switches the money transfer activity back to the input
 * fragment or on to the report fragment, as chosen when the listener was built.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class AlertOkListener implements DialogInterface.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;
    final boolean backToInput;

    AlertOkListener(MoneyTransferConfirmationFragment fragment, boolean backToInput) {
        this.fragment = fragment;
        this.backToInput = backToInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The fragment's activity must be a MoneyTransferActivity for this cast to succeed.
        MoneyTransferActivity activity = (MoneyTransferActivity) fragment.getActivity();
        if (backToInput) {
            activity.switchToInputFragment();
        } else {
            activity.switchToReportFragment();
        }
    }
}
