/*
 * Handles a tap in the country list. The tapped row's Country goes into a result Intent under
 * "KEY_COUNTRY", the activity is marked RESULT_OK and closed, and the caller reads the country
 * when it gets the activity result.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

// Returns the picked country to the screen that asked for it
final class CountryClickListener implements AdapterView.OnItemClickListener {
    final CountrySelectionActivity activity;

    CountryClickListener(CountrySelectionActivity countrySelectionActivity) {
        activity = countrySelectionActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        // The cast needs the list's adapter to hold Country items.
        result.putExtra("KEY_COUNTRY", (Country) parent.getItemAtPosition(position));
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
