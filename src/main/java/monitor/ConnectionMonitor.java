/*
 * setEnabled(true) starts one daemon thread that runs check 30 s after each previous run ends.
 * setEnabled(false) cancels that task but keeps the thread for reuse, and stop also shuts the
 * thread down. Each check uses the current SIPProvider singleton and does nothing when there is no
 * provider, the provider is not active, or the device is offline.
 */
package monitor;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// While the account is registered: a keep-alive to the switch every interval; a connection that is
// gone, or silent for three intervals, is connected again
public final class ConnectionMonitor {
    private static final long INTERVAL_MS = 30000;

    private final DialerService service;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> task;

    public ConnectionMonitor(DialerService service) {
        this.service = service;
    }

    public synchronized void setEnabled(boolean enabled) {
        if (!enabled) {
            if (task != null) {
                // cancel(false) lets a check that is already running finish.
                task.cancel(false);
                task = null;
            }
            return;
        }
        // Enabling twice does not schedule a second task.
        if (task != null) {
            return;
        }
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "connection-monitor");
                // A daemon thread never keeps the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            });
        }
        // The first check comes one full interval after enabling.
        task = timer.scheduleWithFixedDelay(this::check, INTERVAL_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        setEnabled(false);
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    private void check() {
        SIPProvider provider = SIPProvider.getInstance();
        if (provider == null || !provider.isActive() || !NetworkUtil.isNetworkAvailable(service)) {
            return;
        }
        // Silent means nothing has been received for more than 90000 ms (3 × 30000). A silent
        // connection reconnects without trying a keep-alive; otherwise a failed keep-alive send
        // also reconnects.
        boolean silent = System.currentTimeMillis() - provider.getLastReceivedTime() > 3 * INTERVAL_MS;
        if (silent || !provider.sendKeepAlive()) {
            provider.reconnect();
        }
    }
}
