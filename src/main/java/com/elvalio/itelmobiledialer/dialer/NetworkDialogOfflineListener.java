/*
 * The offline button of the network dialog leaves the splash without retrying the connection, as
 * cancelling that dialog does.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class NetworkDialogOfflineListener implements DialogInterface.OnClickListener {
    final RootActivity root;

    NetworkDialogOfflineListener(RootActivity rootActivity) {
        root = rootActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        root.leaveSplash();
    }
}
