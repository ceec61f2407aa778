/*
 * Reloads the history screen whenever the uri it is registered for changes; the handler passed in
 * decides which thread onChange runs on.
 */
package com.elvalio.itelmobiledialer.sms;

import android.database.ContentObserver;
import android.os.Handler;

final class SmsLogObserver extends ContentObserver {
    final SMSHistoryFragmentActivity activity;

    SmsLogObserver(SMSHistoryFragmentActivity historyActivity, Handler handler) {
        super(handler);
        activity = historyActivity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        activity.refresh();
    }
}
