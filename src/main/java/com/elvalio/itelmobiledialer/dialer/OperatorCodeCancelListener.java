/*
 * Cancelling the splash screen's operator-code dialog closes the splash screen, with no code
 * stored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

final class OperatorCodeCancelListener implements DialogInterface.OnCancelListener {
    final SplashScreen splash;

    OperatorCodeCancelListener(SplashScreen splashScreen) {
        splash = splashScreen;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        splash.finish();
    }
}
