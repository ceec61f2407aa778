// Stands in for the operator's switch: config per operator code, registration, calls, SMS, IM, groups, presence, rates, PIN vouchers, sign-up
package standin.switchserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SwitchServer {

    static final class Account {
        String password, currency, op;
        BigDecimal balance;
        boolean restricted;
    }

    static final class Session {
        final Socket socket;
        final Writer out;
        String user;
        long expiresAt;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }
    }

    static final class Call {
        String id, caller, callee, kind;
        BigDecimal rate = BigDecimal.ZERO;
        long answeredAt;
        ScheduledFuture<?> timer;
    }

    static final class Group {
        String id, name, creator;
        final Set<String> members = new LinkedHashSet<>();
    }

    private final Properties data = new Properties();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> online = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, String[]> presence = new HashMap<>();
    private final Map<String, Set<String>> watchers = new HashMap<>();
    private final Map<String, List<Msg>> pending = new HashMap<>();
    private final Map<String, String> signupPins = new HashMap<>();
    private final Map<String, String> imeiPhones = new HashMap<>();
    private final Set<String> usedVouchers = new LinkedHashSet<>();
    private final List<String[]> outbox = new ArrayList<>();
    private final ServerSocket server;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "switch-timer");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom random = new SecureRandom();
    private int groupCounter;

    public SwitchServer(int port, String dataPath) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(dataPath), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("account.")) {
                String[] f = data.getProperty(key).split(",");
                Account a = new Account();
                a.password = f[0].trim();
                a.balance = new BigDecimal(f[1].trim());
                a.currency = f[2].trim();
                a.op = f.length > 3 ? f[3].trim() : "";
                a.restricted = f.length > 4 && f[4].trim().equals("restricted");
                accounts.put(key.substring(8), a);
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public SwitchServer start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Session session = new Session(server.accept());
                    Thread reader = new Thread(() -> serve(session), "switch-session");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        System.err.println("switch: accept: " + e);
                    }
                }
            }
        }, "switch-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        timer.scheduleAtFixedRate(this::expireRegistrations, 1, 1, TimeUnit.SECONDS);
        return this;
    }

    public void stop() {
        timer.shutdownNow();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Session s : new ArrayList<>(online.values())) {
                close(s);
            }
        }
    }

    // ---- what tests and the phone network see

    public synchronized boolean isRegistered(String user) {
        return online.containsKey(user);
    }

    public synchronized String balance(String user) {
        Account a = accounts.get(user);
        return a == null ? null : money(a.balance);
    }

    /** Texts the switch sent to a phone number, oldest first (SMS and sign-up PINs). */
    public synchronized List<String> sentTo(String number) {
        List<String> texts = new ArrayList<>();
        for (String[] m : outbox) {
            if (m[0].equals(digits(number))) {
                texts.add(m[2]);
            }
        }
        return texts;
    }

    /** An SMS that a phone sends to one of the operator's numbers. */
    public synchronized void receiveSms(String from, String to, String text) {
        if (text.startsWith("IMEI:")) {
            imeiPhones.put(text.substring(5).trim(), digits(from));
        }
    }

    // ---- sessions

    private void serve(Session s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8));
            Msg m;
            while ((m = Msg.read(in)) != null) {
                synchronized (this) {
                    handle(s, m);
                }
            }
        } catch (IOException e) {
            // the client went away
        }
        synchronized (this) {
            unregister(s);
        }
        close(s);
    }

    private void close(Session s) {
        try {
            s.socket.close();
        } catch (IOException ignored) {
        }
    }

    private void send(Session s, Msg m) {
        if (s == null) {
            return;
        }
        try {
            s.out.write(m.toString());
            s.out.flush();
        } catch (IOException e) {
            close(s);
        }
    }

    private void deliver(String user, Msg m) {
        Session s = online.get(user);
        if (s != null) {
            send(s, m);
        } else {
            pending.computeIfAbsent(user, k -> new ArrayList<>()).add(m);
        }
    }

    private synchronized void expireRegistrations() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(online.values())) {
            if (s.expiresAt < now) {
                unregister(s);
            }
        }
    }

    private void unregister(Session s) {
        String user = s.user;
        if (user == null || online.get(user) != s) {
            return;
        }
        online.remove(user);
        s.user = null;
        for (Call c : new ArrayList<>(calls.values())) {
            if (c.caller.equals(user) || c.callee.equals(user)) {
                endCall(c, user, "User unregistered");
            }
        }
        presence.remove(user);
        notifyWatchers(user);
    }

    private void handle(Session s, Msg m) {
        switch (m.method) {
            case "CONFIG": config(s, m); return;
            case "REGISTER": register(s, m); return;
            case "PING": send(s, new Msg("PONG")); return;
            case "SIGNUP": signup(s, m); return;
            case "VERIFY": verify(s, m); return;
            case "SMS_IN": receiveSms(m.get("FROM"), m.get("TO"), m.get("TXT")); send(s, new Msg("OK")); return;
            case "PIN_CHECK": pinCheck(s, m); return;
            default:
        }
        String user = s.user != null ? s.user : login(m);
        if (user == null) {
            send(s, new Msg(m.method + "_ERR").put("CI", m.get("CI")).put("RSN", "Not registered"));
            return;
        }
        switch (m.method) {
            case "INVITE": invite(s, user, m); break;
            case "RINGING": case "ACCEPT": case "REJECT": case "BYE": case "DTMF": case "MUTE": case "HOLD":
                callControl(user, m); break;
            case "SMS": sms(s, user, m); break;
            case "IM": im(s, user, m); break;
            case "GROUP_CREATE": case "GROUP_RENAME": case "GROUP_ADD": case "GROUP_REMOVE": case "GROUP_INFO":
                group(s, user, m); break;
            case "PUBLISH": publish(s, user, m); break;
            case "SUBSCRIBE": subscribe(s, user, m); break;
            case "RATE": rate(s, user, m); break;
            default: send(s, new Msg("ERR").put("RSN", "Unknown request " + m.method));
        }
    }

    private String login(Msg m) {
        Account a = accounts.get(m.get("U"));
        return a != null && a.password.equals(m.get("P")) ? m.get("U") : null;
    }

    // ---- config and registration

    private String op(String code, String key, String fallback) {
        return data.getProperty("op." + code + "." + key, fallback);
    }

    private void config(Session s, Msg m) {
        String prefix = "op." + m.get("OP") + ".";
        Msg reply = new Msg("CONFIG_OK");
        String self = s.socket.getLocalAddress().getHostAddress() + ":" + getPort();
        for (String key : new java.util.TreeSet<>(data.stringPropertyNames())) {
            if (key.startsWith(prefix)) {
                String name = key.substring(prefix.length());
                String value = data.getProperty(key);
                boolean address = name.equals("signalling") || name.equals("smsServer");
                reply.put(name, address ? value.replace("self", self) : value);
            }
        }
        send(s, reply.fields.isEmpty() ? new Msg("CONFIG_ERR").put("CODE", 5).put("RSN", "Invalid operator code") : reply);
    }

    private void register(Session s, Msg m) {
        String user = m.get("U");
        Account a = accounts.get(user);
        if (a == null || !a.password.equals(m.get("P")) || (!a.op.isEmpty() && !a.op.equals(m.get("OP")))) {
            send(s, new Msg("REGISTER_ERR").put("CODE", 7)
                    .reason(403, "Invalid username or password").put("RSN", "Invalid username or password"));
            return;
        }
        if (a.restricted) {
            send(s, new Msg("REGISTER_ERR").put("CODE", 29).reason(403, "Account restricted").put("RSN", "Account restricted"));
            return;
        }
        if (op(a.op, "simRequired", "false").equals("true") && m.get("DEV").split(",").length <= 6) {
            send(s, new Msg("REGISTER_ERR").put("CODE", 28).put("RSN", "SIM not present"));
            return;
        }
        long expires = Math.min(m.getLong("EXP", 0), Long.parseLong(data.getProperty("switch.maxExpires", "3600")));
        if (expires <= 0) {
            unregister(s);
            send(s, new Msg("UNREGISTER_OK"));
            return;
        }
        if (s.user != null && !s.user.equals(user)) {
            unregister(s);
        }
        Session old = online.get(user);
        if (old != null && old != s) {
            old.user = null;
        }
        s.user = user;
        s.expiresAt = System.currentTimeMillis() + expires * 1000;
        online.put(user, s);
        send(s, new Msg("REGISTER_OK").put("EXP", expires).put("BAL", money(a.balance)).put("CUR", a.currency));
        List<Msg> waiting = pending.remove(user);
        if (waiting != null) {
            for (Msg w : waiting) {
                send(s, w);
            }
        }
    }

    // ---- calls

    private void invite(Session s, String user, Msg m) {
        Account a = accounts.get(user);
        String id = m.get("CI");
        if (m.fields.containsKey("P") && !a.password.equals(m.get("P"))) {
            send(s, new Msg("INVITE_ERR").put("CI", id).reason(403, "Authentication failed").put("RSN", "Authentication failed"));
            return;
        }
        String limit = op(a.op, "callLimit", "");
        if (!limit.isEmpty() && activeCalls(a.op) >= Integer.parseInt(limit)) {
            send(s, new Msg("INVITE_ERR").put("CI", id).reason(403, "Call limit reached").put("RSN", "Call limit reached"));
            return;
        }
        Call c = new Call();
        c.id = id;
        c.caller = user;
        String to = m.get("TO");
        c.callee = online.containsKey(to) || accounts.containsKey(to) ? to : digits(to);
        if (to.equals(op(a.op, "IVR_EXTENSION", "-")) || to.equals(op(a.op, "VOICE_MAIL_EXTENSION", "-"))
                || to.equals(op(a.op, "SUPPORT_EXTENSION", "-"))) {
            c.kind = "self";
        } else if (online.containsKey(c.callee)) {
            c.kind = "client";
        } else if (accounts.containsKey(c.callee)) {
            send(s, new Msg("INVITE_ERR").put("CI", id).reason(480, "User not reachable").put("RSN", "User not reachable"));
            return;
        } else {
            c.kind = "outside";
            c.rate = rateFor(c.callee);
            if (c.rate == null) {
                send(s, new Msg("INVITE_ERR").put("CI", id).reason(404, "Destination not reachable").put("RSN", "Destination not reachable"));
                return;
            }
            if (a.balance.compareTo(c.rate) < 0) {
                send(s, new Msg("INVITE_ERR").put("CI", id).reason(402, "Insufficient balance").put("RSN", "Insufficient balance"));
                return;
            }
        }
        calls.put(id, c);
        if (c.kind.equals("client")) {
            send(online.get(c.callee), new Msg("INVITE").put("INVFR", user).put("TO", c.callee).put("CI", id).put("PT", m.get("PT")));
            return;
        }
        send(s, new Msg("RINGING").put("CI", id));
        long ring = Long.parseLong(data.getProperty("switch.ringMillis", "1000"));
        c.timer = timer.schedule(() -> answerBySwitch(c), ring, TimeUnit.MILLISECONDS);
    }

    private int activeCalls(String op) {
        int count = 0;
        for (Call c : calls.values()) {
            if (accounts.get(c.caller).op.equals(op)) {
                count++;
            }
        }
        return count;
    }

    private synchronized void answerBySwitch(Call c) {
        if (calls.get(c.id) != c) {
            return;
        }
        c.answeredAt = System.currentTimeMillis();
        send(online.get(c.caller), new Msg("ANSWER").put("CI", c.id));
        if (c.kind.equals("outside")) {
            BigDecimal minutes = accounts.get(c.caller).balance.divide(c.rate, 0, RoundingMode.FLOOR);
            c.timer = timer.schedule(() -> hangUpBySwitch(c), minutes.longValue() * 60, TimeUnit.SECONDS);
        }
    }

    private synchronized void hangUpBySwitch(Call c) {
        if (calls.get(c.id) == c) {
            endCall(c, null, "Balance exhausted");
        }
    }

    private void callControl(String user, Msg m) {
        Call c = calls.get(m.get("CI"));
        if (c == null || !(c.caller.equals(user) || c.callee.equals(user))) {
            return;
        }
        String other = c.caller.equals(user) ? c.callee : c.caller;
        switch (m.method) {
            case "RINGING":
                send(online.get(c.caller), new Msg("RINGING").put("CI", c.id));
                break;
            case "ACCEPT":
                c.answeredAt = System.currentTimeMillis();
                send(online.get(c.caller), new Msg("ANSWER").put("CI", c.id));
                break;
            case "REJECT":
                endCall(c, user, m.get("RSN").isEmpty() ? "Call rejected" : m.get("RSN"));
                break;
            case "BYE":
                endCall(c, user, "Call ended");
                break;
            default:
                if (c.kind.equals("client")) {
                    send(online.get(other), m);
                }
        }
    }

    private void endCall(Call c, String endedBy, String reason) {
        calls.remove(c.id);
        if (c.timer != null) {
            c.timer.cancel(false);
        }
        for (String party : new String[]{c.caller, c.callee}) {
            if (!party.equals(endedBy)) {
                send(online.get(party), new Msg("BYE").put("CI", c.id).put("RSN", reason));
            }
        }
        if (c.kind.equals("outside") && c.answeredAt > 0) {
            long seconds = (System.currentTimeMillis() - c.answeredAt + 999) / 1000;
            Account a = accounts.get(c.caller);
            a.balance = a.balance.subtract(c.rate.multiply(BigDecimal.valueOf(Math.max(1, (seconds + 59) / 60))));
            send(online.get(c.caller), new Msg("BALANCE").put("BAL", money(a.balance)).put("CUR", a.currency));
        }
    }

    // ---- SMS and IM

    private void sms(Session s, String user, Msg m) {
        Account a = accounts.get(user);
        BigDecimal price = new BigDecimal(op(a.op, "smsRate", "0"));
        if (a.balance.compareTo(price) < 0) {
            send(s, new Msg("SMS_ERR").put("ID", m.get("ID")).put("RSN", "Insufficient balance"));
            return;
        }
        a.balance = a.balance.subtract(price);
        String to = digits(m.get("TO"));
        outbox.add(new String[]{to, user, m.get("TXT")});
        if (online.containsKey(to)) {
            send(online.get(to), new Msg("SMS").put("FROM", user).put("TXT", m.get("TXT")).put("TS", System.currentTimeMillis()));
        }
        send(s, new Msg("SMS_ACK").put("ID", m.get("ID")).put("STATUS", 200).put("BAL", money(a.balance)).put("CUR", a.currency));
    }

    private void im(Session s, String user, Msg m) {
        String to = m.get("TO");
        Msg out = new Msg("IM").put("FROM", user).put("TO", to).put("TXT", m.get("TXT")).put("CI", m.get("CI"))
                .put("TS", System.currentTimeMillis());
        if (m.get("GRP").equals("1")) {
            Group g = groups.get(to);
            if (g != null && g.members.contains(user)) {
                out.put("GID", g.id).put("GNAME", g.name).put("GMEM", String.join(",", g.members));
                for (String member : g.members) {
                    if (!member.equals(user)) {
                        deliver(member, out);
                    }
                }
                return;
            }
        } else if (online.containsKey(to)) {
            send(online.get(to), out);
            return;
        }
        send(s, new Msg("IM_FAIL").put("CI", m.get("CI")).put("TO", to).put("TXT", m.get("TXT")).put("GID", m.get("GRP").equals("1") ? to : ""));
    }

    private void group(Session s, String user, Msg m) {
        if (m.method.equals("GROUP_CREATE")) {
            Group g = new Group();
            g.id = "g" + (++groupCounter);
            g.name = m.get("NAME");
            g.creator = user;
            g.members.add(user);
            for (String member : m.get("MEM").split(",")) {
                if (!member.trim().isEmpty()) {
                    g.members.add(member.trim());
                }
            }
            groups.put(g.id, g);
            Msg created = new Msg("GROUP_CREATED").put("GID", g.id).put("NAME", g.name).put("MEM", String.join(",", g.members)).put("BY", user);
            for (String member : g.members) {
                deliver(member, created);
            }
            return;
        }
        Group g = groups.get(m.get("GID"));
        if (g == null || !g.members.contains(user)) {
            send(s, new Msg("GROUP_ERR").put("GID", m.get("GID")).put("RSN", "No such group"));
            return;
        }
        Msg update = new Msg("GROUP_UPDATE").put("GID", g.id).put("BY", user);
        switch (m.method) {
            case "GROUP_INFO":
                send(s, new Msg("GROUP_INFO").put("GID", g.id).put("NAME", g.name).put("MEM", String.join(",", g.members)).put("BY", g.creator));
                return;
            case "GROUP_RENAME":
                g.name = m.get("NAME");
                update.put("WHAT", "name");
                break;
            case "GROUP_ADD":
                g.members.add(m.get("MEM"));
                update.put("WHAT", "add").put("WHO", m.get("MEM"));
                break;
            default:
                update.put("WHAT", "remove").put("WHO", m.get("MEM"));
        }
        update.put("NAME", g.name).put("MEM", String.join(",", g.members));
        for (String member : g.members) {
            deliver(member, update);
        }
        if (m.method.equals("GROUP_REMOVE")) {
            g.members.remove(m.get("MEM"));
        }
    }

    // ---- presence

    private void publish(Session s, String user, Msg m) {
        long expires = m.getLong("EXP", 0);
        if (expires > 0) {
            presence.put(user, new String[]{m.get("ST"), m.get("NOTE")});
        } else {
            presence.remove(user);
        }
        send(s, new Msg("PUBLISH_OK").put("EXP", expires));
        notifyWatchers(user);
    }

    private void subscribe(Session s, String user, Msg m) {
        for (String number : m.get("U").split(",")) {
            String target = accounts.containsKey(number) ? number : digits(number);
            if (accounts.containsKey(target) && !target.equals(user)) {
                watchers.computeIfAbsent(target, k -> new LinkedHashSet<>()).add(user);
                send(s, notifyMsg(target));
            }
        }
    }

    private Msg notifyMsg(String user) {
        String[] p = online.containsKey(user) ? presence.get(user) : null;
        return new Msg("NOTIFY").put("U", user).put("ST", p == null ? "offline" : p[0]).put("NOTE", p == null ? "" : p[1]);
    }

    private void notifyWatchers(String user) {
        Set<String> list = watchers.get(user);
        if (list != null) {
            for (String watcher : list) {
                send(online.get(watcher), notifyMsg(user));
            }
        }
    }

    // ---- rates, vouchers and sign-up

    private BigDecimal rateFor(String number) {
        String n = digits(number);
        for (int len = n.length(); len > 0; len--) {
            String rate = data.getProperty("rate." + n.substring(0, len));
            if (rate != null) {
                return new BigDecimal(rate.trim());
            }
        }
        return null;
    }

    private void rate(Session s, String user, Msg m) {
        BigDecimal rate = rateFor(m.get("NUM"));
        send(s, new Msg("RATE").put("NUM", m.get("NUM")).put("RATE", rate == null ? "" : rate.toPlainString())
                .put("CUR", accounts.get(user).currency));
    }

    private void pinCheck(Session s, Msg m) {
        String pin = m.get("PIN");
        String[] voucher = data.getProperty("voucher." + pin, "").split(",");
        if (voucher.length < 2 || usedVouchers.contains(pin) || !voucher[0].trim().equals(m.get("PASS"))) {
            send(s, new Msg("PIN_ERR").put("RSN", "Invalid PIN"));
            return;
        }
        usedVouchers.add(pin);
        BigDecimal amount = new BigDecimal(voucher[1].trim());
        String user = s.user != null ? s.user : login(m);
        Account a;
        if (user != null) {
            a = accounts.get(user);
            a.balance = a.balance.add(amount);
        } else {
            user = pin;
            a = new Account();
            a.password = m.get("PASS");
            a.balance = amount;
            a.currency = voucher.length > 2 ? voucher[2].trim() : "USD";
            a.op = "";
            accounts.put(user, a);
        }
        send(s, new Msg("PIN_OK").put("U", user).put("P", a.password).put("BAL", money(a.balance)).put("CUR", a.currency));
    }

    private void signup(Session s, Msg m) {
        String op = m.get("OP");
        if (!op(op, "AUTO_PROVISION", "false").equals("true")) {
            send(s, new Msg("SIGNUP_ERR").put("RSN", "Sign-up not available"));
            return;
        }
        String phone = digits(m.get("PHONE"));
        boolean bySms = phone.isEmpty();
        if (bySms) {
            phone = imeiPhones.getOrDefault(m.get("IMEI"), "");
            if (phone.isEmpty()) {
                send(s, new Msg("SIGNUP_ERR").put("RSN", "No SMS received from this device"));
                return;
            }
        }
        if (phone.length() < 8 || phone.length() > 15) {
            send(s, new Msg("SIGNUP_ERR").put("RSN", "Invalid phone number"));
            return;
        }
        String pin = String.format("%04d", random.nextInt(10000));
        signupPins.put(phone, pin + "," + op);
        if (bySms) {
            send(s, new Msg("SIGNUP_PIN").put("U", phone).put("PHONE", phone).put("PIN", pin));
            return;
        }
        String how = m.get("TYPE").equals("102") ? "Voice call: your PIN is " : "Your PIN: ";
        outbox.add(new String[]{phone, op(op, "operatorName", "switch"), how + pin});
        send(s, new Msg("SIGNUP_SENT").put("U", phone).put("PHONE", phone));
    }

    private void verify(Session s, Msg m) {
        String user = digits(m.get("U"));
        String[] expected = signupPins.getOrDefault(user, "").split(",");
        if (expected.length < 2 || !expected[0].equals(m.get("PIN"))) {
            send(s, new Msg("VERIFY_ERR").put("RSN", "Wrong PIN"));
            return;
        }
        signupPins.remove(user);
        Account a = accounts.get(user);
        if (a == null) {
            a = new Account();
            a.balance = new BigDecimal(op(expected[1], "signupBalance", "0"));
            a.currency = op(expected[1], "currency", "USD");
            accounts.put(user, a);
        }
        a.password = expected[0];
        a.op = expected[1];
        send(s, new Msg("VERIFY_OK").put("U", user).put("PHONE", user).put("PIN", expected[0]));
    }

    static String digits(String number) {
        String d = number.replaceAll("\\D", "");
        return d.startsWith("00") ? d.substring(2) : d;
    }

    static String money(BigDecimal value) {
        BigDecimal v = value.stripTrailingZeros();
        return (v.scale() < 2 ? v.setScale(2) : v).toPlainString();
    }

    // One message on the wire: the method line, KEY=value lines, an empty line
    static final class Msg {
        final String method;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<String> extra = new ArrayList<>();

        Msg(String method) {
            this.method = method;
        }

        static Msg read(BufferedReader in) throws IOException {
            String line;
            do {
                line = in.readLine();
                if (line == null) {
                    return null;
                }
            } while (line.trim().isEmpty());
            Msg m = new Msg(line.trim());
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    m.fields.put(line.substring(0, eq), unescape(line.substring(eq + 1)));
                }
            }
            return m;
        }

        Msg put(String key, Object value) {
            fields.put(key, value == null ? "" : String.valueOf(value));
            return this;
        }

        Msg reason(int cause, String text) {
            extra.add("Reason: SIP;cause=" + cause + ";text=\"" + text + "\"\r");
            return this;
        }

        String get(String key) {
            String value = fields.get(key);
            return value == null ? "" : value;
        }

        long getLong(String key, long fallback) {
            try {
                return Long.parseLong(get(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(method).append('\n');
            for (String line : extra) {
                text.append(line).append('\n');
            }
            for (Map.Entry<String, String> f : fields.entrySet()) {
                text.append(f.getKey()).append('=')
                        .append(f.getValue().replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")).append('\n');
            }
            return text.append('\n').toString();
        }

        static String unescape(String value) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\\' && i + 1 < value.length()) {
                    char next = value.charAt(++i);
                    out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }
    }
}
