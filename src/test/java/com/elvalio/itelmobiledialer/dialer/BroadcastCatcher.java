/*
 * A BroadcastReceiver that registers itself with LocalBroadcastManager for one action and collects
 * the intents it receives in arrival order, so a test can look one up by an extra afterwards.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

// Keeps every local broadcast sent on one action
public final class BroadcastCatcher extends BroadcastReceiver {
    /**
     * Filled by onReceive, oldest first.
     */
    public final List<Intent> intents = new ArrayList<>();

    /**
     * Creates a catcher and registers it for the given action on that context's
     * LocalBroadcastManager.
     */
    public static BroadcastCatcher on(Context context, String action) {
        BroadcastCatcher catcher = new BroadcastCatcher();
        LocalBroadcastManager.getInstance(context).registerReceiver(catcher, new IntentFilter(action));
        return catcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /**
     * Returns the earliest caught intent that carries the extra, or null when none does.
     */
    public Intent with(String key) {
        for (Intent intent : intents) {
            if (intent.hasExtra(key)) {
                return intent;
            }
        }
        return null;
    }
}
