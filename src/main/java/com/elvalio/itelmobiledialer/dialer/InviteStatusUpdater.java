/*
 * Runnable that sets the background of the invite screen's registration_status image to the
 * resource id given at construction. Because it changes a view, it has to run on the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class InviteStatusUpdater implements Runnable {
    final InviteFriendsActivity activity;
    final int imageResId;

    InviteStatusUpdater(InviteFriendsActivity activity, int imageResId) {
        this.activity = activity;
        this.imageResId = imageResId;
    }

    @Override
    public final void run() {
        ((ImageView) this.activity.findViewById(R.id.registration_status)).setBackgroundResource(this.imageResId);
    }
}
