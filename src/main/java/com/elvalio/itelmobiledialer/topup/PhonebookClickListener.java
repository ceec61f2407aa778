/*
 * On any click, opens ContactPicker's phone-number pick from the MobileTopUpActivity with request
 * code 12321, so the picked row comes back through that activity's onActivityResult.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactPicker;

final class PhonebookClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    PhonebookClickListener(MobileTopUpActivity mobileTopUpActivity) {
        activity = mobileTopUpActivity;
    }

    @Override
    public final void onClick(View view) {
        ContactPicker.getInstance().startPick(activity, 12321);
    }
}
