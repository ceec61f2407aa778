/*
 * Queries call log rows for a CallLogFragment on a background thread. It reads the fragment's
 * page, page size and log type, and writes the cursor and its row count back into the fragment.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.elvalio.itelmobiledialer.database.DataHelper;

final class CallLogLoader extends CursorLoader {
	private final CallLogFragment fragment;
	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	CallLogLoader(CallLogFragment fragment, Context context) {
		super(context);
		this.fragment = fragment;
	}

	@Override
	public final Cursor loadInBackground() {
		DataHelper dataHelper = DataHelper.getInstance(getContext());
		// Each page reloads every row shown so far, for example page 3 with pageSize 20 loads the
		// first 60 rows.
		int limit = fragment.page * fragment.pageSize;
		Cursor cursor;
		switch (fragment.callLogType) {
		case voip:
			cursor = dataHelper.getVoipLogs(limit);
			break;
		case missed:
			cursor = dataHelper.getMissedLogs(limit);
			break;
		case accessNumber:
			cursor = dataHelper.getCallThroughLogs(limit);
			break;
		// The all type, and any other type, reads the whole log.
		default:
			cursor = dataHelper.getAllLogs(limit);
			break;
		}
		if (cursor != null) {
			// A change notified at DataHelper.logUri makes the observer force a reload.
			cursor.setNotificationUri(getContext().getContentResolver(), DataHelper.logUri);
			cursor.registerContentObserver(observer);
			fragment.itemCount = cursor.getCount();
		}
		// This is set even when the cursor is null, so the fragment does not keep the previous
		// load's cursor.
		fragment.cursor = cursor;
		return cursor;
	}
}
