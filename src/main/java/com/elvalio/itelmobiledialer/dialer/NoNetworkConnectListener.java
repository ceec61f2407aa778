package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class NoNetworkConnectListener implements DialogInterface.OnClickListener {
    final ITelMobileDialerGUI gui;

    NoNetworkConnectListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    // The root screen is refreshed when the dialpad resumes after the network settings
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        gui.requestParentRefresh();
        gui.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
