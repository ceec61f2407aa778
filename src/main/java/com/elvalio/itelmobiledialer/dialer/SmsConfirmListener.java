/*
 * Confirming the SMS dialog sends invitations to the contacts selected on the invite screen, read
 * at click time rather than when the dialog was built.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class SmsConfirmListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;

    SmsConfirmListener(InviteFriendsActivity inviteFriendsActivity) {
        activity = inviteFriendsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InviteFriendsActivity.sendSmsInvitation(activity, activity.selectedContactIds);
    }
}
