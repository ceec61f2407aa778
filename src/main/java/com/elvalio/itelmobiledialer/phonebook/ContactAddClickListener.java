/*
 * Opens the system's new-contact editor on click by starting ACTION_INSERT on the contacts table
 * from the fragment; no result comes back here.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

final class ContactAddClickListener implements View.OnClickListener {
    private final ContactsFragment fragment;

    ContactAddClickListener(ContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
    }
}
