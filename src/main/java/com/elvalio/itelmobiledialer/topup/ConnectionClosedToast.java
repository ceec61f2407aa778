/*
 * Shows the connection-closed alert as a short toast on the activity of TopUpLogButtonTask. It is
 * a Runnable so that a background thread can post it to a Handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class ConnectionClosedToast implements Runnable {

    final TopUpLogButtonTask owner;

    ConnectionClosedToast(TopUpLogButtonTask topupLogButtonTask) {
        owner = topupLogButtonTask;
    }

    public final void run() {
        Toast.makeText(owner.activity, R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
