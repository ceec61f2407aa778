/*
 * Lets the user replace the stored password and asks the dialer to register again with it.
 * onChangePassword checks that both fields are filled and that the old entry matches the
 * "password" value in the "MobileDialer" preferences. It then saves the new password and sends
 * "start_registration" on the dialer GUI action; on failure it clears both fields and shows a
 * toast.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class PasswordChangeDialogue extends BaseActivity {

    private EditText oldPasswordInput;
    private EditText newPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.dialogue_password_change);
        setTitle(R.string.change_password_title);

        getWindow().setFeatureDrawable(
            Window.FEATURE_LEFT_ICON,
            GlideImageLoader.getInstance(this).getIcon()
        );

        oldPasswordInput = (EditText) findViewById(R.id.old_password);
        newPasswordInput = (EditText) findViewById(R.id.new_password);
    }

    public void onCancel(View view) {
        finish();
    }

    public void onChangePassword(View view) {
        String newPassword = newPasswordInput.getText().toString();

        boolean validated = (oldPasswordInput.getText().length() != 0
                && newPasswordInput.getText().length() != 0);

        // When no password is stored, the default is the new entry, so the check passes only if
        // old and new are typed the same: old "abc" with new "abc" passes, old "abc" with new
        // "xyz" fails.
        validated = validated && getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", newPasswordInput.getText().toString()).equals(oldPasswordInput.getText().toString());

        if (validated) {
            // commit writes synchronously, so the new value is saved before the re-registration
            // broadcast is sent.
            getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", newPassword).commit();
            sendRegistrationBroadcast();
            finish();
        } else {
            Toast.makeText(this, R.string.invalid_password_alert, Toast.LENGTH_SHORT).show();
            // Both fields are cleared so the user retypes them from scratch.
            oldPasswordInput.setText("");
            newPasswordInput.setText("");
        }
    }

    // Ask the dialer to register again with the new password
    private synchronized void sendRegistrationBroadcast() {
        // Uses the same action as the call dialogs; the value is empty and the key alone names the
        // request.
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
