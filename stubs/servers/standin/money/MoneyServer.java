// Stands in for the money-transfer server that the app's mobilemoney.ConnectionManager talks to over TCP.
package standin.money;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.LineServer;

/**
 * One UTF-8 line a message, fields split by '|', each value URL-encoded; lists inside a field are split by ';' and ','.
 * <pre>
 * LOGIN|user|password                                  -> LOGIN|code|message|id,name;id,name...
 * ACCOUNT|user                                         -> ACCOUNT|code|currency|balance
 * LIST|user|password                                   -> COUNTRIES|id,name;...
 * SERVICES|user|password|countryId                     -> SERVICES|code|currency|service;service|type,type;type
 * QUOTE|user|password|countryId|service|type|amount|notify          -> QUOTE|code|message|totalCost|smsCost|confirmation
 * TRANSFER|user|password|countryId|service|type|account|amount|notify -> TRANSFER|id|status|message|currency
 * STATUS|flag|id,id...                                 -> TRANSFER|... for each id, then STATUS|count
 * </pre>
 * Status 1 done, 0 failed, 2 processing. A processing transfer is reported again, when it ends, to the connection that
 * sent it and to those that asked for its status with flag 1.
 */
public final class MoneyServer extends LineServer<MoneyServer.Session> {
    private final MoneyData data;
    private final Map<Integer, Transfer> transfers = new HashMap<>();
    private int nextId = 1001;

    private static final class Transfer {
        final int id;
        final String user, currency;
        int status;
        String message;
        final List<Session> watchers = new ArrayList<>();

        Transfer(int id, String user, String currency) {
            this.id = id;
            this.user = user;
            this.currency = currency;
        }

        String line() {
            return "TRANSFER|" + id + "|" + status + "|" + enc(message) + "|" + enc(currency);
        }
    }

    public MoneyServer(Path dataFile) throws IOException {
        super("money");
        data = MoneyData.load(dataFile);
    }

    static final class Session extends LineServer.Session {
        MoneyData.Account account;

        Session(Socket socket) throws IOException {
            super(socket);
        }
    }

    @Override
    protected Session open(Socket socket) throws IOException {
        return new Session(socket);
    }

    @Override
    protected void handle(Session s, String[] f) {
        switch (f[0]) {
            case "LOGIN": {
                MoneyData.Account a = data.account(arg(f, 1), arg(f, 2));
                s.account = a;
                s.send(a == null ? "LOGIN|-1|" + enc("Wrong user name or password") + "|" : "LOGIN|0||" + countries());
                break;
            }
            case "ACCOUNT": {
                MoneyData.Account a = s.account;
                if (a == null || !a.user.equals(arg(f, 1))) {
                    s.send("ACCOUNT|-1||");
                } else {
                    synchronized (this) {
                        s.send("ACCOUNT|0|" + enc(a.currency) + "|" + MoneyData.money(a.balance));
                    }
                }
                break;
            }
            case "LIST":
                if (data.account(arg(f, 1), arg(f, 2)) == null) {
                    s.send("LOGIN|-1|" + enc("Wrong user name or password") + "|");
                } else {
                    s.send("COUNTRIES|" + countries());
                }
                break;
            case "SERVICES":
                s.send(services(arg(f, 1), arg(f, 2), arg(f, 3)));
                break;
            case "QUOTE":
                s.send(quote(arg(f, 1), arg(f, 2), arg(f, 3), arg(f, 4), arg(f, 5), arg(f, 6), arg(f, 7)));
                break;
            case "TRANSFER":
                transfer(s, f);
                break;
            case "STATUS":
                status(s, arg(f, 1), arg(f, 2));
                break;
            default:
                s.send("ERROR|" + enc("unknown request " + f[0]));
        }
    }

    private String countries() {
        StringBuilder sb = new StringBuilder();
        for (MoneyData.Country c : data.countries.values()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(c.id).append(',').append(enc(c.name));
        }
        return sb.toString();
    }

    private String services(String user, String password, String countryId) {
        MoneyData.Country c = null;
        try {
            c = data.countries.get(Integer.parseInt(countryId));
        } catch (NumberFormatException ignored) {
        }
        if (data.account(user, password) == null || c == null || c.services.isEmpty()) return "SERVICES|-1|||";
        StringBuilder names = new StringBuilder(), types = new StringBuilder();
        for (MoneyData.Service sv : c.services) {
            if (names.length() > 0) {
                names.append(';');
                types.append(';');
            }
            names.append(enc(sv.name));
            for (int i = 0; i < sv.accountTypes.size(); i++) {
                if (i > 0) types.append(',');
                types.append(enc(sv.accountTypes.get(i)));
            }
        }
        return "SERVICES|0|" + enc(c.currency) + "|" + names + "|" + types;
    }

