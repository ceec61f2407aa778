/*
 * Finishes StartUpActivtiy when the dialog button it is attached to is pressed; which button was
 * pressed is ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class CancelPermissionClickListener implements DialogInterface.OnClickListener {
    final StartUpActivtiy activity;

    CancelPermissionClickListener(StartUpActivtiy startUpActivity) {
        activity = startUpActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
