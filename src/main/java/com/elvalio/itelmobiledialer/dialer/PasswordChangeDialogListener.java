/*
 * Confirm button of the password change dialog on the settings-change screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

final class PasswordChangeDialogListener implements DialogInterface.OnClickListener {
    final SettingsChangeActivity activity;

    PasswordChangeDialogListener(SettingsChangeActivity settingsChangeActivity) {
        activity = settingsChangeActivity;
    }

    // Stores the new password and registers again with it
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Saved with commit before the broadcast, so the password is written when the registration
        // request goes out; the field text is stored untrimmed.
        activity.preferences.edit().putString("password", activity.newPassField.getText().toString()).commit();
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        // The screen closes right after the request is sent, without waiting for the registration
        // result.
        activity.finish();
    }
}
