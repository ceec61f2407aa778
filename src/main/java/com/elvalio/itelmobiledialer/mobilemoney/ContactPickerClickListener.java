/*
 * Opens the system phone-number picker on click, from the money transfer input fragment, so the
 * chosen number comes back to that fragment's onActivityResult with request code 12321.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

final class ContactPickerClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    ContactPickerClickListener(MoneyTransferInputFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 12321);
    }
}
