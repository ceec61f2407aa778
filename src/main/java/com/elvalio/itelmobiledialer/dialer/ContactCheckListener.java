/*
 * Mirrors a contact row's check box in the adapter's checkedIds. Unchecking removes the row's
 * contactId, and checking adds it once.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.CompoundButton;

final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
    final InviteFriendsActivity.ContactsAdapter adapter;

    ContactCheckListener(InviteFriendsActivity.ContactsAdapter contactsAdapter) {
        adapter = contactsAdapter;
    }

    // the box sits directly in the row, whose tag holds the contact shown
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The id stays a boxed Long, so removal matches by value.
        Long contactId = ((InviteFriendsActivity.ViewHolder) ((View) buttonView.getParent()).getTag()).contactId;
        if (!isChecked) {
            adapter.checkedIds.remove(contactId);
        } else if (!adapter.checkedIds.contains(contactId)) {
            adapter.checkedIds.add(contactId);
        }
    }
}
