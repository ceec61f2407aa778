/*
 * Loads the top-up log on a background thread and ties the cursor to topupLogUri, so a
 * notification on that uri makes the loader's ForceLoadContentObserver trigger a reload. Each
 * loaded cursor, including null, is also stored in the report screen's cursor field.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.DataHelper;

final class LogCursorLoader extends CursorLoader {
    private final TopUpLogReportActivity activity;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    LogCursorLoader(TopUpLogReportActivity topUpLogReportActivity, Context context) {
        super(context);
        activity = topUpLogReportActivity;
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor cursor = DataHelper.getInstance(getContext()).getTopupLogs();
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), DataHelper.topupLogUri);
            cursor.registerContentObserver(observer);
        }
        activity.cursor = cursor;
        return cursor;
    }
}
