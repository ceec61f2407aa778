package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class NetworkDialogConnectListener implements DialogInterface.OnClickListener {
    final RootActivity root;

    NetworkDialogConnectListener(RootActivity rootActivity) {
        root = rootActivity;
    }

    // The provider restarts in onResume, when the user comes back from the network settings
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        root.restartPending = true;
        root.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
