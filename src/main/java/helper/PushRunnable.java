package helper;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class PushRunnable implements Runnable {
    private final DialerService service;

    public PushRunnable(DialerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        DialerService.onPushReceived(service);
    }
}
