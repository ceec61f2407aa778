/*
 * Carries the long-pressed row's number and id from the dialog to the history screen's delete,
 * which picks which one to use by its current mode.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.DialogInterface;

final class SmsDeleteListener implements DialogInterface.OnClickListener {
    final SMSHistoryFragmentActivity activity;
    final String number;
    final long smsId;

    SmsDeleteListener(SMSHistoryFragmentActivity historyActivity, String smsNumber, long id) {
        activity = historyActivity;
        number = smsNumber;
        smsId = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.delete(number, smsId);
    }
}
