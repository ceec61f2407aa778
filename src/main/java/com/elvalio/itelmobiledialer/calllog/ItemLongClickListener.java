/*
 * Opens the activity's context menu for the long-pressed row and returns true, which consumes the
 * press.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

final class ItemLongClickListener implements View.OnLongClickListener {
	private final CallLogFragment fragment;

	ItemLongClickListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final boolean onLongClick(View view) {
		fragment.getActivity().openContextMenu(view);
		return true;
	}
}
