/*
 * On a press, stores the touch coordinates in static fields and scrolls the list to that section;
 * on a release, hides the indicator. Every event also goes to the fragment's gesture detector, and
 * its result is returned.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.view.MotionEvent;
import android.view.View;

final class SideIndexTouchListener implements View.OnTouchListener {
    private final ContactsFragment fragment;

    SideIndexTouchListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ContactsFragment.indexScrollX = event.getX();
            ContactsFragment.indexScrollY = event.getY();
            fragment.scrollToSection();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            fragment.scrollIndicator.setVisibility(View.INVISIBLE);
        }
        return fragment.indexGestureDetector.onTouchEvent(event);
    }
}
