package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class EmptyCredentialYesListener implements DialogInterface.OnClickListener {
    final RootActivity root;

    EmptyCredentialYesListener(RootActivity rootActivity) {
        root = rootActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        root.openSettingsForCredentials();
    }
}
