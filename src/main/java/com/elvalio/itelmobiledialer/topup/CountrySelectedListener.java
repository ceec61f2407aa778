package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

// Loads the operators of the country picked; TopUpConnectTask reaches the screen through it
final class CountrySelectedListener implements AdapterView.OnItemSelectedListener {
    final MobileTopUpActivity activity;

    CountrySelectedListener(MobileTopUpActivity mobileTopUpActivity) {
        activity = mobileTopUpActivity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        new TopUpConnectTask(this, position).execute("");
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
