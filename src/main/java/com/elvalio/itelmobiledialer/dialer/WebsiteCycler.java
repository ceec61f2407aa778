/*
 * Each run shows one website and reposts itself after INTERVAL on the main handler; it stops once
 * the screen is destroyed, the list is empty or the view is missing.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.List;

// Shows the operator's websites one after another while the dialpad lives
final class WebsiteCycler implements Runnable {
    private static final long INTERVAL = 3000;
    final ITelMobileDialerGUI gui;
    private int index;

    WebsiteCycler(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final void run() {
        List<String> websites = SIPProvider.getStunInfo().operatorWebsite;
        if (gui.isDestroyed() || websites.isEmpty() || gui.websiteView == null) {
            return;
        }
        // The modulo keeps index in range if the list shrank; with 3 websites it shows 0, 1, 2, 0.
        index = index % websites.size();
        gui.websiteView.setText(websites.get(index++));
        gui.mainHandler.postDelayed(this, INTERVAL);
    }
}
