/*
 * Dismissing the network dialog by back or an outside touch moves the root screen past the splash,
 * as the offline button does.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class NetworkDialogCancelListener implements DialogInterface.OnCancelListener {
    final RootActivity root;

    NetworkDialogCancelListener(RootActivity rootActivity) {
        root = rootActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        root.leaveSplash();
    }
}
