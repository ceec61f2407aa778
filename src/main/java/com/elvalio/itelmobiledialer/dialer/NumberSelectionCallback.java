/*
 * Action-mode callback for the number field that refuses every action mode it is asked to start.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

// Keeps the system's selection bar away from the number; the long-press popup of TextContextMenuListener replaces it
final class NumberSelectionCallback implements ActionMode.Callback {
    final ITelMobileDialerGUI gui;

    NumberSelectionCallback(ITelMobileDialerGUI dialerGUI) {
        gui = dialerGUI;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false here aborts the action mode before it is shown, so the other callbacks
        // are not reached for it.
        return false;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
    }
}
