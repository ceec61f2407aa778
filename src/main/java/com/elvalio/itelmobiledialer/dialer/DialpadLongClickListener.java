/*
 * Handles a long press on a dialpad key the same way as a short press, except that the "0" key
 * enters "+". Returning true consumes the long press, so Android does not also deliver a click
 * that would append a second character.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class DialpadLongClickListener implements View.OnLongClickListener {
    final ITelMobileDialerGUI gui;

    DialpadLongClickListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final boolean onLongClick(View v) {
        TextView textView = (TextView) v.findViewById(R.id.textNumber);
        String numberText = textView.getText().toString();

        // If it is a '0' at long click, then it is a '+'.
        if (numberText.equals("0"))
            numberText = "+";

        gui.appendDigit(numberText);
        gui.numberView.requestFocus();

        gui.onKeyPressed();

        // The tone uses the key's original label, so a long-pressed 0 enters "+" but still plays
        // tone 0.
        if (textView.getText().charAt(0) >= '0'
                && textView.getText().charAt(0) <= '9') {
            gui.playKeyTone(textView.getText().charAt(0) - '0');
        } else {
            if (textView.getText().charAt(0) == '*')
                gui.playKeyTone(10);
            else if (textView.getText().charAt(0) == '#')
                gui.playKeyTone(11);
        }

        return true;
    }
}
