package helper;

import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

// What a push asks for: the account registered again, tried up to the given number of times, 10 s apart
public final class PushRunnable implements Runnable {
    private final DialerService service;
    private final int attempts;

    public PushRunnable(DialerService service, int attempts) {
        this.service = service;
        this.attempts = attempts;
    }

    @Override
    public void run() {
        DialerService.onPushReceived(service);
        if (attempts > 1) {
            new Handler(Looper.myLooper()).postDelayed(() -> {
                if (!SIPProvider.registered) {
                    new PushRunnable(service, attempts - 1).run();
                }
            }, 10000);
        }
    }
}
