/*
 * Loads the subscriber cursor from the database helper in the background and makes the loader load
 * again whenever the subscriber URI is notified.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.DataHelper;

// The service's subscribers with their presence; loads again when the subscriber table changes
final class ContactsLoader extends CursorLoader {
    /**
     * CursorLoader's ForceLoadContentObserver calls onContentChanged, which forces a new load
     * while the loader is started.
     */
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

    ContactsLoader(ContactsFragment fragment, Context context) {
        super(context);
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor cursor = DataHelper.getInstance(getContext()).getSubscribers();
        // A null cursor is returned as it is and watches nothing.
        if (cursor != null) {
            // Together, the notification URI and the observer make a change notified on
            // subscriberUri reload this loader.
            cursor.setNotificationUri(getContext().getContentResolver(), DataHelper.subscriberUri);
            cursor.registerContentObserver(observer);
        }
        return cursor;
    }
}
