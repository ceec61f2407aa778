/*
 * Runnable that writes the call rate and duration into the dialer's two labels. When both values
 * are empty, the labels are cleared; TextUtils treats null as empty. Otherwise each value is shown
 * after its localized prefix, even if only one of them has content.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.text.TextUtils;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class RateDurationUpdater implements Runnable {
    final ITelMobileDialerGUI gui;
    final String duration;
    final String rate;

    RateDurationUpdater(ITelMobileDialerGUI dialerGUI, String duration, String rate) {
        this.gui = dialerGUI;
        this.duration = duration;
        this.rate = rate;
    }

    @Override
    public final void run() {
        if (TextUtils.isEmpty(this.duration) && TextUtils.isEmpty(this.rate)) {
            this.gui.rateView.setText("");
            this.gui.durationView.setText("");
            return;
        }
        this.gui.rateView.setText(this.gui.getString(R.string.rate) + this.rate);
        this.gui.durationView.setText(this.gui.getString(R.string.duration) + this.duration);
    }
}
