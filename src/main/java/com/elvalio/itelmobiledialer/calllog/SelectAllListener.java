/*
 * Rebuilds the selection from the select-all box. The list is always cleared, then refilled with
 * every _id in the loaded cursor when the box is checked, and the list is redrawn.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.database.Cursor;
import android.view.View;

final class SelectAllListener implements View.OnClickListener {
	private final CallLogFragment fragment;

	SelectAllListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		fragment.selectedIds.clear();
		Cursor cursor = fragment.cursor;
		// moveToFirst is false on an empty cursor, so an empty log leaves nothing selected.
		if (fragment.selectAllCheckBox.isChecked() && cursor != null && cursor.moveToFirst()) {
			do {
				fragment.selectedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
			} while (cursor.moveToNext());
		}
		fragment.adapter.notifyDataSetChanged();
	}
}
