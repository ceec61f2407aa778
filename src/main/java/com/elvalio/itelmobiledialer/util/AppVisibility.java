package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

// The screens' calls as they come to the front and leave it (nothing keeps track of them), and whether the dialer
// service is ready for requests
public final class AppVisibility {
    private AppVisibility() {
    }

    public static void activityResumed() {
    }

    public static void activityPaused() {
    }

    public static boolean isDialerReady() {
        return DialerService.running;
    }
}
