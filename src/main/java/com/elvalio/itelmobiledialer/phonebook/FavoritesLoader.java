/*
 * Queries the system contacts provider for starred contacts that have a non-empty name and a phone
 * number, sorted by name in locale order.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

// The starred contacts that have phone numbers, narrowed by the fragment's search text
final class FavoritesLoader extends CursorLoader {

    FavoritesLoader(ContactsFragment fragment, Context context) {
        // With empty search text the whole contacts table is queried; otherwise the text is
        // encoded onto the filter URI, so "ann b" becomes ann%20b. The text is read only here, so
        // a change needs a new loader.
        super(context,
                TextUtils.isEmpty(fragment.searchQuery) ? ContactsContract.Contacts.CONTENT_URI
                        : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(fragment.searchQuery)),
                new String[]{"_id", "display_name", "lookup", "photo_thumb_uri"},
                "((display_name NOT NULL) AND (has_phone_number=1) AND (display_name != '' ) AND (starred=1))", null,
                "display_name COLLATE LOCALIZED ASC");
    }
}
