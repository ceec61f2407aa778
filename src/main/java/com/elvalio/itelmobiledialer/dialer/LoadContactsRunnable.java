/*
 * Starts loader 0 of the invite fragment, with no arguments and the fragment as its callbacks, or
 * reconnects to it.
 */
package com.elvalio.itelmobiledialer.dialer;

import androidx.loader.app.LoaderManager;

final class LoadContactsRunnable implements Runnable {
    final InviteFriendsActivity.InviteFriendsFragment fragment;

    LoadContactsRunnable(InviteFriendsActivity.InviteFriendsFragment inviteFriendsFragment) {
        fragment = inviteFriendsFragment;
    }

    @Override
    public final void run() {
        // initLoader reuses an existing loader with id 0 instead of building a new one.
        LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
    }
}
