/*
 * Applies broadcasts to the screen the receiver was built for. Built for the dialer GUI, it first
 * applies any registration update, then at most one other extra, taken in a fixed order. Built for
 * a plain activity, it only switches that activity's registration_status background between the
 * active and inactive drawables.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public final class DialpadReceiver extends BroadcastReceiver {
    /**
     * The keys are this prefix plus a name, for example MESSAGE + "update_number". Only
     * rate_duration and startcall are read without the prefix.
     */
    private static final String MESSAGE = "com.elvalio.itelmobiledialer.message.";
    final ITelMobileDialerGUI gui;
    final Activity activity;

    /**
     * Used for the dialer GUI; activity stays null, which is how onReceive tells the two cases
     * apart.
     */
    DialpadReceiver(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
        activity = null;
    }

    // About, top-up and mobile money show just the registration icon
    public DialpadReceiver(Activity activity) {
        gui = null;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Registration is handled apart from the chain below, so one intent can carry it together
        // with one other update.
        if (intent.hasExtra(MESSAGE + "update_registration_image")) {
            boolean registered = intent.getBooleanExtra(MESSAGE + "update_registration_image", false);
            if (gui != null) {
                gui.setRegistrationState(registered);
            } else {
                // The activity's layout must contain a registration_status view.
                activity.findViewById(R.id.registration_status).setBackgroundResource(registered ? R.drawable.active : R.drawable.inactive);
            }
        }
        // Receivers built for a plain activity stop here, since the remaining updates all need the
        // dialer GUI.
        if (gui == null) {
            return;
        }
        // Only the first key present in this order is applied, for example an intent with both
        // update_number and update_balance only sets the number.
        if (intent.hasExtra(MESSAGE + "update_number")) {
            gui.setNumber(intent.getStringExtra(MESSAGE + "update_number"));
        } else if (intent.hasExtra(MESSAGE + "update_balance")) {
            gui.updateBalanceTitle(intent.getStringExtra(MESSAGE + "update_balance"));
        } else if (intent.hasExtra(MESSAGE + "reset_text")) {
            gui.resetDisplay();
        } else if (intent.hasExtra(MESSAGE + "update_info")) {
            gui.requestParentRefresh();
        } else if (intent.hasExtra(MESSAGE + "update_display_status")) {
            gui.showStatus(intent.getStringExtra(MESSAGE + "update_display_status"));
        } else if (intent.hasExtra(MESSAGE + "update_operator_website")) {
            gui.updateWebsite();
        } else if (intent.hasExtra(MESSAGE + "update_operator_name")) {
            gui.setOperatorText(intent.getStringExtra(MESSAGE + "update_operator_name"));
        } else if (intent.hasExtra("rate_duration")) {
            gui.updateDuration(intent.getStringExtra("rate_duration"));
        } else if (intent.hasExtra("startcall")) {
            gui.dial(intent.getStringExtra("startcall"));
        }
    }
}
