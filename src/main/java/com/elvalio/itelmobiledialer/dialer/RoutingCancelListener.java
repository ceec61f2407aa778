/*
 * Cancelling the routing dialog forgets the number waiting for a route, so no call is started for
 * it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class RoutingCancelListener implements DialogInterface.OnCancelListener {
    final ITelMobileDialerGUI gui;

    RoutingCancelListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        gui.lastNumber = null;
    }
}
