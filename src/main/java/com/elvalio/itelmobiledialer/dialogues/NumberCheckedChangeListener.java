/*
 * Records one row's tick in the confirm dialogue's checkedStates, at the position fixed when the
 * listener was made; the positive button reads this list to pick the numbers.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.widget.CompoundButton;

final class NumberCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final ConfirmDialogue.ContactNumberAdapter adapter;
    final int position;

    NumberCheckedChangeListener(ConfirmDialogue.ContactNumberAdapter contactNumberAdapter, int position) {
        adapter = contactNumberAdapter;
        this.position = position;
    }

    // the adapter was made with the dialogue as its context
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((ConfirmDialogue) adapter.getContext()).checkedStates.set(position, isChecked);
    }
}
