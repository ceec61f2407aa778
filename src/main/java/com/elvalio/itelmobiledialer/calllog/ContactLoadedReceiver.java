/*
 * Redraws the owning CallLogFragment's list whenever the broadcast it is registered for arrives;
 * it reads nothing from the intent.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ContactLoadedReceiver extends BroadcastReceiver {
	private final CallLogFragment fragment;

	ContactLoadedReceiver(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		fragment.adapter.notifyDataSetChanged();
	}
}
