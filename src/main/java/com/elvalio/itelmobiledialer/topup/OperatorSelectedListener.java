/*
 * When an adapter view reports a selection, hands the MobileTopUpActivity and the selected item's
 * text (toString of the adapter's item at that position) to the static showServiceTypes; clearing
 * the selection does nothing.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

final class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
    final MobileTopUpActivity activity;

    OperatorSelectedListener(MobileTopUpActivity mobileTopUpActivity) {
        activity = mobileTopUpActivity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        MobileTopUpActivity.showServiceTypes(activity, parent.getItemAtPosition(position).toString());
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
