package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class ServiceUtil {
    private ServiceUtil() {
    }

    // stops the connection watch first, so that it does not restart the signalling while the service goes down
    public static void prepareStop() {
        DialerService service = DialerService.instance;
        if (service != null) {
            service.stopConnectionMonitoring();
        }
    }
}