    private synchronized String quote(String user, String password, String countryId, String service, String type,
                                      String amount, String notify) {
        MoneyData.Account a = data.account(user, password);
        if (a == null) return "QUOTE|-1|" + enc("Wrong user name or password") + "|||";
        MoneyData.Quote q = data.quote(a, countryId, service, type, amount, notify);
        if (q.code != MoneyData.OK) return "QUOTE|" + q.code + "||||";
        String text = MoneyData.money(q.amount) + " " + q.country.currency + " by " + service + " (" + type + ") to "
                + q.country.name + ": rate " + q.service.rate.toPlainString() + " " + a.currency + " per " + q.country.currency
                + ", fee " + MoneyData.money(q.service.fee) + " " + a.currency + ".";
        return "QUOTE|0||" + enc(MoneyData.money(q.cost) + " " + a.currency) + "|"
                + enc(MoneyData.money(q.smsCost) + " " + a.currency) + "|" + enc(text);
    }

    private void transfer(Session s, String[] f) {
        MoneyData.Account a = data.account(arg(f, 1), arg(f, 2));
        if (a == null) {
            s.send("TRANSFER||0|" + enc("Wrong user name or password") + "|");
            return;
        }
        Transfer t;
        synchronized (this) {
            MoneyData.Quote q = data.quote(a, arg(f, 3), arg(f, 4), arg(f, 5), arg(f, 7), arg(f, 8));
            t = new Transfer(nextId++, a.user, q.country == null ? "" : q.country.currency);
            if (q.code != MoneyData.OK) {
                t.status = 0;
                t.message = "Transfer " + t.id + " refused: " + reason(q.code) + ".";
            } else {
                String what = MoneyData.money(q.amount) + " " + t.currency + " to account " + arg(f, 6);
                a.balance = a.balance.subtract(q.cost);
                q.country.agentBalance = q.country.agentBalance.subtract(q.amount);
                t.message = "Transfer " + t.id + " done: " + what + " by " + q.service.name + ".";
                if (q.service.endMillis == 0) {
                    t.status = 1;
                } else {
                    t.status = 2;
                    String done = t.message;
                    t.message = "Transfer " + t.id + " is being processed: " + what + ".";
                    t.watchers.add(s);
                    final Transfer pending = t;
                    timer.schedule(() -> end(pending, done), q.service.endMillis, TimeUnit.MILLISECONDS);
                }
            }
            transfers.put(t.id, t);
        }
        s.send(t.line());
    }

    private void end(Transfer t, String message) {
        String line;
        List<Session> watchers;
        synchronized (this) {
            t.status = 1;
            t.message = message;
            line = t.line();
            watchers = new ArrayList<>(t.watchers);
            t.watchers.clear();
        }
        for (Session w : watchers) {
            if (sessions.contains(w)) w.send(line);
        }
    }

    private void status(Session s, String flag, String ids) {
        if (s.account == null) {
            s.send("LOGIN|-1|" + enc("Log in first") + "|");
            return;
        }
        int count = 0;
        for (String id : ids.split(",")) {
            if (id.isEmpty()) continue;
            String line;
            synchronized (this) {
                Transfer t = null;
                try {
                    t = transfers.get(Integer.parseInt(id.trim()));
                } catch (NumberFormatException ignored) {
                }
                if (t == null || !t.user.equals(s.account.user)) {
                    line = "TRANSFER|" + enc(id.trim()) + "|0|" + enc("Transfer " + id.trim() + " not found") + "|";
                } else {
                    if (t.status == 2 && "1".equals(flag) && !t.watchers.contains(s)) t.watchers.add(s);
                    line = t.line();
                }
            }
            s.send(line);
            count++;
        }
        s.send("STATUS|" + count);
    }

    private static String reason(int code) {
        switch (code) {
            case MoneyData.INVALID_AMOUNT: return "the amount is not valid";
            case MoneyData.TOO_LOW: return "the amount is too low";
            case MoneyData.TOO_HIGH: return "the amount is too high";
            case MoneyData.LOW_BALANCE: return "your balance is too low";
            case MoneyData.AGENT_LOW_BALANCE: return "the agent's balance is too low";
            case MoneyData.NO_RATE: return "no rate for this service";
            default: return "unknown service";
        }
    }

}
