/*
 * Dialog OK handler that sends an invitation e-mail to the address typed in the dialog's input
 * field. The address is trimmed, and if it is blank nothing happens. Otherwise a plain-text
 * ACTION_SEND intent carrying the localized subject and body is started, for any app that handles
 * it.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class EmailInviteClickListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;
    final EditText inputField;

    EmailInviteClickListener(InviteFriendsActivity activity, EditText editText) {
        this.activity = activity;
        this.inputField = editText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String address = this.inputField.getText().toString().trim();
        if (address.length() != 0) {
            // Intent.EXTRA_EMAIL expects a String array, so the single address is wrapped in one.
            String[] addresses = new String[]{address};
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.SUBJECT", this.activity.getString(R.string.email_subject));
            intent.putExtra("android.intent.extra.TEXT", this.activity.getString(R.string.email_content));
            intent.putExtra("android.intent.extra.EMAIL", addresses);
            this.activity.startActivity(intent);
        }
    }
}
