/*
 * Before each frame, builds the alphabet side index from the adapter's cursor on the display_name
 * column, but only when the shared static refresh flag is set.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.database.Cursor;
import android.view.ViewTreeObserver;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;

// Draws the index letters once the side index has its height (it cannot before layout)
final class SideIndexPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private final ContactsFragment fragment;

    SideIndexPreDrawListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreDraw() {
        Cursor cursor = fragment.cursorAdapter.getCursor();
        // All three conditions must hold: a pending refresh, a loaded cursor and an index that has
        // been laid out. Otherwise the check repeats on the next frame.
        if (ContactsFragment.sNeedsRefresh && cursor != null && fragment.sideIndex.getHeight() > 0) {
            // The flag is cleared before building, so the index is built once per refresh.
            ContactsFragment.sNeedsRefresh = false;
            fragment.sideIndex.loadSideIndex(CustomLinearLayout.buildSideIndex(cursor, "display_name"));
        }
        // Returns true so the frame is always drawn.
        return true;
    }
}
