/*
 * A start-up screen dialog button that hands control to openAppSettings, whichever button it is
 * attached to.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    final StartUpActivtiy activity;

    OpenSettingsClickListener(StartUpActivtiy startUpActivity) {
        activity = startUpActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.openAppSettings();
    }
}
