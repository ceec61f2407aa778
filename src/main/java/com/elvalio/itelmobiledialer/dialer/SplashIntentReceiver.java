/*
 * Routes splash-channel broadcasts to the splash screen: an operator request shows the code dialog
 * again, an operator name posts the launch task, and exit closes it. Only the first matching extra
 * is acted on.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SplashIntentReceiver extends BroadcastReceiver {
    final SplashScreen splash;

    SplashIntentReceiver(SplashScreen splashScreen) {
        splash = splashScreen;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("get_operator")) {
            splash.scheduleDialog();
        } else if (intent.hasExtra("operator_name")) {
            splash.handler.post(splash.launchRootTask);
        } else if (intent.hasExtra("exit")) {
            splash.finish();
        }
    }
}
