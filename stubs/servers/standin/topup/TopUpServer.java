// Stands in for the mobile top-up server that the app's topup.TopUpConfig and topup.TopUpSocketClient talk to over TCP.
package standin.topup;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.LineServer;

/**
 * One UTF-8 line a message, fields split by '|', each value URL-encoded; lists inside a field are split by ';' and ','.
 * <pre>
 * LOGIN|user|password                                   -> LOGIN|0|  or  LOGIN|-1|message (then the connection closes)
 * INIT|user                                             -> COUNTRIES|session key|top-up key|id,name;...
 * OPERATORS|session ref|country id|user                 -> OPERATORS|id,name;...|id,name,id,name;... (services per operator)
 * AMOUNT|amount|operator id|service id|user|session ref -> AMOUNT|code|message|currency|amount|account currency|cost
 * TOPUP|operator id|mobile|currency|password|top-up ref -> TOPUP|id|status|message
 * STATUS|password|id,id...                              -> STATUS|id,status;...
 * anything else, out of turn or with a wrong reference  -> ERROR|message
 * </pre>
 * session ref = session key + user + ";", top-up ref = top-up key + password + ";" (both keys come with COUNTRIES).
 * TOPUP tops up the amount of the last accepted AMOUNT on the connection. Status 1 done, 0 failed, 2 pending: a pending
 * top-up is done when its service's seconds have passed. AMOUNT codes: 0 ok, -1 not a valid amount, -2 too low,
 * -3 too high, -4 balance too low, -5 no such service.
 */
public final class TopUpServer extends LineServer<TopUpServer.Session> {
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Country> countries = new LinkedHashMap<>();
    private final Map<Integer, Operator> operators = new HashMap<>();
    private final Map<Integer, Service> services = new HashMap<>();
    private final Map<Integer, TopUp> topUps = new HashMap<>();
    private int nextId = 5001;
    private int nextKey = 1;

    private static final class Account {
        String user, password, currency;
        BigDecimal balance;
    }

    private static final class Country {
        int id;
        String name, currency;
        final List<Operator> operators = new ArrayList<>();
    }

    private static final class Operator {
        int id;
        String name;
        Country country;
        final List<Service> services = new ArrayList<>();
    }

    private static final class Service {
        int id;
        String name;
        Operator operator;
        BigDecimal lowest, highest, price, fee;
        long millis;
    }

    private static final class TopUp {
        int id, status;
        String user, message;
    }

    public TopUpServer(Path dataFile) throws IOException {
        super("topup");
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "account": {
                    Account a = new Account();
                    a.user = f[1];
                    a.password = f[2];
                    a.currency = f[3];
                    a.balance = new BigDecimal(f[4]);
                    accounts.put(a.user, a);
                    break;
                }
                case "country": {
                    Country c = new Country();
                    c.id = Integer.parseInt(f[1]);
                    c.name = f[2];
                    c.currency = f[3];
                    countries.put(c.id, c);
                    break;
                }
                case "operator": {
                    Operator o = new Operator();
                    o.id = Integer.parseInt(f[1]);
                    o.country = countries.get(Integer.parseInt(f[2]));
                    o.name = f[3];
                    o.country.operators.add(o);
                    operators.put(o.id, o);
                    break;
                }
                case "service": {
                    Service sv = new Service();
                    sv.id = Integer.parseInt(f[1]);
                    sv.operator = operators.get(Integer.parseInt(f[2]));
                    sv.name = f[3];
                    sv.lowest = new BigDecimal(f[4]);
                    sv.highest = new BigDecimal(f[5]);
                    sv.price = new BigDecimal(f[6]);
                    sv.fee = new BigDecimal(f[7]);
                    sv.millis = Long.parseLong(f[8]) * 1000;
                    sv.operator.services.add(sv);
                    services.put(sv.id, sv);
                    break;
                }
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }

    /** The balance of an account now, in its currency. */
    public synchronized BigDecimal balance(String user) {
        return accounts.get(user).balance;
    }

    static final class Session extends LineServer.Session {
        Account account;
        String sessionKey, topUpKey;
        Service quoted;
        BigDecimal quotedAmount, quotedCost;

        Session(Socket socket) throws IOException {
            super(socket);
        }

        String sessionRef() {
            return sessionKey + account.user + ";";
        }
    }

    @Override
    protected Session open(Socket socket) throws IOException {
        return new Session(socket);
    }

    @Override
    protected void handle(Session s, String[] f) {
        if (f[0].equals("LOGIN")) {
            Account a = accounts.get(arg(f, 1));
            if (a == null || !a.password.equals(arg(f, 2))) {
                s.send("LOGIN|-1|" + enc("Wrong user name or password"));
                s.close();
            } else {
                s.account = a;
                s.send("LOGIN|0|");
            }
            return;
        }
        if (s.account == null) {
            s.send("ERROR|" + enc("Log in first"));
            return;
        }
        switch (f[0]) {
            case "INIT":
                if (!s.account.user.equals(arg(f, 1))) {
                    s.send("ERROR|" + enc("Wrong user name"));
                    return;
                }
                synchronized (this) {
                    s.sessionKey = "S" + nextKey + ":";
                    s.topUpKey = "K" + (nextKey * 7919 % 10007) + ":";
                    nextKey++;
                }
                s.send("COUNTRIES|" + enc(s.sessionKey) + "|" + enc(s.topUpKey) + "|" + countryList());
                break;
            case "OPERATORS":
                if (s.sessionKey == null || !s.sessionRef().equals(arg(f, 1)) || !s.account.user.equals(arg(f, 3))) {
                    s.send("ERROR|" + enc("Your session has ended. Please start again."));
                } else {
                    s.send(operatorList(arg(f, 2)));
                }
                break;
            case "AMOUNT":
                if (s.sessionKey == null || !s.sessionRef().equals(arg(f, 5)) || !s.account.user.equals(arg(f, 4))) {
                    s.send("ERROR|" + enc("Your session has ended. Please start again."));
                } else {
                    s.send(amount(s, arg(f, 1), arg(f, 2), arg(f, 3)));
                }
                break;
            case "TOPUP":
                s.send(topUp(s, arg(f, 1), arg(f, 2), arg(f, 3), arg(f, 4), arg(f, 5)));
                break;
            case "STATUS":
                if (!s.account.password.equals(arg(f, 1))) {
                    s.send("ERROR|" + enc("Wrong password"));
                } else {
                    s.send(status(s.account, arg(f, 2)));
                }
                break;
            default:
                s.send("ERROR|" + enc("Unknown request " + f[0]));
        }
    }

