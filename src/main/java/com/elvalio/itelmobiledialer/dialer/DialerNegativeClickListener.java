/*
 * Closes the dialer through closeDialer when its dialog button is pressed. The button index in
 * which is not consulted.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerNegativeClickListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;

    DialerNegativeClickListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        gui.closeDialer();
    }
}
