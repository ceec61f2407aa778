/*
 * Runs a loader over the device's phone rows, reading only their ids, and starts
 * CommonDataLoaderService each time a result arrives. The CursorLoader re-queries whenever the
 * contacts provider reports a change, so while the loader is started, each change leads to one
 * more service start.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;

// Watches the phone's numbers from the dialpad: when they change, CommonDataLoaderService fills the contacts cache again
public final class ContactsCacheRefresher implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Context context;

    private ContactsCacheRefresher(Context context) {
        // Only the application context is kept, so the callbacks hold no reference to the calling
        // activity.
        this.context = context.getApplicationContext();
    }

    public static void init(Context context, LoaderManager loaderManager) {
        // The loader has id 0 in this manager, so a second init on the same manager reuses the
        // running loader instead of adding another.
        loaderManager.initLoader(0, null, new ContactsCacheRefresher(context));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID}, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor itself is not read; only the fact that a load finished matters.
        context.startService(new Intent(context, CommonDataLoaderService.class));
    }

    /**
     * Nothing is kept from the cursor, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
