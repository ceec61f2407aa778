/*
 * A click listener for any view that makes its MobileTopUpActivity act as though the back key was
 * pressed, by calling its onBackPressed.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

final class MobileBackListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    MobileBackListener(MobileTopUpActivity mobileTopUpActivity) {
        activity = mobileTopUpActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.onBackPressed();
    }
}
