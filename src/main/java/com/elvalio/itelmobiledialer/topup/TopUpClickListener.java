/*
 * On a click, runs the activity's input check; if it passes, starts a SendTopUpTask unless the
 * operator list has not been loaded yet.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class TopUpClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    TopUpClickListener(MobileTopUpActivity mobileTopUpActivity) {
        this.activity = mobileTopUpActivity;
    }

    @Override
    public final void onClick(View view) {
        if (this.activity.validateInput()) {
            // SendTopUpTask indexes into operators, so it is not started while operators is still
            // null.
            if (this.activity.topUpData.operators == null) {
                Toast.makeText(this.activity, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
                return;
            }
            new SendTopUpTask(this).execute(new String[]{""});
        }
    }
}
