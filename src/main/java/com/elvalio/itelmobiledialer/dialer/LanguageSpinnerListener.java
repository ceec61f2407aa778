/*
 * Passes each spinner selection, by position, to the settings screen's language-change dialog;
 * losing the selection does nothing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.AdapterView;

final class LanguageSpinnerListener implements AdapterView.OnItemSelectedListener {
    final SettingsActivity activity;

    LanguageSpinnerListener(SettingsActivity settingsActivity) {
        activity = settingsActivity;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinners also report their first selection when laid out, so this can run once without
        // the user choosing anything.
        SettingsActivity.showLanguageChangeDialog(activity, position);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
