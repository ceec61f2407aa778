/*
 * Cancelling the dialog without a button also removes managed dialog 104, so both ways out of it
 * leave no saved dialog.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class EmailDismissListener implements DialogInterface.OnCancelListener {
    final InviteFriendsActivity activity;

    EmailDismissListener(InviteFriendsActivity inviteFriendsActivity) {
        activity = inviteFriendsActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.removeDialog(104);
    }
}
