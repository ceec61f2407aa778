/*
 * Shows a small Copy, Paste and Select-All popup when the view it is attached to is long-pressed.
 * Each long press builds a new PopupWindow from tooltip_layout, stores it in gui.popupWindow and
 * positions it over the pressed view. It then wires the three buttons to listeners that reach the
 * GUI through this object. Those listeners dismiss gui.popupWindow, so that field must be set here
 * before any of them can run.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class TextContextMenuListener implements View.OnLongClickListener {
    final ITelMobileDialerGUI gui;

    TextContextMenuListener(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final boolean onLongClick(View v) {
        gui.popupWindow = new PopupWindow(gui.getApplicationContext());
        LayoutInflater layoutInflater
                = (LayoutInflater) gui.getApplicationContext().
                getSystemService(gui.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.tooltip_layout, null);

        gui.popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        gui.popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup receive touches and the back key.
        gui.popupWindow.setFocusable(true);

        gui.popupWindow.setContentView(layout);
        // An empty drawable is set as the background because on older releases a PopupWindow needs
        // a background before an outside touch can dismiss it.
        gui.popupWindow.setBackgroundDrawable(new BitmapDrawable());

        int[] loc_int = new int[2];
        v.getLocationOnScreen(loc_int);

        Rect rect_loc = new Rect();
        rect_loc.left = loc_int[0];
        rect_loc.top = loc_int[1];
        rect_loc.right = rect_loc.left + v.getWidth();
        rect_loc.bottom = rect_loc.top + v.getHeight();

        // The layout is measured before it is shown so that its size is known for centring.
        layout.measure(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        int popupHeight = layout.getMeasuredHeight();
        int popupWidth = layout.getMeasuredWidth();

        // Center the popup horizontally over the pressed view, slightly below its middle.
        int desired_x = rect_loc.centerX() - (popupWidth / 2);
        // Example: a view with top 100 and height 80 has bottom 180, so y = 180 - (40 - 20) = 160,
        // which is 20 px below its centre at 140. x is centerX minus half the popup width.
        int desired_y = rect_loc.bottom - ((rect_loc.height() / 2) - 20);

        gui.popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                desired_x, desired_y);
        // The buttons are looked up and wired after the popup is shown. They are stored on the
        // GUI, replacing the buttons from any earlier popup.
        gui.copyButton = (Button) layout.findViewById(R.id.copy_button);
        gui.copyButton.setOnClickListener(new CopyClickListener(this));
        gui.pasteButton
                = (Button) layout.findViewById(R.id.paste_button);
        gui.pasteButton.setOnClickListener(new PasteClickListener(this));
        gui.selectAllButton = (Button) layout.findViewById(R.id.select_all_button);
        gui.selectAllButton.setOnClickListener(new SelectAllClickListener(this));
        // Returning true marks the long press as handled.
        return true;
    }
}
