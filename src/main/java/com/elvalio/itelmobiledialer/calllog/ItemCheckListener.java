/*
 * Keeps the fragment's selectedIds in step with a row's select box. The box's parent carries the
 * ViewHolder as its tag, and that holder's callLogId is added on check and removed on uncheck.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CompoundButton;

final class ItemCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final CallLogFragment fragment;

	ItemCheckListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
		CallLogFragment.ViewHolder holder = (CallLogFragment.ViewHolder) ((View) button.getParent()).getTag();
		if (isChecked) {
			// The contains check stops an id from being added twice if the box reports checked
			// again.
			if (!fragment.selectedIds.contains(holder.callLogId)) {
				fragment.selectedIds.add(holder.callLogId);
			}
		} else {
			fragment.selectedIds.remove(holder.callLogId);
		}
	}
}
