/*
 * Entry screen that holds the app back until runtime permissions are granted. onCreate applies the
 * theme, sets the layout and calls checkPermissions, which asks Dexter for nine permissions and
 * hands the report to PermissionListener. That listener calls back into this activity. It calls
 * showPermissionSettingsDialog for permanent denials, checkPermissions again for ordinary
 * refusals, or startRootActivity once everything is granted. Returning from the app settings page
 * under requestCode 1037 triggers another check.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class StartUpActivtiy extends BaseActivity {
    private MultiplePermissionsListener permissionListener;
    /**
     * Tags the settings-page launch in openAppSettings so that onActivityResult can recognise its
     * result.
     */
    private final int requestCode = 1037;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView because a theme only affects views inflated
        // after it is set.
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.startup_activity);
        checkPermissions();
    }

    final void checkPermissions() {

        // A new listener is created on every check, including each repeat after a refusal.
        permissionListener = new PermissionListener(this);

        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.RECORD_AUDIO
                ).withListener(permissionListener).check();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            checkPermissions();
        }
    }

    // Asks the user to grant permanently denied permissions from the system settings.
    void showPermissionSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.need_permission));
        builder.setMessage(getString(R.string.go_to_settings));
        // The dialog cannot be cancelled, so it can only be left through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.go_to_settings_btn), new OpenSettingsClickListener(this));
        builder.setNegativeButton(getString(R.string.cancel), new CancelPermissionClickListener(this));
        builder.show();
    }

    void startRootActivity() {
        startActivity(new Intent(this, RootActivity.class));
        // Both overridePendingTransition calls pass 0, which removes the opening animation of the
        // root activity and the closing animation of this one. finish removes this screen, so
        // going back does not return to it.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    // Opens this app's details page in the system settings; permissions are checked again on return.
    void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The "package:" URI carrying this app's package name selects this app's own details page.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, requestCode);
    }
}
