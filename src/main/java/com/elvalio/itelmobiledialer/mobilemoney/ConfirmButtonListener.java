/*
 * Handles a tap on the confirm button: while the shared connection is up, it opens the fragment's
 * password dialog. Otherwise it shows a non-cancelable not-connected alert instead.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.view.View;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class ConfirmButtonListener implements View.OnClickListener {
    final MoneyTransferConfirmationFragment fragment;

    ConfirmButtonListener(MoneyTransferConfirmationFragment frag) {
        fragment = frag;
    }

    @Override
    public final void onClick(View view) {
        if (MoneyTransferActivity.connectionManager.isConnected()) {
            fragment.passwordDialog.show();
            // These are reset on every open so a previous wrong attempt's text, error message and
            // red background don't linger.
            fragment.passwordField.setText("");
            fragment.errorMessage.setText("");
            fragment.passwordField.setBackgroundResource(R.drawable.edit_text_background);
        } else {
            fragment.alertBuilder = new AlertDialog.Builder(fragment.getActivity()).setMessage(fragment.getString(R.string.not_connected_to_server)).setPositiveButton(android.R.string.yes, new AlertOkListener(fragment, true));
            fragment.alertBuilder.setCancelable(false);
            fragment.alertBuilder.show();
        }
    }
}
