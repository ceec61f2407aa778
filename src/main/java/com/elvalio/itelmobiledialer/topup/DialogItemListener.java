package com.elvalio.itelmobiledialer.topup;

import android.content.DialogInterface;

// Puts the number chosen in the dialog (dialogItems after its title) into the number field
final class DialogItemListener implements DialogInterface.OnClickListener {
    final MobileTopUpActivity activity;

    DialogItemListener(MobileTopUpActivity mobileTopUpActivity) {
        activity = mobileTopUpActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.mobileNumberField.setText(activity.dialogItems.get(which + 1));
    }
}