    private String countryList() {
        StringBuilder sb = new StringBuilder();
        for (Country c : countries.values()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(c.id).append(',').append(enc(c.name));
        }
        return sb.toString();
    }

    private String operatorList(String countryId) {
        Country c = countries.get(number(countryId));
        if (c == null) return "ERROR|" + enc("No such country");
        StringBuilder names = new StringBuilder(), offers = new StringBuilder();
        for (Operator o : c.operators) {
            if (names.length() > 0) {
                names.append(';');
                offers.append(';');
            }
            names.append(o.id).append(',').append(enc(o.name));
            for (int i = 0; i < o.services.size(); i++) {
                if (i > 0) offers.append(',');
                offers.append(o.services.get(i).id).append(',').append(enc(o.services.get(i).name));
            }
        }
        return "OPERATORS|" + names + "|" + offers;
    }

    private synchronized String amount(Session s, String text, String operatorId, String serviceId) {
        s.quoted = null;
        Service sv = services.get(number(serviceId));
        if (sv == null || sv.operator.id != number(operatorId)) return refused(-5, "No such service");
        String currency = sv.operator.country.currency;
        BigDecimal amount;
        try {
            amount = new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return refused(-1, "\"" + text + "\" is not a valid amount");
        }
        if (amount.signum() <= 0) return refused(-1, "\"" + text + "\" is not a valid amount");
        if (amount.compareTo(sv.lowest) < 0) return refused(-2, "The lowest amount for " + sv.name + " is " + sv.lowest + " " + currency);
        if (amount.compareTo(sv.highest) > 0) return refused(-3, "The highest amount for " + sv.name + " is " + sv.highest + " " + currency);
        BigDecimal cost = amount.multiply(sv.price).add(sv.fee).setScale(2, RoundingMode.HALF_UP);
        Account a = s.account;
        if (a.balance.compareTo(cost) < 0) {
            return refused(-4, "Your balance of " + a.balance + " " + a.currency + " is too low for this top-up (" + cost + " " + a.currency + ")");
        }
        s.quoted = sv;
        s.quotedAmount = amount;
        s.quotedCost = cost;
        return "AMOUNT|0||" + enc(currency) + "|" + amount + "|" + enc(a.currency) + "|" + cost;
    }

    private static String refused(int code, String message) {
        return "AMOUNT|" + code + "|" + enc(message) + "||||";
    }

    private String topUp(Session s, String operatorId, String mobile, String currency, String password, String ref) {
        Service sv = s.quoted;
        if (sv == null || s.topUpKey == null) return "TOPUP||0|" + enc("Ask for the amount first");
        if (!s.account.password.equals(password) || !ref.equals(s.topUpKey + password + ";")) {
            return "TOPUP||0|" + enc("Wrong password");
        }
        if (sv.operator.id != number(operatorId) || !sv.operator.country.currency.equals(currency)) {
            return "TOPUP||0|" + enc("The top-up does not match the amount asked for");
        }
        if (!mobile.matches("[0-9]{6,15}")) return "TOPUP||0|" + enc("\"" + mobile + "\" is not a valid mobile number");
        s.quoted = null;
        String what = s.quotedAmount + " " + currency + " " + sv.name + " on " + sv.operator.name + " to " + mobile;
        synchronized (this) {
            Account a = s.account;
            TopUp t = new TopUp();
            t.id = nextId++;
            t.user = a.user;
            if (a.balance.compareTo(s.quotedCost) < 0) {
                t.status = 0;
                t.message = "Top-up " + t.id + " failed: your balance is too low.";
            } else {
                a.balance = a.balance.subtract(s.quotedCost);
                String done = "Top-up " + t.id + " done: " + what + ". Cost " + s.quotedCost + " " + a.currency
                        + ", balance " + a.balance + " " + a.currency + ".";
                if (sv.millis == 0) {
                    t.status = 1;
                    t.message = done;
                } else {
                    t.status = 2;
                    t.message = "Top-up " + t.id + " is pending: " + what + ".";
                    timer.schedule(() -> end(t, done), sv.millis, TimeUnit.MILLISECONDS);
                }
            }
            topUps.put(t.id, t);
            return "TOPUP|" + t.id + "|" + t.status + "|" + enc(t.message);
        }
    }

    private synchronized void end(TopUp t, String message) {
        t.status = 1;
        t.message = message;
    }

    private synchronized String status(Account a, String ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            TopUp t = topUps.get(number(id.trim()));
            if (sb.length() > 0) sb.append(';');
            sb.append(number(id.trim())).append(',').append(t == null || !t.user.equals(a.user) ? 0 : t.status);
        }
        return "STATUS|" + sb;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

}
