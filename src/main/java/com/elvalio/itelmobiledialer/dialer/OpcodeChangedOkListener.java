/*
 * Confirming the changed-operator-code dialog resumes registration on the root screen; which
 * button was pressed is not checked.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class OpcodeChangedOkListener implements DialogInterface.OnClickListener {
    final RootActivity root;

    OpcodeChangedOkListener(RootActivity rootActivity) {
        root = rootActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        root.continueRegistration();
    }
}
