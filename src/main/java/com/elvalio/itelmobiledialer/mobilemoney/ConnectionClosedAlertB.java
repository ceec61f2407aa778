/*
 * Runnable that shows a short toast with the connection-closed message, taking the activity held
 * by the given AccountTask as the toast's context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class ConnectionClosedAlertB implements Runnable {
    final MoneyTransferActivity.AccountTask target;

    ConnectionClosedAlertB(MoneyTransferActivity.AccountTask accountTask) {
        this.target = accountTask;
    }

    @Override
    public final void run() {
        Toast.makeText(target.activity,
                R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
