/*
 * Makes the confirmation screen's back control act exactly like the device's Back key.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class ConfirmBackListener implements View.OnClickListener {
    final ConfirmTopUpActivity activity;

    ConfirmBackListener(ConfirmTopUpActivity confirmTopUpActivity) {
        activity = confirmTopUpActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
