/*
 * Handles OK in the password dialog by comparing the typed text with the password saved in the
 * MobileDialer preferences. On a match, it closes the dialog, opens a progress dialog, arms a
 * one-minute timeout and starts SubmitTransactionTask. A mismatch keeps the dialog open and marks
 * the field as wrong. A lost connection replaces the dialog with a non-cancelable not-connected
 * alert.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class PasswordOkListener implements View.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;

    PasswordOkListener(MoneyTransferConfirmationFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onClick(View view) {
        if (MoneyTransferActivity.connectionManager.isConnected()) {
            SharedPreferences sharedPreferences = fragment.getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            // If no password is saved, this reads "", so an empty entry then matches.
            String savedPassword = sharedPreferences.getString("password", "");
            String enteredPassword = fragment.passwordField.getText().toString();
            if (enteredPassword.equals(savedPassword)) {
                fragment.passwordDialog.dismiss();
                // The dialog is stored in the static field before the task starts, so the timeout
                // task and the submit task both see this dialog.
                MoneyTransferConfirmationFragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "", "", true);
                fragment.progressDialog.setMessage(fragment.getString(R.string.your_transaction_is_processing));
                MoneyTransferActivity.isActive = true;
                // Stop waiting for the server's answer after one minute
                fragment.handler.postDelayed(new ProcessingTimeoutTask(this), 60000L);
                // The timeout is already armed when the task starts, so it fires even if the task
                // ends at once.
                fragment.new SubmitTransactionTask().execute();
            } else {
                fragment.errorMessage.setText(R.string.password_is_not_correct);
                fragment.passwordField.setBackgroundResource(R.drawable.edit_text_background_error);
            }
        } else {
            fragment.passwordDialog.dismiss();
            fragment.alertBuilder = new AlertDialog.Builder(fragment.getActivity()).setMessage(fragment.getString(R.string.not_connected_to_server)).setPositiveButton(android.R.string.yes, new AlertOkListener(fragment, true));
            fragment.alertBuilder.setCancelable(false);
            fragment.alertBuilder.show();
        }
    }
}
