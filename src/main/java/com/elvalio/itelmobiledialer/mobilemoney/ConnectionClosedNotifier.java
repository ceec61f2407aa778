/*
 * A Runnable that the submit task posts to the fragment's handler, so the connection-closed toast
 * is raised on the UI thread and not on the background thread that found the connection down.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class ConnectionClosedNotifier implements Runnable {
    final MoneyTransferConfirmationFragment.SubmitTransactionTask task;

    ConnectionClosedNotifier(MoneyTransferConfirmationFragment.SubmitTransactionTask submitTransactionTask) {
        task = submitTransactionTask;
    }

    @Override
    public final void run() {
        Toast.makeText(task.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
