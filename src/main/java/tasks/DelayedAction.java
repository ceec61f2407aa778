/*
 * A Runnable that passes its stored packet to the service's handleCallLimitError, so that handling
 * can be posted to run later.
 */
package tasks;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class DelayedAction implements Runnable {
    private final DialerService service;
    private final String packet;

    public DelayedAction(DialerService service, String packet) {
        this.service = service;
        this.packet = packet;
    }

    @Override
    public void run() {
        service.handleCallLimitError(packet);
    }
}
