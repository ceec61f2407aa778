/*
 * The Yes button opens SettingsActivity for a result, tagged with started_from set to
 * root_check_for_settings. The result comes back to RootActivity under request code 100010.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

final class EmptyCredentialYesListener implements DialogInterface.OnClickListener {
    final RootActivity root;

    EmptyCredentialYesListener(RootActivity rootActivity) {
        root = rootActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent settingsIntent = new Intent(root, SettingsActivity.class);
        settingsIntent.putExtra("started_from", "root_check_for_settings");
        root.startActivityForResult(settingsIntent, 100010);
    }
}
