package com.elvalio.itelmobiledialer.util;

import android.widget.AbsListView;

import androidx.cursoradapter.widget.CursorAdapter;

// Keeps the list's scroll state for the adapter; rows bound while flinging are bound again once the list rests
public final class SectionScrollListener implements AbsListView.OnScrollListener {
    private final CursorAdapter adapter;
    private int scrollState = SCROLL_STATE_IDLE;

    public SectionScrollListener(CursorAdapter adapter) {
        this.adapter = adapter;
    }

    public final int getScrollState() {
        return scrollState;
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int state) {
        boolean wasFlinging = scrollState == SCROLL_STATE_FLING;
        scrollState = state;
        if (wasFlinging && state != SCROLL_STATE_FLING) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
