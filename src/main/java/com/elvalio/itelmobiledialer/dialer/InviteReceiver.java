/*
 * Forwards broadcasts to the invite screen: a balance extra becomes its status text, and otherwise
 * a registration-image extra sets its active indicator.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class InviteReceiver extends BroadcastReceiver {
    final InviteFriendsActivity activity;

    InviteReceiver(InviteFriendsActivity inviteFriendsActivity) {
        activity = inviteFriendsActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The balance check comes first, so an intent carrying both extras only updates the status
        // text.
        if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_balance")) {
            activity.setStatusText(intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_balance"));
        } else if (intent.hasExtra("com.elvalio.itelmobiledialer.message.update_registration_image")) {
            // If the extra is present but not a boolean, getBooleanExtra gives false.
            activity.setActiveIndicator(intent.getBooleanExtra("com.elvalio.itelmobiledialer.message.update_registration_image", false));
        }
    }
}
