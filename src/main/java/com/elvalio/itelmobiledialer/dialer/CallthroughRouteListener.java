/*
 * Whichever dialog button it is attached to, this starts a call to the dialer's lastNumber with
 * call type 14; the button index is ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class CallthroughRouteListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;

    CallthroughRouteListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        gui.startCallOfType(gui.lastNumber, 14);
    }
}
