/*
 * Redraws the log report's list on each broadcast received, so the rows rebind with current data;
 * nothing happens while the screen has no adapter yet.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ContactLoadedReceiver extends BroadcastReceiver {
    private final TopUpLogReportActivity activity;

    ContactLoadedReceiver(TopUpLogReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
