/*
 * Tests call install to register this provider under the contacts authority, then add to insert
 * contacts, which later queries read back. One in-memory table c holds every column the queried
 * URIs use. query picks a row filter from the shape of the URI and ANDs it onto the caller's
 * selection. update and delete change nothing, and getType knows no types.
 */
package com.elvalio.itelmobiledialer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.List;

// The phone's contacts: Robolectric has no contacts provider, so one SQLite table of contacts, one number each, answers
// the queries on contacts, phones (data1 is the number) and number lookups
public final class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    // the new contact's id
    public static long add(Context context, String name, String number, int starred) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", number);
        values.put("starred", starred);
        // This insert reaches the provider's insert below. The returned URI ends in the new row
        // id, which is parsed back out.
        Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that lives as long as this provider.
        db = SQLiteDatabase.create(null);
        // has_phone_number defaults to 1, so every added contact counts as having a number. digits
        // holds data1 with non-digits stripped, for number lookups.
        db.execSQL("CREATE TABLE c (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT, photo_uri TEXT,"
                + " photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 1, starred INTEGER, data1 TEXT, digits TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        String last = uri.getLastPathSegment();
        // A filter URI matches names by prefix: "Jo" matches "John" and "Joanna", case-blind for
        // ASCII in SQLite's LIKE. The new args array holds only the added value.
        if (path.size() > 2 && "filter".equals(path.get(1))) {
            where = and(where, "display_name LIKE ?");
            args = new String[]{last + "%"};
        } else if ("phone_lookup".equals(path.get(0))) {
            where = and(where, "digits = ?");
            args = new String[]{last.replaceAll("\\D", "")};
        } else if (last.matches("\\d+")) {
            where = and(where, "_id = ?");
            args = new String[]{last};
        }
        // The platform's LOCALIZED collation is not defined in plain SQLite, so a sort order that
        // names it is rewritten to the built-in NOCASE collation.
        return db.query("c", columns, where, args, null, null, order == null ? null : order.replace("LOCALIZED", "NOCASE"));
    }

    private static String and(String where, String clause) {
        // The parentheses stop an OR in the caller's clause from binding to the added condition.
        return where == null ? clause : "(" + where + ") AND " + clause;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String number = values.getAsString("data1");
        values.put("digits", number == null ? null : number.replaceAll("\\D", ""));
        // db.insert returns the new row id, or -1 when the insert fails, and that id is appended
        // to the request URI.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("c", null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
