/*
 * Local broadcast receiver that passes the boolean result of the PIN check to the activity;
 * intents without the CHECK_PIN_VALIDITY extra are ignored.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RechargeReceiver extends BroadcastReceiver {
    final RechargeReportActivity activity;

    RechargeReceiver(RechargeReportActivity rechargeReportActivity) {
        activity = rechargeReportActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("CHECK_PIN_VALIDITY")) {
            // A value that is not a boolean reads as false and shows the invalid-PIN text.
            activity.showResult(intent.getBooleanExtra("CHECK_PIN_VALIDITY", false));
        }
    }
}
