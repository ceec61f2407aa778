/*
 * Handles a short press on a dialpad key. It reads the key's label from its textNumber child and
 * appends it to the number. It then refocuses the number field, notifies the GUI and plays the
 * matching tone.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class DialpadClickListener implements View.OnClickListener {
    final ITelMobileDialerGUI gui;

    DialpadClickListener(ITelMobileDialerGUI dialerGUI) {
        this.gui = dialerGUI;
    }

    @Override
    public final void onClick(View v) {
        TextView textView = (TextView) v.findViewById(R.id.textNumber);
        this.gui.appendDigit(textView.getText().toString());
        this.gui.numberView.requestFocus();
        this.gui.onKeyPressed();

        // Tone index: digits map to themselves ('7' - '0' = 7), '*' to 10 and '#' to 11. Any other
        // first character plays no tone.
        if (textView.getText().charAt(0) >= '0'
                && textView.getText().charAt(0) <= '9') {
            this.gui.playKeyTone(textView.getText().charAt(0) - '0');
        } else {
            if (textView.getText().charAt(0) == '*')
                this.gui.playKeyTone(10);
            else if (textView.getText().charAt(0) == '#')
                this.gui.playKeyTone(11);
        }
    }
}
