/*
 * Validates the input form when submit is clicked, copying the account number, amount and
 * notification number into the fragment. A transfer goes ahead only when transaction types exist,
 * the account number is non-empty and the amount parses to a non-zero number; it submits directly
 * if connected, otherwise it connects first. On failure only the first failing field, in a fixed
 * order, is marked, focused and explained in an alert.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class SubmitClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    SubmitClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Validity starts from whether any transaction types are loaded.
        boolean isValid;
        if(this.fragment.transactionTypes.size() == 0)
            isValid = false;
        else
            isValid = true;
        // only set when a non-zero amount was parsed
        boolean canSubmit = false;

        this.fragment.accountNumber = this.fragment.transactionNumberField.getText().toString();
        if(this.fragment.accountNumber.length() == 0)
            isValid = false;

        // amountStatus becomes 1 for a non-zero number, 0 for zero (e.g. "0.00") and -1 for text
        // parseFloat rejects (e.g. "12,5"). An empty field leaves the previous click's
        // amountStatus untouched, which is harmless because the empty-amount branch is tested
        // before amountStatus.
        this.fragment.amount = this.fragment.amountField.getText().toString();
        if(this.fragment.amount.length() != 0)
            try {
                boolean isZero = Float.parseFloat(this.fragment.amount) == 0;
                canSubmit = isValid && !isZero;
                if(isZero)
                    this.fragment.amountStatus = 0;
                else
                    this.fragment.amountStatus = 1;
            } catch (NumberFormatException e) {
                this.fragment.amountStatus = -1;
            }

        // The notification number is stored as typed and is not validated, so it may be empty.
        this.fragment.notificationNumber = this.fragment.notificationNumberField.getText().toString();

        // With no open connection, connectAndSubmit is used so the connection is made before
        // submitting.
        if(canSubmit) {
            if(MoneyTransferActivity.connectionManager.isConnected()) {
                this.fragment.submitTransfer();
            } else {
                MoneyTransferInputFragment.connectAndSubmit(this.fragment);
            }
        } else if(this.fragment.transactionTypes.size() == 0) {
            this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
            this.fragment.transactionTypeSpinner.requestFocus();
            this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.amountField.setBackgroundResource(R.drawable.edit_text_background);
            MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.not_available));
        } else if (this.fragment.accountNumber.length() == 0) {
            this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background_error);
            this.fragment.accountNumberHolder.requestFocus();
            this.fragment.amountField.setBackgroundResource(R.drawable.edit_text_background);
            MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.give_account_number));
        } else if (this.fragment.amount.length() == 0) {
            this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
            this.fragment.amountField.requestFocus();
            MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.give_amount));
        } else if (this.fragment.amountStatus == 0) {
            this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
            this.fragment.amountField.requestFocus();
            MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.zero_amount_alert));
        } else if (this.fragment.amountStatus == -1) {
            this.fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
            this.fragment.amountField.setBackgroundResource(R.drawable.edit_text_background_error);
            this.fragment.amountField.requestFocus();
            MoneyTransferInputFragment.showAlert(this.fragment, this.fragment.getString(R.string.invalid_amount));
        }
    }

}
