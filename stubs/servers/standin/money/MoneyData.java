// Stands in for the money-transfer operator's books: accounts, countries, services, rates, fees and agent balances (stubs/data/money.txt).
package standin.money;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MoneyData {
    // quote codes the app knows
    static final int OK = 0, UNKNOWN = -1, LOW_BALANCE = -2, AGENT_LOW_BALANCE = -4, NO_RATE = -5,
            TOO_LOW = -8, TOO_HIGH = -9, INVALID_AMOUNT = -10;

    static final class Account {
        final String user, password, currency;
        BigDecimal balance;

        Account(String user, String password, String currency, BigDecimal balance) {
            this.user = user;
            this.password = password;
            this.currency = currency;
            this.balance = balance;
        }
    }

    static final class Country {
        final int id;
        final String name, currency;
        BigDecimal agentBalance;
        final List<Service> services = new ArrayList<>();

        Country(int id, String name, String currency, BigDecimal agentBalance) {
            this.id = id;
            this.name = name;
            this.currency = currency;
            this.agentBalance = agentBalance;
        }

        Service service(String name) {
            for (Service s : services) {
                if (s.name.equals(name)) return s;
            }
            return null;
        }
    }

    static final class Service {
        final String name;
        final List<String> accountTypes;
        final BigDecimal min, max;
        final long endMillis;
        BigDecimal rate, fee;

        Service(String name, List<String> accountTypes, BigDecimal min, BigDecimal max, long endMillis) {
            this.name = name;
            this.accountTypes = accountTypes;
            this.min = min;
            this.max = max;
            this.endMillis = endMillis;
        }
    }

    /** The outcome of pricing one transfer. */
    static final class Quote {
        int code = OK;
        Country country;
        Service service;
        BigDecimal amount, cost, smsCost = BigDecimal.ZERO;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Country> countries = new LinkedHashMap<>();
    BigDecimal smsFee = BigDecimal.ZERO;

    static MoneyData load(Path file) throws IOException {
        MoneyData d = new MoneyData();
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                    case "account":
                        d.accounts.put(f[1], new Account(f[1], f[2], f[3], new BigDecimal(f[4])));
                        break;
                    case "sms":
                        d.smsFee = new BigDecimal(f[1]);
                        break;
                    case "country":
                        int id = Integer.parseInt(f[1]);
                        d.countries.put(id, new Country(id, f[2], f[3], new BigDecimal(f[4])));
                        break;
                    case "service":
                        d.countries.get(Integer.parseInt(f[1])).services.add(new Service(f[2], Arrays.asList(f[3].split(",")),
                                new BigDecimal(f[4]), new BigDecimal(f[5]), new BigDecimal(f[6]).movePointRight(3).longValue()));
                        break;
                    case "rate":
                        Service s = d.countries.get(Integer.parseInt(f[1])).service(f[2]);
                        s.rate = new BigDecimal(f[3]);
                        s.fee = new BigDecimal(f[4]);
                        break;
                    default:
                        throw new IOException("unknown record");
                }
            } catch (RuntimeException | IOException e) {
                throw new IOException(file + ": bad line: " + raw, e);
            }
        }
        return d;
    }

    Account account(String user, String password) {
        Account a = accounts.get(user);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** Prices a transfer for the account; checks run in the order the code says. */
    Quote quote(Account account, String countryId, String serviceName, String accountType, String amountText, String notify) {
        Quote q = new Quote();
        try {
            q.amount = new BigDecimal(amountText.trim());
        } catch (NumberFormatException e) {
            q.code = INVALID_AMOUNT;
            return q;
        }
        if (q.amount.signum() <= 0) {
            q.code = INVALID_AMOUNT;
            return q;
        }
        try {
            q.country = countries.get(Integer.parseInt(countryId));
        } catch (NumberFormatException e) {
            q.country = null;
        }
        q.service = q.country == null ? null : q.country.service(serviceName);
        if (q.service == null || !q.service.accountTypes.contains(accountType)) {
            q.code = UNKNOWN;
        } else if (q.service.rate == null) {
            q.code = NO_RATE;
        } else if (q.amount.compareTo(q.service.min) < 0) {
            q.code = TOO_LOW;
        } else if (q.amount.compareTo(q.service.max) > 0) {
            q.code = TOO_HIGH;
        } else if (q.amount.compareTo(q.country.agentBalance) > 0) {
            q.code = AGENT_LOW_BALANCE;
        } else {
            if (notify != null && !notify.isEmpty()) q.smsCost = smsFee;
            q.cost = q.amount.multiply(q.service.rate).add(q.service.fee).add(q.smsCost).setScale(2, RoundingMode.HALF_UP);
            if (q.cost.compareTo(account.balance) > 0) q.code = LOW_BALANCE;
        }
        return q;
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
