/*
 * Opens the system contact card for the stored contact id when clicked.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

final class ContactClickListener implements View.OnClickListener {
    private final ContactsFragment fragment;
    private final long contactId;

    ContactClickListener(ContactsFragment fragment, String name, long contactId, String photoUri) {
        this.fragment = fragment;
        this.contactId = contactId;
    }

    @Override
    public final void onClick(View view) {
        // Appends the id to the contacts content URI; for example, id 42 gives that URI followed
        // by /42, and ACTION_VIEW shows that contact.
        fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }
}
