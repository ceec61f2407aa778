/*
 * Turns touches on the alphabet strip into list scrolls. The touch's y is looked up in indexMap
 * through AlphabetIndexFragment.getIndexAt to get an entry of the index list. That entry's letter
 * maps through letterPositions to a row of the secondary list, which is selected.
 */
package com.elvalio.itelmobiledialer.util;

import android.view.MotionEvent;
import android.view.View;

import java.util.TreeMap;

// Scrolls the country list to the first country of the touched letter
final class IndexTouchListener implements View.OnTouchListener {
    final AlphabetIndexFragment fragment;
    final int height;
    final TreeMap<Double, Integer> indexMap;

    IndexTouchListener(AlphabetIndexFragment alphabetIndexFragment, int height, TreeMap<Double, Integer> indexMap) {
        fragment = alphabetIndexFragment;
        this.height = height;
        this.indexMap = indexMap;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Only down and move events scroll. Every other event is still consumed by returning true.
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
            return true;
        }
        // A drag below the bottom of the strip counts as a touch at its bottom edge.
        Integer index = (Integer) AlphabetIndexFragment.getIndexAt(indexMap, Math.min((double) event.getY(), height));
        if (index == null || fragment.secondaryList == null) {
            return true;
        }
        // The selected index is recorded even when its letter has no row.
        fragment.selectedIndex = index;
        Integer position = fragment.letterPositions.get((String) fragment.indexList.getAdapter().getItem(index));
        // A letter with no country in letterPositions leaves the list where it is.
        if (position != null) {
            fragment.secondaryList.setSelection(position);
        }
        return true;
    }
}
