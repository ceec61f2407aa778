/*
 * Back button on the transfer confirmation screen: switches the host MoneyTransferActivity to the
 * input fragment so the details can be edited.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

final class BackButtonListener implements View.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;

    BackButtonListener(MoneyTransferConfirmationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        ((MoneyTransferActivity) fragment.getActivity()).switchToInputFragment();
    }
}
