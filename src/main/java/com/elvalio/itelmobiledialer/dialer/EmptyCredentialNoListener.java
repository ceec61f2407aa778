/*
 * The No button restarts the dialer service through RootActivity without opening settings, the
 * same outcome as cancelling the dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class EmptyCredentialNoListener implements DialogInterface.OnClickListener {
    final RootActivity root;

    EmptyCredentialNoListener(RootActivity rootActivity) {
        root = rootActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        root.restartDialerService();
    }
}
