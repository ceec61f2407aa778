/*
 * Runnable that shows an alert dialog with the connection-closed message, using the activity held
 * by the given DataTask and the activity's static showAlert helper.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class ConnectionClosedAlertA implements Runnable {
    final MoneyTransferActivity.DataTask target;

    ConnectionClosedAlertA(MoneyTransferActivity.DataTask dataTask) {
        this.target = dataTask;
    }

    @Override
    public final void run() {
        MoneyTransferActivity.showAlert(target.activity, target.activity.getString(R.string.connection_closed_alert));
    }
}
