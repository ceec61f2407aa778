/*
 * Runs one minute after a password is accepted. If the progress dialog is still up, it closes it,
 * says the transaction is still processing and its status should be checked later, clears the
 * activity's active flag and resets the connection manager.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class ProcessingTimeoutTask implements Runnable {
    final PasswordOkListener listener;

    ProcessingTimeoutTask(PasswordOkListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Once the dialog is dismissed or was never created, the timeout does nothing.
        if (MoneyTransferConfirmationFragment.progressDialog == null || !MoneyTransferConfirmationFragment.progressDialog.isShowing()) return;
        MoneyTransferConfirmationFragment.progressDialog.dismiss();
        listener.fragment.alertBuilder = new AlertDialog.Builder(listener.fragment.getActivity()).setMessage(listener.fragment.getString(R.string.your_transaction_is_processing_check_status_later)).setPositiveButton(android.R.string.yes, new AlertOkListener(listener.fragment, false));
        listener.fragment.alertBuilder.setCancelable(false);
        listener.fragment.alertBuilder.show();
        MoneyTransferActivity.isActive = false;
        ConnectionManager.getInstance(listener.fragment.getActivity()).reset();
    }
}
