/*
 * Dialog OK handler that requests an invitation SMS to the number typed in the dialog's field. If
 * the trimmed number is not blank, it goes out in an in-process local broadcast with action
 * "com.elvalio.itelmobiledialer.dialerguiintent". The broadcast carries a "sendsms" marker, the
 * recipient array under "to1" and the localized message under "compose". Whichever receiver is
 * registered for that action acts on it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class SmsInviteClickListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;
    final EditText inputField;

    SmsInviteClickListener(InviteFriendsActivity activity, EditText editText) {
        this.activity = activity;
        this.inputField = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String number = this.inputField.getText().toString().trim();
        if (number.length() != 0) {
            String[] numbers = new String[]{number};
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("sendsms", "");
            intent.putExtra("to1", numbers);
            intent.putExtra("compose", this.activity.getString(R.string.sms_content));
            LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
        }
    }
}
