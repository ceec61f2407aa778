/*
 * Reacts to broadcasts by action name and refreshes the money-transfer input form from the static
 * connectionManager that MoneyTransferActivity holds. A bank-list broadcast copies service and
 * account types into the fragment, rebuilds its transaction types, relabels the amount with the
 * bank's currency and closes the shared progress dialog. Country-list and login broadcasts rebuild
 * the country list, and a retry broadcast closes the dialog and submits the transfer again.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class InputReceiver extends BroadcastReceiver {
    final MoneyTransferInputFragment fragment;

    InputReceiver(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("LogMobileMoney", "InputFragment BroadcastReceived for action  : "+intent.getAction());

        // getAction() is dereferenced with no null check, so every intent delivered here must
        // carry an action; an action matching none of the four strings is ignored.
        if (intent.getAction().equals("bank_list_action")) {
            this.fragment.serviceTypes = MoneyTransferActivity.connectionManager.bankInfo.serviceTypes;
            this.fragment.serviceAccountTypes = MoneyTransferActivity.connectionManager.bankInfo.serviceAccountTypes;
            this.fragment.refreshTransactionTypes();
            // Produces a label such as "Amount (USD)" when the bank currency is USD.
            this.fragment.amountLabel.setText(String.format("%s (%s)",
                    this.fragment.getString(R.string.amount), MoneyTransferActivity.connectionManager.bankInfo.currency));
            if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing())
                ConnectionManager.progressDialog.dismiss();
        } else if(intent.getAction().equals("counrty_list_action")) {
            this.fragment.refreshCountries(this.fragment.countryPosition);
            this.fragment.countryAdapter.notifyDataSetChanged();
            // A pending amount request waits for the country list; it runs once for the remembered
            // countryPosition and the flag is then cleared so later country broadcasts do not
            // repeat it.
            if(this.fragment.requestingAmount) {
                this.fragment.requestAmount(this.fragment.countryPosition);
                this.fragment.requestingAmount = false;
            }
        } else if (intent.getAction().equals("login_success_action")) {
            // After login the list is rebuilt at position 0, not at the remembered
            // countryPosition.
            this.fragment.refreshCountries(0);
            this.fragment.countryAdapter.notifyDataSetChanged();
        } else if (intent.getAction().equals("retry_amount_request_action")) {
            if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing())
                ConnectionManager.progressDialog.dismiss();
            this.fragment.submitTransfer();
        }
    }
}
