/*
 * A tap on a call log row toggles the row's select box while that box is visible. Otherwise it
 * opens the row's number in the dialer through CallLogFragment.openInDialer.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
	private final CallLogFragment fragment;
	private final String number;
	private final CallLogFragment.ViewHolder holder;

	ItemClickListener(CallLogFragment fragment, String number, CallLogFragment.ViewHolder holder) {
		this.fragment = fragment;
		this.number = number;
		this.holder = holder;
	}

	@Override
	public final void onClick(View view) {
		if (holder.selectCheckBox.getVisibility() == View.VISIBLE) {
			holder.selectCheckBox.toggle();
		} else {
			CallLogFragment.openInDialer(fragment, number);
		}
	}
}
