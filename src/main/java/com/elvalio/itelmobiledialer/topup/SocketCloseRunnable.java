/*
 * A Runnable that closes the TopUpLogReportActivity's topUpData when run, so that the close can be
 * handed to a handler or thread.
 */
package com.elvalio.itelmobiledialer.topup;

final class SocketCloseRunnable implements Runnable {
    final TopUpLogReportActivity activity;

    SocketCloseRunnable(TopUpLogReportActivity topUpLogReportActivity) {
        activity = topUpLogReportActivity;
    }

    @Override
    public final void run() {
        activity.topUpData.close();
    }
}
