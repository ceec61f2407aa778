/*
 * Cancelling the SMS invitation dialog removes dialog 103, so the next showDialog builds it again
 * instead of reusing it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SmsCancelListener implements DialogInterface.OnCancelListener {
    final InviteFriendsActivity activity;

    SmsCancelListener(InviteFriendsActivity inviteFriendsActivity) {
        activity = inviteFriendsActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.removeDialog(103);
    }
}
