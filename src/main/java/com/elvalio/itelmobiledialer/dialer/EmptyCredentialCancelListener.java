/*
 * When the dialog is cancelled without a button, restarts the dialer service through RootActivity,
 * the same outcome as the No button.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class EmptyCredentialCancelListener implements DialogInterface.OnCancelListener {
    final RootActivity root;

    EmptyCredentialCancelListener(RootActivity rootActivity) {
        root = rootActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        root.restartDialerService();
    }
}
