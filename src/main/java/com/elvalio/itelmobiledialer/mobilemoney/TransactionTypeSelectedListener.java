/*
 * Passes the transaction type chosen in a spinner, taken as the adapter's item string, to the
 * input fragment so it can rebuild the account-type choices.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

final class TransactionTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    TransactionTypeSelectedListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires the spinner's adapter to hold String items.
        fragment.refreshAccountTypes((String) parent.getItemAtPosition(position));
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
