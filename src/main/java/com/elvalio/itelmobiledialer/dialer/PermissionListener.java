/*
 * Routes the result of the startup Dexter permission request back to the startup activity. A
 * permanently denied permission opens the settings dialog. Any other missing grant repeats the
 * request. A full grant moves on to the root activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

final class PermissionListener implements MultiplePermissionsListener {
    final StartUpActivtiy activity;

    PermissionListener(StartUpActivtiy myActivity) {
        this.activity = myActivity;
    }

    @Override
    public final void onPermissionsChecked(MultiplePermissionsReport report) {
        // check if all permissions are granted
        if (report.isAnyPermissionPermanentlyDenied()) {
            activity.showPermissionSettingsDialog();
        } else if (!report.areAllPermissionsGranted()) {
            // A permission was refused without being permanently denied, so checkPermissions asks
            // again. This repeats for as long as the user keeps refusing.
            activity.checkPermissions();
        } else if (report.areAllPermissionsGranted()) {
            activity.startRootActivity();
        }
    }

    @Override
    public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // No rationale is shown; the request simply continues, so the system prompt appears.
        token.continuePermissionRequest();
    }

}
