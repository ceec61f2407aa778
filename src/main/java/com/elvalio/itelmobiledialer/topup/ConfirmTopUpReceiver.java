package com.elvalio.itelmobiledialer.topup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.TopupEntry;

/*
 * Shows the server's answer to the top-up. A top-up the server has taken (it has an id) is stored in the log with its
 * status, and both top-up screens close; otherwise the confirmation screen stays.
 */
final class ConfirmTopUpReceiver extends BroadcastReceiver {
    final ConfirmTopUpActivity activity;

    ConfirmTopUpReceiver(ConfirmTopUpActivity confirmTopUpActivity) {
        activity = confirmTopUpActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        TopUpConfig.progressDialog.dismiss();
        Toast.makeText(context.getApplicationContext(), intent.getStringExtra("message"), Toast.LENGTH_LONG).show();
        int id = intent.getIntExtra("id", -1);
        if (id < 0) {
            return;
        }
        String amount = activity.topUpData.account.currency + " " + activity.topUpData.operators.amount;
        DataHelper.getInstance(activity).insertTopup(new TopupEntry(id, activity.mobileNumber, amount,
                intent.getIntExtra("status", 0), System.currentTimeMillis()));
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
