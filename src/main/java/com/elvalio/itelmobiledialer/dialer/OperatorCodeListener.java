/*
 * Operator-code dialog button on the dialpad: a non-blank code is stored under op_code and the
 * parent root screen restarts its SIP provider.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

final class OperatorCodeListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;
    final EditText input;

    OperatorCodeListener(ITelMobileDialerGUI dialerGUI, EditText editText) {
        gui = dialerGUI;
        input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Whitespace is trimmed, so a code of only spaces counts as empty and nothing is saved or
        // restarted.
        String opcode = input.getText().toString().trim();
        if (opcode.length() > 0) {
            gui.preferences.edit().putString("op_code", opcode).commit();
            ((RootActivity) gui.getParent()).restartSipProvider();
        }
    }
}
