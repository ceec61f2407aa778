package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Stores the statuses the server reported for the pending top-ups; the list follows through the loader
final class TopUpStatusReceiver extends BroadcastReceiver {
    final TopUpLogReportActivity activity;

    TopUpStatusReceiver(TopUpLogReportActivity topUpLogReportActivity) {
        activity = topUpLogReportActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int[] ids = intent.getIntArrayExtra("ids");
        int[] statuses = intent.getIntArrayExtra("statuses");
        for (int i = 0; i < ids.length; i++) {
            activity.store.updateTopupStatus(ids[i], statuses[i]);
        }
        TopUpConfig.progressDialog.dismiss();
    }
}
