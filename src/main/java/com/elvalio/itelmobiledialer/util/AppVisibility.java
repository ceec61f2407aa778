package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

// Whether a screen of the app is in front, and whether the dialer service is ready for requests
public final class AppVisibility {
    private static volatile boolean visible;

    private AppVisibility() {
    }

    public static void activityResumed() {
        visible = true;
    }

    public static void activityPaused() {
        visible = false;
    }

    public static boolean isDialerReady() {
        return DialerService.running;
    }
}
