/*
 * Runnable that shows a short toast with the connection-closed message, taking the activity held
 * by the given LoginTask as the toast's context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class ConnectionClosedAlertC implements Runnable {
    final MoneyTransferActivity.LoginTask target;

    ConnectionClosedAlertC(MoneyTransferActivity.LoginTask loginTask) {
        this.target = loginTask;
    }

    @Override
    public final void run() {
        Toast.makeText(target.activity,
                R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
