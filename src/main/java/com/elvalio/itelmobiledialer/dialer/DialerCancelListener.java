/*
 * Closes the dialer through closeDialer when the dialog it is attached to is cancelled, for
 * instance by the back key.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerCancelListener implements DialogInterface.OnCancelListener {
    final ITelMobileDialerGUI gui;

    DialerCancelListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        gui.closeDialer();
    }
}
