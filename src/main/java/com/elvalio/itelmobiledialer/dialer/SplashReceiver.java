/*
 * Handles splash-channel broadcasts for either the root screen or another activity, depending on
 * which constructor built it. Another activity only reacts to exit; the root screen checks its
 * extras in a fixed order and acts on the first one present.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.util.ThemeHelper;

public final class SplashReceiver extends BroadcastReceiver {
    final RootActivity root;
    final Activity other;

    SplashReceiver(RootActivity rootActivity) {
        root = rootActivity;
        other = null;
    }

    // Another screen that listens on the splash channel closes with the app
    public SplashReceiver(Activity activity) {
        root = null;
        other = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // root is null only for the Activity constructor, which sets other instead.
        if (root == null) {
            if (intent.hasExtra("exit")) {
                other.finish();
            }
            return;
        }
        // The order matters: an intent with both a network-unavailable and an exit extra only
        // shows the network dialog.
        if (intent.hasExtra("newtork_unavialble")) {
            root.showNetworkDialog();
        } else if (intent.hasExtra("get_operator")) {
            root.showOperatorCodeDialog();
        } else if (intent.hasExtra("show_tab_notification")) {
            root.updateNotificationBadge();
        } else if (intent.hasExtra("exit")) {
            root.finish();
        } else if (intent.hasExtra("operator_name")) {
            // The label is set before leaveSplash runs.
            root.label = intent.getStringExtra("operator_name");
            root.leaveSplash();
        } else if (intent.hasExtra("check_for_update")) {
            ThemeHelper.checkForUpdate(root, 0);
        } else if (intent.hasExtra("showCredentialDialog")) {
            root.showDialog(100011);
        }
    }
}
