/*
 * Shows a short connection-closed toast over the activity that hosts the owning submit task's
 * fragment, wrapped as a Runnable so it can be handed to a Handler or thread.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class ConnectionClosedRunnable implements Runnable {
    final MoneyTransferInputFragment.SubmitTransferTask owner;

    ConnectionClosedRunnable(MoneyTransferInputFragment.SubmitTransferTask owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        Toast.makeText(this.owner.fragment.getActivity(),
        	    R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
