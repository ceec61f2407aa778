/*
 * Password-change screen that shows the stored username and checks the entered current password
 * against the "password" value in the MobileDialer preferences. It also requires a non-empty new
 * password typed identically twice. When every check passes, a confirmation dialog opens whose Yes
 * button is handled by PasswordChangeDialogListener. Any failed check shows one toast and clears
 * all three fields.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class SettingsChangeActivity extends BaseActivity {

    SharedPreferences preferences;
    private EditText currentPassField, retypePassField;
    EditText newPassField;
    /**
     * Read once in onCreate, so the current-password check compares against the value stored when
     * the screen opened.
     */
    private String savedPassword;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_change_layout);

        ImageView imageView = findViewById(R.id.background_image_view);
        GlideImageLoader.getInstance(this).loadBackground(this, imageView, getString(R.string.background_file_name));

        currentPassField = findViewById(R.id.cur_pass);
        newPassField = findViewById(R.id.new_pass);
        retypePassField = findViewById(R.id.retype_pass);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        savedPassword = preferences.getString("password", "");

        ((TextView) findViewById(R.id.registered_number)).setText(preferences.getString("username", ""));

        ((EditText) this.findViewById(R.id.cur_pass)).clearFocus();
    }

    /**
     * Hides the soft keyboard using each field's window token, so it stays closed when the screen
     * resumes.
     */
    protected void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentPassField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(newPassField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(retypePassField.getWindowToken(), 0);
        AppVisibility.activityResumed();
    }

    /**
     * Called when the user chooses to leave, such as pressing Home; a pause without that hint does
     * not reach this call.
     */
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppVisibility.activityPaused();
    }

    /**
     * The id is ignored, so any id gets this confirmation. Activity's managed-dialog mechanism
     * builds it on the first showDialog call and reuses it after that.
     */
    protected Dialog onCreateDialog(int id) {
        return new AlertDialog.Builder(SettingsChangeActivity.this).setIcon(GlideImageLoader.getInstance(this).getIcon()).setMessage("Do you really want to Change your current password?").setTitle("Continue?").setPositiveButton("Yes", new PasswordChangeDialogListener(this)).setNegativeButton("No", null).create();
    }

    /**
     * Checks run in order and stop at the first failure: empty current, current not equal to the
     * saved password, empty new, empty retype, then retype not equal to new. Example: a correct
     * current password with new abc and retype abd fails only the last check.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                boolean go = true;
                if (currentPassField.getText() == null || currentPassField.getText().toString().equals("")) {
                    Toast.makeText(SettingsChangeActivity.this, R.string.current_password_can_not_be_empty, Toast.LENGTH_SHORT).show();
                    go = false;
                } else if (currentPassField.getText() == null || !currentPassField.getText().toString().equals(savedPassword)) {
                    Toast.makeText(SettingsChangeActivity.this, R.string.current_password_does_not_match, Toast.LENGTH_SHORT).show();
                    go = false;
                } else if (newPassField.getText() == null || newPassField.getText().toString().equals("")) {
                    Toast.makeText(SettingsChangeActivity.this, R.string.new_password_can_not_be_empty, Toast.LENGTH_SHORT).show();
                    go = false;
                } else if (retypePassField.getText() == null || retypePassField.getText().toString().equals("")) {
                    Toast.makeText(SettingsChangeActivity.this, R.string.please_retype_new_password, Toast.LENGTH_SHORT).show();
                    go = false;
                } else if (!retypePassField.getText().toString().equals(newPassField.getText().toString())) {
                    Toast.makeText(SettingsChangeActivity.this, R.string.password_do_not_match, Toast.LENGTH_SHORT).show();
                    go = false;
                }

                if (go) {
                    showDialog(0);
                } else {
                    currentPassField.setText("");
                    newPassField.setText("");
                    retypePassField.setText("");
                }
                break;
            case R.id.cancel_button:
                finish();
                break;
        }
    }
}
