/*
 * Dialog button handler that closes the dialer through closeDialer, whichever button it is
 * attached to; the which argument is ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class DialerClickListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;

    DialerClickListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        gui.closeDialer();
    }
}
