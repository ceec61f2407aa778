/*
 * Reacts to a choice in the country spinner by recording the chosen position on the input
 * fragment, then asking it for the amounts for that position.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;

    CountrySelectedListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.countryPosition = position;
        fragment.requestAmount(position);
    }

    /**
     * Nothing is done here, so the last stored position and amounts stay as they were.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
