/*
 * Reloads the transfer history when run, by restarting loader 0 with the history fragment as its
 * callbacks.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import androidx.loader.app.LoaderManager;

final class HistoryRefresher implements Runnable {
    final MoneyTransferLogFragment fragment;

    HistoryRefresher(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Does nothing once the fragment is no longer added, so a run that comes after it has left
        // its activity is dropped.
        if (fragment.isAdded()) {
            LoaderManager.getInstance(fragment).restartLoader(0, null, fragment);
        }
    }
}
