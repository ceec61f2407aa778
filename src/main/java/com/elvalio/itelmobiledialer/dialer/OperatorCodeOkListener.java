/*
 * OK on the splash screen's operator-code dialog: a non-blank code is stored under op_code and a
 * restart is requested, otherwise the dialog comes back.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class OperatorCodeOkListener implements DialogInterface.OnClickListener {
    final SplashScreen splash;
    final EditText input;

    OperatorCodeOkListener(SplashScreen splashScreen, EditText editText) {
        splash = splashScreen;
        input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String opcode = input.getText().toString().trim();
        // A blank or whitespace-only code schedules the dialog again, so the user cannot leave it
        // without a code this way.
        if (opcode.length() == 0) {
            splash.scheduleDialog();
            return;
        }
        splash.preferences.edit().putString("op_code", opcode).commit();
        splash.sendRestartIntent();
    }
}
