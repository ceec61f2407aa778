/*
 * Any broadcast it receives, whatever its action or extras, refreshes its fragment's money
 * transfer history.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ActivityStatusReceiver extends BroadcastReceiver {
    final MoneyTransferLogFragment fragment;

    ActivityStatusReceiver(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        MoneyTransferLogFragment.refreshHistory(fragment);
    }
}
