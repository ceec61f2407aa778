/*
 * Hides the fragment's scroll indicator on any touch of a row and returns false, so the row still
 * gets its normal click and scroll handling.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

final class RowTouchListener implements View.OnTouchListener {
    private final ContactsFragment fragment;

    RowTouchListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        fragment.scrollIndicator.setVisibility(View.INVISIBLE);
        return false;
    }
}
