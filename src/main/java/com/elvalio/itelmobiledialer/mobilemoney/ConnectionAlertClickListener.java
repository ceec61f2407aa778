/*
 * Button on the input screen's connection alert that switches the money transfer activity to the
 * report fragment, whichever button was pressed.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

final class ConnectionAlertClickListener implements DialogInterface.OnClickListener {
    final MoneyTransferInputFragment fragment;

    ConnectionAlertClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ((MoneyTransferActivity) fragment.getActivity()).switchToReportFragment();
    }
}
