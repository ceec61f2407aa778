/*
 * Keeps the last cursor it produced and hands it to a started caller. It closes cursors that
 * nobody will receive and force-reloads when its content observer fires; subclasses supply
 * loadInBackground.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.loader.content.AsyncTaskLoader;

// A cursor from DataHelper for the screen that owns it; loads again when DataHelper reports a change at its uri
public abstract class DataCursorLoader extends AsyncTaskLoader<Cursor> {
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private final LifecycleOwner owner;
    private Cursor cursor;

    protected DataCursorLoader(LifecycleOwner owner, Context context, Uri uri) {
        super(context);
        this.owner = owner;
        // The observer is registered here and removed only in onReset, so each loader must be
        // reset to drop it. With notifyForDescendants false, only changes at this exact uri fire
        // it.
        context.getContentResolver().registerContentObserver(uri, false, observer);
    }

    @Override
    public final void deliverResult(Cursor data) {
        // A result that arrives after a reset, or after the owner is destroyed, has no receiver,
        // so it is closed here.
        if (isReset() || owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            if (data != null) {
                data.close();
            }
            return;
        }
        // The new cursor is stored and delivered before the old one is closed, so the receiver is
        // never left holding a closed cursor. The old != data check keeps a redelivered cursor
        // open.
        Cursor old = cursor;
        cursor = data;
        // While stopped, the cursor is only cached; onStartLoading delivers it later.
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
        // The loader reloads if a change was noted while it was stopped, or if nothing is cached
        // yet.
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
