/*
 * Watches the dialed number and, after each edit, either clears the rate display or sends a local
 * broadcast asking for the rate.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// Asks the service for the rate of the number being typed; it answers with rate_duration on the dialpad broadcast
final class NumberTextWatcher implements TextWatcher {
    final ITelMobileDialerGUI gui;

    NumberTextWatcher(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // An empty field sends no request; a blank rate and duration are posted to the main
        // handler straight away instead.
        if (s.length() == 0) {
            gui.mainHandler.post(new RateDurationUpdater(gui, "", ""));
            return;
        }
        // The whole current text is sent, not only the changed part, so each edit sends one
        // request for the full number.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("get_rate_duration", s.toString());
        LocalBroadcastManager.getInstance(gui).sendBroadcast(intent);
    }
}
