/*
 * Cursor loader for the mobile money log. The base DataCursorLoader is given the log URI, and each
 * background load returns the database helper's log cursor.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Context;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.database.DataCursorLoader;
import com.elvalio.itelmobiledialer.database.DataHelper;

/** The mobile money history. */
final class TransactionLoader extends DataCursorLoader {
    TransactionLoader(MoneyTransferLogFragment fragment, Context context) {
        super(fragment, context, DataHelper.mobileMoneyLogUri);
    }

    @Override
    public final Cursor loadInBackground() {
        return DataHelper.getInstance(getContext()).getMobileMoneyLogs();
    }
}
