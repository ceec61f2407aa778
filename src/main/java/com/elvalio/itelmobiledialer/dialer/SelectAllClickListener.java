/*
 * Select-all item of the number field's long-press popup: selects the whole number, then closes
 * the dialpad's shared popupWindow.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;

final class SelectAllClickListener implements View.OnClickListener {
    final TextContextMenuListener popup;

    SelectAllClickListener(TextContextMenuListener textContextMenuListener) {
        this.popup = textContextMenuListener;
    }

    @Override
    public final void onClick(View v) {
        this.popup.gui.numberView.selectAll();
        this.popup.gui.popupWindow.dismiss();
    }
}
