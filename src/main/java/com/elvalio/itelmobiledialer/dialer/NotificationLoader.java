package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.elvalio.itelmobiledialer.database.DataHelper;

// The stored push messages, newest first; loads again when DataHelper reports a new one
final class NotificationLoader extends AsyncTaskLoader<Cursor> {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    NotificationLoader(Context context) {
        super(context);
        context.getContentResolver().registerContentObserver(DataHelper.notificationLogUri, false, observer);
    }

    @Override
    public final Cursor loadInBackground() {
        return DataHelper.getInstance(getContext()).getNotifications();
    }

    @Override
    public final void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected final void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected final void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected final void onReset() {
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(observer);
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
