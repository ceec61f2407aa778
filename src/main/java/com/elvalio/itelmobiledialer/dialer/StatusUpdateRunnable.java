/*
 * Sets the invite screen's status text view to a fixed string; as a Runnable it can be posted to
 * the UI thread, where view changes must happen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.TextView;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class StatusUpdateRunnable implements Runnable {
    final InviteFriendsActivity activity;
    final String text;

    StatusUpdateRunnable(InviteFriendsActivity inviteFriendsActivity, String text) {
        activity = inviteFriendsActivity;
        this.text = text;
    }

    @Override
    public final void run() {
        ((TextView) activity.findViewById(R.id.status_text)).setText(text);
    }
}
