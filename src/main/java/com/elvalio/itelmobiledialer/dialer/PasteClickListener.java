/*
 * Pastes clipboard text into the dialer's number field when the text popup's Paste button is
 * pressed. The pasted text replaces the current selection or is inserted at the cursor. The
 * clipboard is read first, then the field is rewritten and the cursor placed after the pasted
 * text. The popup is then dismissed and a toast shown.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class PasteClickListener implements View.OnClickListener {
    final TextContextMenuListener popup;

    PasteClickListener(TextContextMenuListener textContextMenuListener) {
        this.popup = textContextMenuListener;
    }

    @Override
    public final void onClick(View v) {
        String clipText;
        try {
            // Older releases only offer the text clipboard; newer ones read the first item of the
            // primary clip.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboardManager = (ClipboardManager) this.popup.gui.getSystemService(Context.CLIPBOARD_SERVICE);
                clipText = clipboardManager.getText().toString();
            } else {
                android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) this.popup.gui.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData primaryClip = clipboardManager.getPrimaryClip();
                // With no clip, the popup closes and the field is left unchanged, with no toast.
                if (primaryClip == null) {
                    this.popup.gui.popupWindow.dismiss();
                    return;
                } else {
                    clipText = primaryClip.getItemAt(0).getText().toString();
                }
            }
        } catch (Exception e) {
            // After any read failure the paste goes ahead with an empty string, so a selected
            // range is simply removed.
            e.printStackTrace();
            clipText = "";
        }
        int selectionStart = Math.min(this.popup.gui.numberView.getSelectionStart(), this.popup.gui.numberView.getSelectionEnd());
        int selectionEnd = Math.max(this.popup.gui.numberView.getSelectionStart(), this.popup.gui.numberView.getSelectionEnd());
        int length = this.popup.gui.numberView.getText().length();
        // Either the whole text is selected or the field is empty (0 - 0 == 0). In both cases the
        // text is replaced outright and the cursor moved to the end.
        if (selectionEnd - selectionStart == length) {
            this.popup.gui.numberView.setText(clipText);
            this.popup.gui.numberView.setSelection(this.popup.gui.numberView.getText().length());
        } else {
            // Joins prefix, clip and suffix. For "12345" with 1..3 selected and clip "99", the
            // result is "1" + "99" + "45" = "19945", with the cursor at 1 + 2 = 3. With no
            // selection, start equals end, so the clip is inserted at the cursor.
            CharSequence numberText = this.popup.gui.numberView.getText().subSequence(0, length);
            this.popup.gui.numberView.setText(new StringBuilder("").append(numberText, 0, selectionStart).append(clipText).append(numberText, selectionEnd, length));
            this.popup.gui.numberView.setSelection(selectionStart + clipText.length());
        }
        this.popup.gui.popupWindow.dismiss();
        Toast.makeText(this.popup.gui.getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
    }
}
