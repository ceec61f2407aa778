package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

// The options list follows the routing dialog: the first item is VoIP, the next is call-through
final class RoutingOptionListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;

    RoutingOptionListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        gui.startCallOfType(gui.lastNumber, which == 0 ? 1 : 14);
    }
}
