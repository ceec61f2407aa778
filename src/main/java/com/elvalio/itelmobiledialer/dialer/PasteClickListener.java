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
        String str;
        try {
            if (Build.VERSION.SDK_INT < 11) {
                ClipboardManager clipboardManager = (ClipboardManager) this.popup.gui.getSystemService(Context.CLIPBOARD_SERVICE);
                str = clipboardManager.getText().toString();
            } else {
                android.content.ClipboardManager clipboardManager2 = (android.content.ClipboardManager) this.popup.gui.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData primaryClip = clipboardManager2.getPrimaryClip();
                if (primaryClip == null) {
                    this.popup.gui.popupWindow.dismiss();
                    return;
                } else {
                    str = primaryClip.getItemAt(0).getText().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            str = "";
        }
        int selectionStart = Math.min(this.popup.gui.numberView.getSelectionStart(), this.popup.gui.numberView.getSelectionEnd());
        int selectionEnd = Math.max(this.popup.gui.numberView.getSelectionStart(), this.popup.gui.numberView.getSelectionEnd());
        int length = this.popup.gui.numberView.getText().length();
        if (selectionEnd - selectionStart == length) {
            this.popup.gui.numberView.setText(str);
            this.popup.gui.numberView.setSelection(this.popup.gui.numberView.getText().length());
        } else {
            CharSequence charSequence = this.popup.gui.numberView.getText().subSequence(0, length);
            this.popup.gui.numberView.setText(new StringBuilder("").append(charSequence, 0, selectionStart).append(str).append(charSequence, selectionEnd, length));
            this.popup.gui.numberView.setSelection(selectionStart + str.length());
        }
        this.popup.gui.popupWindow.dismiss();
        Toast.makeText(this.popup.gui.getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
    }
}
