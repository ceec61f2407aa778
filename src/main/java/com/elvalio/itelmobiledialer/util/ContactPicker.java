package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

// Lets the user pick a phone number from the contacts and reads the picked number back
public final class ContactPicker {
    private static ContactPicker instance;

    private ContactPicker() {
    }

    public static ContactPicker getInstance() {
        if (instance == null) {
            instance = new ContactPicker();
        }
        return instance;
    }

    // the result (onActivityResult with requestCode) carries the picked phone row's uri
    public void startPick(final Activity activity, final int requestCode) {
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), requestCode);
    }

    // the number of a picked phone row, or null
    public String getNumber(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }
        return ContactHelper.queryFirst(context, uri, ContactsContract.CommonDataKinds.Phone.NUMBER, null, null);
    }
}
