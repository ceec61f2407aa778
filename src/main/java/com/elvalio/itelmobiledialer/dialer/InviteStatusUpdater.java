package com.elvalio.itelmobiledialer.dialer;

import android.widget.ImageView;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class InviteStatusUpdater implements Runnable {
    final InviteFriendsActivity activity;
    final int imageResId;

    InviteStatusUpdater(InviteFriendsActivity activity, int i) {
        this.activity = activity;
        this.imageResId = i;
    }

    @Override
    public final void run() {
        ((ImageView) this.activity.findViewById(R.id.registration_status)).setBackgroundResource(this.imageResId);
    }
}
