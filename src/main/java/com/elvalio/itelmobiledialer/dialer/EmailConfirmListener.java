/*
 * The confirming dialog button sends email invitations through
 * InviteFriendsActivity.sendEmailInvitation for the activity's selectedContactIds as they stand at
 * that moment.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class EmailConfirmListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;

    EmailConfirmListener(InviteFriendsActivity inviteFriendsActivity) {
        activity = inviteFriendsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        InviteFriendsActivity.sendEmailInvitation(activity, activity.selectedContactIds);
    }
}
