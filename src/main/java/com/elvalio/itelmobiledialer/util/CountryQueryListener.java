/*
 * Rebuilds the activity's filteredCountries from its full countries list on every change of the
 * search text, then tells the adapter to redraw. Submitting the query runs the same filter.
 */
package com.elvalio.itelmobiledialer.util;

import androidx.appcompat.widget.SearchView;

import java.util.Locale;

// Shows the countries whose name or dial code matches the search text
final class CountryQueryListener implements SearchView.OnQueryTextListener {
    final CountrySelectionActivity activity;

    CountryQueryListener(CountrySelectionActivity countrySelectionActivity) {
        activity = countrySelectionActivity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // The name is matched case-blind anywhere in it, but the dial code must begin with the
        // query: "4" keeps 44 and 49 but not 94. An empty or blank query keeps every country.
        String query = newText.trim().toLowerCase(Locale.ROOT);
        activity.filteredCountries.clear();
        for (Country country : activity.countries) {
            if (country.name.toLowerCase(Locale.ROOT).contains(query) || country.dialCode.startsWith(query)) {
                activity.filteredCountries.add(country);
            }
        }
        activity.adapter.notifyDataSetChanged();
        return true;
    }
}
