/*
 * Pager adapter with a single page: the count is always 1, and getItem builds a new
 * InviteFriendsFragment each time it is called. FragmentPagerAdapter calls getItem only when it
 * does not already hold a fragment for that position.
 */
package com.elvalio.itelmobiledialer.dialer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

final class InvitePagerAdapter extends FragmentPagerAdapter {
    final InviteFriendsActivity activity;

    InvitePagerAdapter(InviteFriendsActivity inviteFriendsActivity, FragmentManager fragmentManager) {
        super(fragmentManager);
        activity = inviteFriendsActivity;
    }

    @Override
    public final Fragment getItem(int position) {
        return new InviteFriendsActivity.InviteFriendsFragment();
    }

    @Override
    public final int getCount() {
        return 1;
    }
}
