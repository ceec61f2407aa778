/*
 * Cursor loader for the notification log: the rows are read in loadInBackground through the
 * DataHelper singleton, and the notification log URI goes to the base class.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.database.DataCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;

// The stored push messages, newest first
final class NotificationLoader extends DataCursorLoader {
    NotificationLoader(NotificationActivity activity, Context context) {
        super(activity, context, DataHelper.notificationLogUri);
    }

    @Override
    public final Cursor loadInBackground() {
        return DataHelper.getInstance(getContext()).getNotifications();
    }
}
