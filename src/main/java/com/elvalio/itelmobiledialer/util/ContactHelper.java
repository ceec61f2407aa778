/*
 * Reads the phone's contacts provider. The name, id, lookup key and photo of a number go through
 * lookup, which queries PhoneLookup's filter uri for that number and reads one column of the first
 * match through queryFirst. queryFirst also serves the e-mail lookup and ContactPicker; it closes
 * its cursor and turns any failure into null. fromUri reads several columns of one data row into a
 * ContactInfo.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

// Looks a phone number up in the phone's contacts
public final class ContactHelper {

    private ContactHelper() {
    }

    public static String getContactName(final Context context, final String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    // null when the number is no contact's
    public static Long getContactId(final Context context, final String number) {
        final String id = lookup(context, number, ContactsContract.PhoneLookup._ID);
        return id == null ? null : Long.valueOf(id);
    }

    public static String getLookupKey(final Context context, final String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.LOOKUP_KEY);
    }

    private static String lookup(final Context context, final String number, final String column) {
        // A null or empty number gives null without a query, so every lookup-based method returns
        // null for it.
        if (number == null || number.length() == 0) {
            return null;
        }
        // Uri.encode escapes characters such as '+' and '#', so the number stays one path segment
        // of the filter uri.
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        return queryFirst(context, uri, column, null, null);
    }

    // the first row's value of one column, or null
    static String queryFirst(final Context context, final Uri uri, final String column, final String selection,
                             final String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the one column is projected, so getString(0) reads it. With no sort order, the
            // provider's default order decides which row is first.
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                // Runs on every path, including after the return inside the try.
                cursor.close();
            }
        }
        return null;
    }

    // the contact's photo, or null when the number has none
    public static Bitmap getContactPhoto(final Context context, final String number) {
        final String photoUri = lookup(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
        if (photoUri == null) {
            return null;
        }
        // try-with-resources closes the photo stream whether or not decoding succeeds.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(photoUri))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // the first e-mail address of a contact, or null
    public static String getEmailAddress(final Context context, final long contactId) {
        // Selects by CONTACT_ID, passing the id as an argument; when a contact has several
        // addresses, the first one the provider returns wins.
        return queryFirst(context, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)});
    }

    // The contact data row a contacts app opens (ACTION_VIEW): its name, number (DATA1), summary (DATA2), details (DATA3)
    public static ContactInfo fromUri(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // The projection order fixes the getString indexes below: 0 name, 1 DATA1, 2 MIMETYPE,
            // 3 DATA2, 4 DATA3.
            cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA2,
                    ContactsContract.Data.DATA3}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final ContactInfo info = new ContactInfo();
                info.name = cursor.getString(0);
                info.number = cursor.getString(1);
                info.mimeType = cursor.getString(2);
                info.summary = cursor.getString(3);
                info.details = cursor.getString(4);
                return info;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Filled only by fromUri; a field is null when the row's column is null.
     */
    public static final class ContactInfo {
        public String name;
        public String number;
        public String mimeType;
        public String summary;
        public String details;
    }
}
