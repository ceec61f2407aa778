package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

// Starts (or reconnects to) the log loader once the view exists; its result puts the list back at the kept position
final class ScrollRestoreTask implements Runnable {
	private final CallLogFragment fragment;

	ScrollRestoreTask(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		if (fragment.getView() != null) {
			LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
		}
	}
}
