/*
 * Keeps the dialer's signalling session with the operator's switch, using a text protocol of
 * method lines and KEY=value fields, and uses it for configuration, registration, calls, SMS,
 * instant messages, groups, presence, rate queries, PIN checks and sign-up. Most work runs on one
 * single-thread scheduled executor, so the socket, writer, call fields and re-register future
 * change in one order; each connection's reader thread only parses Packets and queues them to
 * handle() on that executor. start() queues startup(), which fetches a StunInfo from the config
 * server or falls back to a cached copy, applies it, then register() connects and sends REGISTER.
 * The REGISTER_OK reply reaches onRegistered(), which schedules the renewal. Config, SMS and
 * sign-up use exchange(), a one-shot connection that reads a single reply, while other requests go
 * over the registered socket.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.CallRecord;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.SmsEntry;
import com.elvalio.itelmobiledialer.media.MediaHandler;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.protocol.builder.InviteMessageBuilder;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Signalling with the operator's switch: config, registration, calls, SMS, IM, presence, rates, PINs, sign-up
public class SIPProvider {

    private static final String TAG = "SIPProvider";
    /**
     * Expiry in seconds sent with REGISTER; onRegistered() renews at two thirds of the expiry the
     * switch grants.
     */
    private static final int REGISTER_EXPIRES = 300;
    /**
     * Expiry sent with each PUBLISH, in the same units as the REGISTER expiry.
     */
    private static final int PRESENCE_EXPIRES = 3600;

    /**
     * Static status read by other classes: set true by onRegistered() and false on unregister,
     * registration error, connection loss and stop.
     */
    public static volatile boolean registered;
    public static volatile boolean published;
    /**
     * True from the moment a call is set up or arrives until endCall() clears it.
     */
    public static volatile boolean registrationLocked;
    public static volatile boolean rateQueryEnabled;
    public static boolean sigDomainDnsTypeMx;
    public static boolean skipPhoneField;
    public static volatile String balance = "";
    public static volatile String currency = "";
    /**
     * Replaced with the device's local address on each successful connect().
     */
    public static volatile ByteArray localIp = new ByteArray(0);
    public static volatile InetSocketAddress smsServerAddress;
    /**
     * Starts INITIATING; startup() sets READY, calls move it through CALLING, RINGING, INCOMING
     * and _200_OK, endCall() returns it to READY and stop() to INITIATING.
     */
    public static volatile CallState callState = CallState.INITIATING;

    /**
     * Replaced whole when a config reply or cached copy arrives; applyConfig() and useProtocol()
     * change its currentProtocol in place.
     */
    private static volatile StunInfo dialerConfig = new StunInfo();
    /**
     * The most recently constructed provider, set at the end of the constructor.
     */
    private static volatile SIPProvider instance;

    /**
     * 1 requests payload type 96 in outgoing invites; onIncomingCall() sets it from the caller's
     * PT field.
     */
    public volatile int callType;
    public final MediaHandler audioRouter;
    public final CallAudio callAudio;

    private final DialerService service;
    private final SharedPreferences prefs;
    /**
     * One thread runs startup, registration, packet handling and timers, so these never overlap.
     */
    private final ScheduledExecutorService worker;
    private final SecureRandom random = new SecureRandom();
    /**
     * Recorded by the thread factory so send() can tell whether it is already running on the
     * worker.
     */
    private volatile Thread workerThread;

    /**
     * The registered connection; only connect() sets it and closeConnection() clears it, and null
     * means no connection.
     */
    private volatile Socket socket;
    /**
     * Bound to the current socket and used only from worker tasks, through write().
     */
    private Writer writer;
    private volatile boolean running;
    private volatile boolean initialized;
    private volatile boolean paused;
    private volatile boolean gsmCallActive;
    /**
     * Milliseconds of the last packet read, stamped on the reader thread and exposed through
     * getLastReceivedTime().
     */
    private volatile long lastReceived;
    /**
     * The single pending retry or renewal; it is cancelled before each reschedule so no more than
     * one registration timer is pending.
     */
    private ScheduledFuture<?> reRegisterTask;
    private ScheduledFuture<?> durationTask;

    /**
     * Non-null while a call exists; placeCall() and onIncomingCall() refuse a second call while it
     * is set.
     */
    private volatile String callId;
    /**
     * True from makeCall() until placeCall() returns, so getCallStatus() reports a call before
     * callId is set.
     */
    private volatile boolean callPending;
    private String callPeer;
    private boolean callIncoming;
    private long callStart;
    /**
     * Milliseconds when the call was answered, or 0 while unanswered; endCall() uses it to tell
     * answered calls apart and to time them.
     */
    private long callConnected;

    public SIPProvider(DialerService service) {
        this.service = service;
        this.prefs = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // A daemon thread, so a pending schedule does not keep the process alive.
        this.worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
            workerThread = new Thread(runnable, "signalling");
            workerThread.setDaemon(true);
            return workerThread;
        });
        this.audioRouter = new MediaHandler(service);
        this.callAudio = new CallAudio(this, service);
        // A cached configuration lets the static getters return values before startup() has
        // reached the config server.
        StunInfo cached = readCachedConfig();
        if (cached != null) {
            dialerConfig = cached;
        }
        instance = this;
    }

    public static StunInfo getDialerConfig() {
        return dialerConfig;
    }

    public static StunInfo getStunInfo() {
        return getDialerConfig();
    }

    public static SIPProvider getInstance() {
        return instance;
    }

    public static String getVersion() {
        return dialerConfig.version;
    }

    /**
     * The name of the current signalling entry; useProtocol() parses it as an integer extension.
     */
    public String getCurrentSignalingExtension() {
        return dialerConfig.getCurrentSignalingProtocol().getProtocolName();
    }

    // ---- life cycle and registration

    public void start() {
        // Set before queueing so startup() sees it; the queued startup() returns at once if stop()
        // has cleared it in between.
        running = true;
        worker.execute(this::startup);
    }

    /**
     * Clears running at once so startup() and retries stop; the teardown is queued behind work
     * already pending on the worker.
     */
    public void stop(boolean unregister) {
        running = false;
        worker.execute(() -> {
            // The unregister goes out while the connection is still open, just before it is
            // closed.
            if (unregister && registered) {
                register(0);
            }
            // An ongoing call is hung up with BYE and logged through endCall() before the socket
            // closes.
            if (callId != null) {
                send(new Packet("BYE").put("CI", callId));
                endCall(null);
            }
            cancel(reRegisterTask);
            closeConnection();
            registered = false;
            callState = CallState.INITIATING;
            service.stopConnectionMonitoring();
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isRegistrationPaused() {
        return paused;
    }

    public boolean isActive() {
        return running;
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && !current.isClosed();
    }

    public long getLastReceivedTime() {
        return lastReceived;
    }

    /**
     * When no configuration has been applied yet, the whole startup() runs instead of a bare
     * REGISTER.
     */
    public void startRegistration() {
        paused = false;
        worker.execute(() -> {
            if (initialized) {
                register(REGISTER_EXPIRES);
            } else {
                startup();
            }
        });
    }

    /**
     * Cancels the renewal and makes register() and connectionLost() skip their retries; the socket
     * itself stays open.
     */
    public void stopRegistration() {
        paused = true;
        worker.execute(() -> cancel(reRegisterTask));
    }

    public void resumeRegistration() {
        paused = false;
        worker.execute(() -> register(REGISTER_EXPIRES));
    }

    /**
     * Expiry 0 drops the registration and is skipped when there is no live connection.
     */
    public void sendRegister(int expires) {
        worker.execute(() -> register(expires));
    }

    /**
     * Returns false without a socket; otherwise queues a PING, whose PONG only refreshes
     * lastReceived.
     */
    public boolean sendKeepAlive() {
        if (!isConnected()) {
            return false;
        }
        send(new Packet("PING"));
        return true;
    }

    /**
     * Drops the socket so register()'s connect() opens a fresh one; nothing is re-sent while
     * stopped or paused.
     */
    public void reconnect() {
        worker.execute(() -> {
            closeConnection();
            if (running && !paused) {
                register(REGISTER_EXPIRES);
            }
        });
    }

    /**
     * Skipped when stopped or during a call, so a retry cannot reset callState under an active
     * call.
     */
    private void startup() {
        if (!running || callId != null) {
            return;
        }
        paused = false;
        callState = CallState.READY;
        service.broadcastDisplayStatus(service.getStatusText(27));
        // Blocks the worker for up to the connect and read timeouts of exchange(); a null reply
        // means no usable answer.
        Packet reply = exchange(configServerAddress(),
                new Packet("CONFIG").put("OP", service.getOperatorCode()).put("VER", service.getVersionCode()));
        // A refusal marks the registration state -1, reports unregistered and sends the user to
        // the operator splash, with no retry.
        if (reply != null && reply.is("CONFIG_ERR")) {
            DialerService.registrationState = -1;
            service.broadcastRegistrationState(false);
            service.broadcastDisplayStatus(service.getStatusText(5));
            service.broadcastSplash("get_operator");
            return;
        }
        // A fresh configuration replaces the current one and is written to the per-operator cache
        // file.
        if (reply != null && reply.is("CONFIG_OK")) {
            dialerConfig = StunInfo.fromFields(reply.fields);
            writeCachedConfig(dialerConfig);
        } else {
            // Without an answer the cached copy is used; with no cache either, startup() retries
            // after 10 seconds.
            StunInfo cached = readCachedConfig();
            if (cached == null) {
                service.broadcastDisplayStatus(service.getStatusText(2));
                worker.schedule(this::startup, 10, TimeUnit.SECONDS);
                return;
            }
            dialerConfig = cached;
        }
        // Must precede register(), since connect() reads the protocol list and current index that
        // applyConfig() sets.
        applyConfig();
        service.onStunProcessed();
        // stopRegistration() may have set paused from another thread while the exchange blocked.
        if (!paused) {
            register(REGISTER_EXPIRES);
        }
    }

    /**
     * A saved signalling solution is used only when it indexes an existing entry; with 2 entries a
     * saved 2 is ignored and the config's own index stays.
     */
    private void applyConfig() {
        StunInfo config = dialerConfig;
        int solution = service.getSignallingSolution();
        if (solution < config.signalling.size()) {
            config.currentProtocol = solution;
        }
        useProtocol(config.currentProtocol);
        smsServerAddress = config.getSmsServerAddress();
        rateQueryEnabled = config.RATE;
        // An empty default access number leaves the saved access code unchanged.
        if (config.defaultAccessNumber.length > 0) {
            service.saveAccessCode(config.defaultAccessNumber.toString());
        }
        service.saveVersionCode();
        service.setOperatorName(config.operatorName);
        service.broadcastOperatorWebsite();
        // From now on startRegistration() goes straight to register().
        initialized = true;
    }

    /**
     * A protocol name that is not an integer sets signalingExtension to 0.
     */
    private void useProtocol(int index) {
        dialerConfig.currentProtocol = index;
        try {
            DialerService.signalingExtension = Integer.parseInt(getCurrentSignalingExtension());
        } catch (NumberFormatException e) {
            DialerService.signalingExtension = 0;
        }
    }

    private void register(int expires) {
        String user = service.getAccountUsername();
        String pass = service.getPassword();
        // Dropping a registration never opens a connection just to send it.
        if (expires == 0 && !isConnected()) {
            return;
        }
        // Without both credentials nothing is sent and no retry is scheduled.
        if (user.isEmpty() || pass.isEmpty()) {
            service.broadcastDisplayStatus(service.getStatusText(2));
            return;
        }
        // Only a new registration triggers number verification and state 1; renewals while
        // registered skip both.
        if (expires > 0 && !registered) {
            service.handleNumberVerification();
            DialerService.registrationState = 1;
            service.broadcastDisplayStatus(service.getStatusText(1));
        }
        // A failed connect is retried after 10 seconds, but only for a real registration while
        // running and not paused.
        if (!connect()) {
            service.broadcastDisplayStatus(service.getStatusText(2));
            if (expires > 0 && running && !paused) {
                cancel(reRegisterTask);
                reRegisterTask = worker.schedule(() -> register(REGISTER_EXPIRES), 10, TimeUnit.SECONDS);
            }
            return;
        }
        // The IVR bytes are decoded as UTF-8 and sent as one field, escaped by Packet if they hold
        // line breaks.
        String ivr = new String(service.getIvrBytes(), StandardCharsets.UTF_8);
        send(new Packet("REGISTER").put("U", user).put("P", pass).put("OP", service.getOperatorCode())
                .put("EXP", expires).put("DEV", service.getDeviceInfo(false))
                .put("PUSH", service.getGcmRegistrationId()).put("VER", service.getVersionCode()).put("IVR", ivr));
    }

    private void onRegistered(Packet p) {
        // Captured before registered is set, so presence is published and contacts subscribed once
        // per registration, not on each renewal.
        boolean first = !registered;
        registered = true;
        DialerService.registrationState = 3;
        balance = p.get("BAL");
        currency = p.get("CUR");
        service.broadcastRegistrationState(true);
        service.broadcastDisplayStatus(service.getStatusText(3));
        service.updateBalance(balance);
        service.broadcastInfoUpdate();
        service.setMonitoringEnabled(true);
        cancel(reRegisterTask);
        // Renews at two thirds of the granted expiry, at least 1 second: EXP=300 gives 200000 ms,
        // a missing or non-numeric EXP uses 300, and EXP=1 gives 666 ms, raised to 1000.
        long renewMs = Math.max(1000L, p.getInt("EXP", REGISTER_EXPIRES) * 2000L / 3);
        reRegisterTask = worker.schedule(() -> register(REGISTER_EXPIRES), renewMs, TimeUnit.MILLISECONDS);
        // With IM enabled in the configuration, the stored presence is published and every phone
        // contact subscribed.
        if (first && dialerConfig.IM) {
            String status = prefs.getString("presence_status", "available");
            String note = prefs.getString("presence_note", "");
            send(new Packet("PUBLISH").put("ST", status).put("NOTE", note).put("EXP", PRESENCE_EXPIRES));
            subscribe(contactNumbers());
        }
    }

    private void onUnregistered() {
        registered = false;
        cancel(reRegisterTask);
        DialerService.registrationState = 2;
        service.broadcastRegistrationState(false);
        service.broadcastDisplayStatus(service.getStatusText(2));
    }

    /**
     * CODE, 7 when missing or not numeric, picks the status text shown.
     */
    private void onRegisterError(Packet p) {
        registered = false;
        cancel(reRegisterTask);
        int code = p.getInt("CODE", 7);
        service.broadcastRegistrationState(false);
        service.broadcastDisplayStatus(service.getStatusText(code));
        // Code 28 shows the SIM dialog and leaves registrationState untouched; any other code sets
        // it to -1 and passes the raw reply to the error display.
        if (code == 28) {
            service.showSimNotPresentDialog();
        } else {
            DialerService.registrationState = -1;
            service.showRegistrationError(new ByteArray(p.raw));
        }
    }

    // ---- connection

    private InetSocketAddress configServerAddress() {
        // Saved preferences override the address and port from resources; the port text is trimmed
        // before parsing.
        String host = prefs.getString("config_server_ip", service.getString(R.string.signalling_config_server_ip));
        String port = prefs.getString("config_server_port", service.getString(R.string.signalling_config_server_port));
        return new InetSocketAddress(host, Integer.parseInt(port.trim()));
    }

    private InetSocketAddress fixedSwitchAddress() {
        String ip = service.getSwitchIp();
        int port;
        try {
            port = service.getSwitchPort();
        } catch (NumberFormatException e) {
            port = 0;
        }
        return ip.isEmpty() || ip.equals("0.0.0.0") || port <= 0 ? null : new InetSocketAddress(ip, port);
    }

    private InetSocketAddress switchAddress() {
        InetSocketAddress fixed = fixedSwitchAddress();
        return fixed != null ? fixed : dialerConfig.getSwitchAddress();
    }

    private boolean connect() {
        Socket current = socket;
        // An open socket is reused only while it still points at switchAddress(); otherwise it is
        // closed and replaced.
        if (current != null && !current.isClosed() && current.getRemoteSocketAddress().equals(switchAddress())) {
            return true;
        }
        closeConnection();
        StunInfo config = dialerConfig;
        InetSocketAddress fixed = fixedSwitchAddress();
        // A fixed switch gets one attempt; otherwise each signalling entry is tried once starting
        // at the current one, so with 3 entries and current 1 the order is 1, 2, 0.
        int count = fixed != null ? 1 : config.signalling.size();
        for (int i = 0; i < count; i++) {
            int index = fixed != null ? 0 : (config.currentProtocol + i) % count;
            InetSocketAddress address = fixed;
            if (address == null) {
                ProtocolInfo protocol = config.signalling.get(index);
                // Entries without addresses are skipped, and only the first address of each entry
                // is tried.
                if (protocol.getAddressList().isEmpty()) {
                    continue;
                }
                address = ProtocolInfo.getSocketAddress(protocol.getAddressList().get(0));
            }
            try {
                Socket s = new Socket();
                s.connect(address, 5000);
                socket = s;
                writer = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                // Success on another entry makes it current and saves it, so the next start begins
                // there.
                if (fixed == null && index != config.currentProtocol) {
                    useProtocol(index);
                    service.saveSignallingSolution(index);
                }
                localIp = new ByteArray(NetworkUtil.getLocalIpAddress());
                // Each socket gets its own reader thread, which ends when that socket closes.
                Thread reader = new Thread(() -> readLoop(s), "signalling-reader");
                reader.setDaemon(true);
                reader.start();
                return true;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "connect " + address + ": " + e);
            }
        }
        return false;
    }

    private void readLoop(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Packet packet;
            while ((packet = Packet.read(in)) != null) {
                // Stamped on the reader thread before handling, so it reflects arrival rather than
                // processing.
                lastReceived = System.currentTimeMillis();
                Packet received = packet;
                // Handling is queued to the worker so incoming packets are processed in order with
                // all other state changes.
                worker.execute(() -> handle(received));
            }
        } catch (IOException e) {
            Log.d(TAG, "connection closed: " + e);
        }
        // The socket is passed along so a reader of an older, already replaced socket cannot tear
        // down the current one.
        worker.execute(() -> connectionLost(s));
    }

    private void connectionLost(Socket s) {
        // A socket closed on purpose was cleared by closeConnection() first, so its loss is
        // ignored here.
        if (s != socket) {
            return;
        }
        closeConnection();
        if (callId != null) {
            endCall(null);
        }
        if (registered) {
            onUnregistered();
        }
        // Unexpected loss while running and unpaused retries registration after 5 seconds.
        if (running && !paused) {
            cancel(reRegisterTask);
            reRegisterTask = worker.schedule(() -> register(REGISTER_EXPIRES), 5, TimeUnit.SECONDS);
        }
    }

    private void closeConnection() {
        Socket s = socket;
        // Fields are cleared before closing so isConnected() reports false at once; the close ends
        // the reader's blocking read.
        socket = null;
        writer = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
        }
    }

    private void write(Packet packet) {
        try {
            // With no connection the packet is dropped; write errors are logged and not rethrown.
            if (writer != null) {
                writer.write(packet.toString());
                writer.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, "send " + packet.method + ": " + e);
        }
    }

    private void send(Packet packet) {
        // On the worker the packet is written at once, keeping its order relative to the running
        // task; elsewhere it is queued.
        if (Thread.currentThread() == workerThread) {
            write(packet);
        } else {
            worker.execute(() -> write(packet));
        }
    }

    private Packet withAccount(Packet packet) {
        // One-shot connections are not registered, so each request carries the account credentials
        // itself.
        return packet.put("U", service.getAccountUsername()).put("P", service.getPassword());
    }

    // Over the registered connection when there is one, else over a connection of its own
    private void ask(Packet packet) {
        worker.execute(() -> {
            if (isConnected()) {
                write(packet);
            } else {
                // The reply goes through handle() as if it came over the registered socket, so
                // RATE and PIN replies reach the same handlers.
                Packet reply = exchange(switchAddress(), withAccount(packet));
                if (reply != null) {
                    handle(reply);
                }
            }
        });
    }

    /**
     * Returns null for a missing address, port 0, a failed connect, a read timeout of 10 seconds,
     * or a stream that ends before a method line; the socket closes after one reply.
     */
    private Packet exchange(InetSocketAddress address, Packet packet) {
        if (address == null || address.getPort() == 0) {
            return null;
        }
        try (Socket s = new Socket()) {
            s.connect(address, 5000);
            s.setSoTimeout(10000);
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write(packet.toString());
            out.flush();
            return Packet.read(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "exchange " + packet.method + " with " + address + ": " + e);
            return null;
        }
    }

    /**
     * One cache file per operator code; any failure, including a missing file or an incompatible
     * class, returns null.
     */
    private StunInfo readCachedConfig() {
        try (ObjectInputStream in = new ObjectInputStream(service.openFileInput("STUN_INFO_" + service.getOperatorCode()))) {
            return (StunInfo) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    private void writeCachedConfig(StunInfo config) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                service.openFileOutput("STUN_INFO_" + service.getOperatorCode(), Context.MODE_PRIVATE))) {
            out.writeObject(config);
        } catch (IOException e) {
            Log.w(TAG, "config cache: " + e);
        }
    }

    private void cancel(ScheduledFuture<?> task) {
        if (task != null) {
            // Passing false lets a task already running finish rather than interrupting it.
            task.cancel(false);
        }
    }

    private String newId() {
        // The sign bit is cleared, so the id is a non-negative value of up to 16 hex digits with
        // leading zeros dropped.
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // ---- what the switch sends

    private void handle(Packet p) {
        switch (p.method) {
            case "REGISTER_OK": onRegistered(p); break;
            case "UNREGISTER_OK": onUnregistered(); break;
            case "REGISTER_ERR": onRegisterError(p); break;
            case "PONG": case "PUBLISH_OK": break;
            case "BALANCE": onBalance(p); break;
            case "INVITE": onIncomingCall(p); break;
            case "RINGING": onRinging(p); break;
            // Answers and hang-ups whose CI differs from the current call id are ignored.
            case "ANSWER": if (p.get("CI").equals(callId)) connected(); break;
            case "BYE": if (p.get("CI").equals(callId)) endCall(p.get("RSN")); break;
            case "INVITE_ERR": onCallFailed(p); break;
            case "DTMF": case "MUTE": case "HOLD": Log.d(TAG, "peer " + p.method + " " + p.fields); break;
            case "SMS": onSmsReceived(p); break;
            case "IM": onMessage(p); break;
            case "IM_FAIL": onMessageFailed(p); break;
            case "GROUP_CREATED": onGroupCreated(p); break;
            case "GROUP_UPDATE": onGroupUpdate(p); break;
            case "GROUP_INFO": onGroupInfo(p); break;
            case "NOTIFY": onPresence(p); break;
            case "RATE": onRate(p); break;
            // PIN_OK updates the balance and reports the credentials from the reply; PIN_ERR
            // reports the current account's credentials as invalid.
            case "PIN_OK": onBalance(p); service.onPinValidityChecked(p.get("U"), p.get("P"), true); break;
            case "PIN_ERR":
                service.onPinValidityChecked(service.getAccountUsername(), service.getPassword(), false);
                break;
            default: Log.w(TAG, "unknown packet " + p.method);
        }
    }

    private void onBalance(Packet p) {
        // Only replies carrying BAL change the balance; a missing CUR sets the currency to "".
        if (p.fields.containsKey("BAL")) {
            balance = p.get("BAL");
            currency = p.get("CUR");
            service.updateBalance(balance);
        }
    }

    // ---- calls

    public void makeCall(ByteArray number) {
        String to = number.toString().trim();
        // Set before queueing so getCallStatus() returns 2 at once, while placeCall() is still
        // waiting on the worker.
        callPending = true;
        worker.execute(() -> {
            placeCall(to);
            callPending = false;
        });
    }

    private void placeCall(String to) {
        // One call at a time; a second request while a call exists is dropped.
        if (callId != null) {
            return;
        }
        // Needs both a registration and a live connection; otherwise the failure is shown and the
        // call ended at once.
        if (!registered || !connect()) {
            service.updateDisplayStatus(to, service.getStatusText(2));
            service.onCallEnded();
            return;
        }
        InviteMessageBuilder builder = new InviteMessageBuilder();
        builder.setFromUser(service.getAccountUsername());
        builder.setToUser(to);
        builder.setPassword(service.getPassword());
        // Fresh random ids for the tag and the call, so replies can be matched by CI.
        builder.setFromTag(newId());
        String id = newId();
        builder.setCallId(id);
        if (callType == 1) {
            builder.setPayloadType(96);
        }
        ByteArray invite;
        try {
            invite = builder.build();
        } catch (InviteMessageBuilder.InvalidParameterException e) {
            Log.w(TAG, e.getMessage());
            service.onCallEnded();
            return;
        }
        // Call state is set only after the invite has been built, so a build failure leaves the
        // provider idle.
        callId = id;
        callPeer = to;
        callIncoming = false;
        callStart = System.currentTimeMillis();
        callConnected = 0;
        callState = CallState.CALLING;
        registrationLocked = true;
        service.notifyNumberChanged(to);
        // The built invite text is re-read as KEY=value lines: lines without '=' or with an empty
        // key are dropped and values trimmed.
        write(Packet.parse("INVITE", invite.toString()));
    }

    private void onIncomingCall(Packet p) {
        // A second call, or an active GSM call, is rejected as Busy without disturbing the current
        // one.
        if (callId != null || gsmCallActive) {
            write(new Packet("REJECT").put("CI", p.get("CI")).put("RSN", "Busy"));
            return;
        }
        callId = p.get("CI");
        callPeer = p.get("INVFR");
        callIncoming = true;
        callStart = System.currentTimeMillis();
        callConnected = 0;
        // A payload type of 96 or above marks the call type 1; a missing PT counts as 0.
        callType = p.getInt("PT", 0) >= 96 ? 1 : 0;
        callState = CallState.INCOMING;
        registrationLocked = true;
        // RINGING goes back to the caller before the incoming call screen is shown.
        write(new Packet("RINGING").put("CI", callId));
        service.showCallFrame("incoming", callPeer);
    }

    private void onRinging(Packet p) {
        // Only the first RINGING of an outgoing call in CALLING state changes the display.
        if (p.get("CI").equals(callId) && callState == CallState.CALLING) {
            callState = CallState.RINGING;
            service.updateDisplayStatus(callPeer, service.getStatusText(8));
        }
    }

    private void onCallFailed(Packet p) {
        if (!p.get("CI").equals(callId)) {
            return;
        }
        // The raw failure is passed to the call limit handler before the call is ended with the
        // switch's reason.
        service.handleCallLimitError(p.raw);
        endCall(p.get("RSN"));
    }

    private void connected() {
        callState = CallState._200_OK;
        callConnected = System.currentTimeMillis();
        service.updateDisplayStatus(callPeer, service.getStatusText(4));
        cancel(durationTask);
        // The first tick comes after one second, then every second, showing the time since the
        // answer.
        durationTask = worker.scheduleAtFixedRate(() -> service.broadcastDisplayDuration(
                formatDuration((System.currentTimeMillis() - callConnected) / 1000)), 1, 1, TimeUnit.SECONDS);
    }

    private void endCall(String reason) {
        if (callId == null) {
            return;
        }
        cancel(durationTask);
        // Duration counts from the answer, so an unanswered call logs 0 seconds; answered 65000 ms
        // before the end, it logs 65.
        boolean answered = callConnected > 0;
        long seconds = answered ? (System.currentTimeMillis() - callConnected) / 1000 : 0;
        CallRecord record = new CallRecord();
        record.number = callPeer;
        // Log type: 0 for outgoing, 1 for answered incoming, 2 for unanswered incoming.
        record.type = callIncoming ? (answered ? 1 : 2) : 0;
        record.date = callStart;
        record.duration = String.valueOf(seconds);
        record.minInSec = (int) seconds;
        DataHelper.getInstance(service).insertLog(record);
        // Peer and direction are captured before the fields are cleared, because the reporting
        // steps below need them.
        String peer = callPeer;
        boolean unansweredIncoming = callIncoming && !answered;
        // Clearing callId lets new outgoing and incoming calls through again.
        callId = null;
        callPeer = null;
        callConnected = 0;
        callState = CallState.READY;
        registrationLocked = false;
        audioRouter.reset();
        if (reason != null && !reason.isEmpty()) {
            service.updateDisplayStatus(peer, reason);
        }
        if (unansweredIncoming) {
            service.broadcastStopDialogue();
        }
        service.onCallEnded();
    }

    /**
     * Minutes are not wrapped into hours: 125 seconds gives 02:05 and 3725 gives 62:05.
     */
    private static String formatDuration(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public int getCallStatus() {
        CallState state = callState;
        // 1 while an incoming call rings, 0 with no call and nothing pending, 2 otherwise,
        // including outgoing, pending and connected calls.
        if (state == CallState.INCOMING) {
            return 1;
        }
        return callId == null && !callPending ? 0 : 2;
    }

    public void acceptCall() {
        worker.execute(() -> {
            // Only a ringing incoming call can be accepted; a repeat has no effect once
            // connected() has changed the state.
            if (callState == CallState.INCOMING) {
                write(new Packet("ACCEPT").put("CI", callId));
                connected();
            }
        });
    }

    public void rejectCall() {
        worker.execute(() -> {
            if (callId == null) {
                return;
            }
            // An unanswered incoming call is refused with REJECT, anything else hung up with BYE.
            write(new Packet(callState == CallState.INCOMING ? "REJECT" : "BYE").put("CI", callId));
            endCall(null);
        });
    }

    public boolean isGsmCallActive() {
        return gsmCallActive;
    }

    public void setGsmCallActive(boolean active) {
        // The flag makes onIncomingCall() refuse new calls; the HOLD control is sent only if a
        // call exists.
        gsmCallActive = active;
        sendCallControl("HOLD", "ON", active ? "1" : "0");
    }

    void sendCallControl(String method, String key, String value) {
        worker.execute(() -> {
            // Checked on the worker, so a control queued after the call ended is dropped.
            if (callId != null) {
                write(new Packet(method).put("CI", callId).put(key, value));
            }
        });
    }

    // ---- SMS

    public void sendSms(String to, String text) {
        worker.execute(() -> {
            // SMS uses a one-shot connection to the SMS server from the configuration, not the
            // registered socket.
            InetSocketAddress address = smsServerAddress;
            Packet reply = exchange(address, withAccount(new Packet("SMS")).put("TO", to).put("TXT", text).put("ID", newId()));
            boolean sent = reply != null && reply.is("SMS_ACK");
            SmsEntry entry = new SmsEntry();
            entry.number = to;
            entry.date = System.currentTimeMillis();
            // The message is stored either way, as type 2 when acknowledged and 5 when not.
            entry.type = sent ? 2 : 5;
            entry.content = text;
            DataHelper.getInstance(service).insertSms(entry);
            if (sent) {
                onBalance(reply);
            } else {
                // The toast shows the switch's reason, or the no-answer text when nothing came
                // back.
                service.showToast(reply != null ? reply.get("RSN") : service.getString(R.string.signalling_no_answer));
            }
        });
    }

    private void onSmsReceived(Packet p) {
        SmsEntry entry = new SmsEntry();
        entry.number = p.get("FROM");
        // A missing or non-numeric TS falls back to the arrival time.
        entry.date = p.getLong("TS", System.currentTimeMillis());
        entry.type = 1;
        entry.content = p.get("TXT");
        DataHelper.getInstance(service).insertSms(entry);
        service.notifyGroupEvent(entry.number, entry.content);
    }

    // ---- IM and groups

    public void sendMessage(String to, String text, boolean group) {
        // A fresh random CI identifies the message; GRP is 1 for a group and 0 for a single
        // recipient.
        send(new Packet("IM").put("TO", to).put("GRP", group ? 1 : 0).put("TXT", text).put("CI", newId()));
    }

    public void createGroup(String name, String members) {
        send(new Packet("GROUP_CREATE").put("NAME", name).put("MEM", members));
    }

    public void changeGroupName(String groupId, String name) {
        send(new Packet("GROUP_RENAME").put("GID", groupId).put("NAME", name));
    }

    public void addGroupMember(String groupId, String member) {
        send(new Packet("GROUP_ADD").put("GID", groupId).put("MEM", member));
    }

    public void removeGroupMember(String groupId, String member) {
        send(new Packet("GROUP_REMOVE").put("GID", groupId).put("MEM", member));
    }

    public void requestGroupInfo(String groupId) {
        send(new Packet("GROUP_INFO").put("GID", groupId));
    }

    private Message message(Packet p) {
        Message message = new Message();
        message.user = p.get("FROM");
        message.groupId = p.get("GID");
        message.groupName = p.get("GNAME");
        // Member lists arrive comma separated and are stored semicolon separated.
        message.groupMembers = p.get("GMEM").replace(',', ';');
        message.callID = p.get("CI");
        message.timeStamp = p.getLong("TS", System.currentTimeMillis());
        message.msgContent = new ByteArray(p.get("TXT"));
        message.fromUser = new ByteArray(p.get("FROM"));
        return message;
    }

    private void onMessage(Packet p) {
        service.onMessageReceived(message(p), p.get("CI"));
    }

    private void onMessageFailed(Packet p) {
        Message message = message(p);
        // For a failed delivery the user is the intended recipient rather than the sender.
        message.user = p.get("TO");
        service.onOfflineMessageReceived(message, p.get("TXT"));
    }

    private void onGroupCreated(Packet p) {
        String by = p.get("BY");
        service.onGroupCreated(by, by, p.get("GID"), p.get("NAME"), p.get("MEM").replace(',', ';'), 1);
        // The joined broadcast is sent only when someone else created the group.
        if (!by.equals(service.getAccountUsername())) {
            service.broadcastGroupJoined(p.get("GID"));
        }
    }

    private void onGroupUpdate(Packet p) {
        String me = service.getAccountUsername();
        String gid = p.get("GID");
        String by = p.get("BY");
        String who = p.get("WHO");
        boolean byMe = by.equals(me);
        boolean toMe = who.equals(me);
        switch (p.get("WHAT")) {
            case "name":
                // Renames give type 13 when done by this account and 14 otherwise.
                service.onGroupInfoUpdated(p.get("NAME"), by, gid, byMe ? 13 : 14, byMe ? 1 : 0);
                service.broadcastGroupNameUpdated(gid);
                // A rename leaves the membership unchanged, so the member broadcast below is
                // skipped.
                return;
            case "add":
                // Adds give 10 when this account was added, 15 when it added someone, 12
                // otherwise.
                service.onGroupInfoUpdated(who, by, gid, toMe ? 10 : byMe ? 15 : 12, toMe ? 1 : 0);
                if (toMe) {
                    service.updateGroupStatus(gid, 1, p.get("NAME"));
                    service.broadcastGroupJoined(gid);
                }
                break;
            default:
                boolean left = who.equals(by);
                // A member leaving alone gives 17 for this account and 18 for others; removals
                // give 16 when this account was removed, 19 when it removed someone, 20 otherwise.
                // If A removes B while this account is A, the type is 19.
                int type = left ? (toMe ? 17 : 18) : toMe ? 16 : byMe ? 19 : 20;
                service.onGroupInfoUpdated(who, by, gid, type, toMe ? 1 : 0);
                if (toMe) {
                    service.updateGroupStatus(gid, 0, p.get("NAME"));
                    service.broadcastGroupLeft(gid);
                }
        }
        service.broadcastGroupMembersUpdated(gid);
    }

    private void onGroupInfo(Packet p) {
        service.onGroupInfoUpdated(p.get("NAME"), p.get("BY"), p.get("GID"), 0, 0);
        service.broadcastGroupMembersUpdated(p.get("GID"));
    }

    // ---- presence

    public void publishPresence(String status, String note) {
        send(new Packet("PUBLISH").put("ST", status).put("NOTE", note).put("EXP", PRESENCE_EXPIRES));
    }

    public void unpublish() {
        // A PUBLISH with expiry 0 withdraws the published presence.
        send(new Packet("PUBLISH").put("EXP", 0));
    }

    public void subscribe(Collection<String> numbers) {
        // An empty collection sends nothing; otherwise every number goes in one comma-joined
        // field.
        if (!numbers.isEmpty()) {
            send(new Packet("SUBSCRIBE").put("U", String.join(",", numbers)));
        }
    }

    public void subscribeContacts() {
        worker.execute(() -> subscribe(contactNumbers()));
    }

    private Collection<String> contactNumbers() {
        // A LinkedHashSet drops duplicates while keeping the query order.
        LinkedHashSet<String> numbers = new LinkedHashSet<>();
        try (Cursor cursor = service.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Each number is formatted relative to the account, and results that come out
                // empty are skipped.
                String number = cursor.getString(0) == null ? ""
                        : NetworkUtil.formatRecipient(cursor.getString(0), service.getAccountUsername());
                if (!number.isEmpty()) {
                    numbers.add(number);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "contacts: " + e);
        }
        return numbers;
    }

    private void onPresence(Packet p) {
        String status = p.get("ST");
        // available maps to 0, busy to 1, away to 2, and any other status, including a missing
        // one, to 4.
        int state = status.equals("available") ? 0 : status.equals("busy") ? 1 : status.equals("away") ? 2 : 4;
        DataHelper data = DataHelper.getInstance(service);
        // The sender is added as a subscriber before its presence is stored.
        data.addSubscriber(p.get("U"));
        data.updatePresence(p.get("U"), state, p.get("NOTE"));
    }

    // ---- rates, PINs and sign-up

    public void queryRateDuration(String number) {
        ask(new Packet("RATE").put("NUM", number));
    }

    private void onRate(Packet p) {
        String rate = p.get("RATE");
        // An empty rate is shown as the undefined text.
        service.broadcastRateDuration(rate.isEmpty() ? service.getString(R.string.undefined) : rate);
    }

    public void checkPinValidity(String pin, String pass) {
        ask(new Packet("PIN_CHECK").put("PIN", pin).put("PASS", pass));
    }

    public void sendSignupRequest(int type, String pin) {
        worker.execute(() -> signup(type, pin));
    }

    private void signup(int type, String pin) {
        String user = service.getAccountUsername();
        // A saved phone preference is used, with the account username as fallback.
        String phone = prefs.getString("phone", user);
        // Type 101 verifies a received PIN; any other type requests sign-up with phone, IMEI and
        // device details.
        Packet request = type == 101
                ? new Packet("VERIFY").put("U", user).put("PIN", pin)
                : new Packet("SIGNUP").put("TYPE", type).put("PHONE", phone)
                        .put("IMEI", ThemeHelper.getImei(service)).put("DEV", service.getDeviceInfo(false));
        // Sent over a one-shot connection with the operator code but without account credentials.
        Packet reply = exchange(switchAddress(), request.put("OP", service.getOperatorCode()));
        if (reply == null) {
            service.onSignupFailed(service.getString(R.string.signalling_no_answer));
            return;
        }
        switch (reply.method) {
            case "SIGNUP_SENT":
                service.broadcastSmsAck();
                break;
            case "SIGNUP_PIN":
                service.onSignupPinReceived(reply.get("U"), reply.get("PHONE"), reply.get("PIN"));
                service.broadcastToSignup("password", reply.get("PIN"));
                break;
            case "VERIFY_OK":
                service.onSignupPinReceived(reply.get("U"), reply.get("PHONE"), reply.get("PIN"));
                service.onSignupSuccess();
                // Successful verification clears the pause and registers at once on this worker
                // thread.
                paused = false;
                register(REGISTER_EXPIRES);
                break;
            case "VERIFY_ERR":
                service.onSignupUnsuccessful();
                break;
            default:
                // Any other reply passes its raw text as the failure message.
                service.onSignupFailed(reply.raw);
        }
    }

    // One message on the wire: the method line, KEY=value lines, an empty line
    static final class Packet {
        final String method;
        /**
         * Insertion order is kept, so toString() writes fields in the order put() first added
         * them.
         */
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        /**
         * The text as read, with CRLF line ends; empty for packets built locally.
         */
        String raw = "";

        Packet(String method) {
            this.method = method;
        }

        static Packet parse(String method, String lines) {
            Packet packet = new Packet(method);
            // Splits on LF only; trimming the values removes a trailing CR, while keys stay
            // untrimmed and a later duplicate key replaces the earlier value.
            for (String line : lines.split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    packet.fields.put(line.substring(0, eq), line.substring(eq + 1).trim());
                }
            }
            return packet;
        }

        static Packet read(BufferedReader in) throws IOException {
            String line;
            // Blank lines before the method line are skipped; null only when the stream ends
            // first.
            do {
                line = in.readLine();
                if (line == null) {
                    return null;
                }
            } while (line.trim().isEmpty());
            Packet packet = new Packet(line.trim());
            StringBuilder raw = new StringBuilder(line).append("\r\n");
            // Only a completely empty line ends the packet; a line of spaces is read as part of
            // it.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                raw.append(line).append("\r\n");
                int eq = line.indexOf('=');
                // Reason: lines stay in raw but are not parsed as fields; values are unescaped
                // and, unlike parse(), not trimmed.
                if (eq > 0 && !line.startsWith("Reason:")) {
                    packet.fields.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
                }
            }
            packet.raw = raw.toString();
            return packet;
        }

        Packet put(String key, Object value) {
            // null is stored as "", and a repeated key replaces its earlier value.
            fields.put(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        String get(String key) {
            String value = fields.get(key);
            // A missing key yields "", so callers compare and parse without null checks.
            return value == null ? "" : value;
        }

        int getInt(String key, int fallback) {
            // The long is narrowed by a cast, so 4294967297 becomes 1.
            return (int) getLong(key, fallback);
        }

        long getLong(String key, long fallback) {
            try {
                // Trimmed first; an empty or non-numeric value returns the fallback.
                return Long.parseLong(get(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        boolean is(String name) {
            return method.equals(name);
        }

        @Override
        public String toString() {
            // LF line ends, one KEY=value per field, and a blank line that ends the packet.
            StringBuilder text = new StringBuilder(method).append('\n');
            for (java.util.Map.Entry<String, String> field : fields.entrySet()) {
                text.append(field.getKey()).append('=').append(escape(field.getValue())).append('\n');
            }
            return text.append('\n').toString();
        }

        static String escape(String value) {
            // Backslashes are doubled first so the backslashes added next are not doubled again; a
            // value with a line break between a and b is sent as a\nb on one line.
            return value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
        }

        static String unescape(String value) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' && i + 1 < value.length()) {
                    char next = value.charAt(++i);
                    // \n and \r become line breaks; any other escaped character is kept as is, so
                    // \\ yields one backslash, and a trailing lone backslash stays.
                    out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    }
}
