/*
 * Passes both submitted and in-progress search text to the fragment's updateSearchQuery and
 * returns its result, so the fragment decides whether the event was handled.
 */
package com.elvalio.itelmobiledialer.phonebook;

import androidx.appcompat.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener {
    private final ContactsFragment fragment;

    SearchQueryListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return fragment.updateSearchQuery(query);
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        return fragment.updateSearchQuery(newText);
    }
}
