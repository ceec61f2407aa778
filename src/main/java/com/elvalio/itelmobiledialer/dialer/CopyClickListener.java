/*
 * Copies the selected part of the dialer's number field to the system clipboard when the text
 * popup's Copy button is pressed. It reaches the dialer GUI through the popup listener that
 * created it. It dismisses that popup at the end whether or not anything was copied.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class CopyClickListener implements View.OnClickListener {
    final TextContextMenuListener popup;

    CopyClickListener(TextContextMenuListener textContextMenuListener) {
        this.popup = textContextMenuListener;
    }

    @Override
    public final void onClick(View v) {
        // The selection start can lie after the end when text is selected backwards. min and max
        // give an ordered range: start 5 and end 2 become substring(2, 5).
        int selectionStart = Math.min(this.popup.gui.numberView.getSelectionStart(), this.popup.gui.numberView.getSelectionEnd());
        int selectionEnd = Math.max(this.popup.gui.numberView.getSelectionStart(), this.popup.gui.numberView.getSelectionEnd());
        // An empty selection copies nothing and shows no toast.
        if (selectionEnd != selectionStart) {
            String selectedText = this.popup.gui.numberView.getText().toString().substring(selectionStart, selectionEnd);
            try {
                // Below Honeycomb only the older text-only clipboard service exists; newer
                // releases take a ClipData labelled "Copied Text".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ((ClipboardManager) this.popup.gui.getSystemService(Context.CLIPBOARD_SERVICE)).setText(selectedText);
                } else {
                    ((android.content.ClipboardManager) this.popup.gui.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Copied Text", selectedText));
                }
                Toast.makeText(this.popup.gui.getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Any failure is printed and swallowed, so the popup is still dismissed below.
                e.printStackTrace();
            }
        }
        this.popup.gui.popupWindow.dismiss();
    }
}
