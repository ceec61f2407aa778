/*
 * Removes managed dialog 104 from InviteFriendsActivity when the button is pressed, so the next
 * showDialog builds it fresh instead of reusing the old one.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class EmailCancelListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;

    EmailCancelListener(InviteFriendsActivity inviteFriendsActivity) {
        activity = inviteFriendsActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(104);
    }
}
