/*
 * Starts a new TopUpTask on each press of the confirm button and hands it this listener, together
 * with its activity field.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class ConfirmButtonListener implements View.OnClickListener {
    final ConfirmTopUpActivity activity;

    ConfirmButtonListener(ConfirmTopUpActivity confirmTopUpActivity) {
        activity = confirmTopUpActivity;
    }

    @Override
    public final void onClick(View view) {
        new TopUpTask(this).execute("");
    }
}
