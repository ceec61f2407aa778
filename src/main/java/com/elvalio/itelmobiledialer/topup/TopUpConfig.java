package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection to the top-up server and what it has sent. One text line a message, fields split by '|', values
 * URL-encoded (TopUpSocketClient writes the requests). connect() logs in with the account of the prefs; a reader thread
 * parses the replies into the fields below and sends the Context broadcasts the top-up screens listen to. The server's
 * address is a setting: the "MobileDialer" prefs "topup_server_ip" and "topup_server_port", else the resources of the
 * same names.
 */
public final class TopUpConfig {
    private static final String TAG = "TopUpConfig";
    private static final String ACTION = "com.elvalio.itelmobiledialer.topup.";

    public static boolean enabled = true;
    public static ProgressDialog progressDialog;
    // the account that every request is made for and its password, taken from the prefs by connect()
    static String userName = "";
    static String password = "";
    // close the session and top-up references, which start with the keys that come with the country list
    static final String sessionRefSuffix = ";";
    static final String topUpRefSuffix = ";";

    private static TopUpConfig instance;

    volatile Countries countries;
    volatile Operators operators;
    volatile Account account;
    volatile StatusInfo statusInfo;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Socket socket;

    static final class Countries {
        final List<OperatorEntry> entries = new ArrayList<>();
        // the session key and the top-up key of this connection
        String sessionKey = "";
        String topUpKey = "";
    }

    static final class Operators {
        final List<OperatorEntry> entries = new ArrayList<>();
        final List<List<OperatorEntry>> servicesByOperator = new ArrayList<>();
        volatile String amount = "";
    }

    static final class Account {
        // the currency of the amount, then the account's currency and the cost in it
        String currency = "";
        String accountCurrency = "";
        String cost = "";
    }

    static final class StatusInfo {
        final String code;
        final String message;

        StatusInfo(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private TopUpConfig(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TopUpConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TopUpConfig(context);
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        return instance;
    }

    /** Opens a new connection (closing the one before) and logs in; the answer comes to the reader. */
    public final synchronized void connect() {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        String host = prefs.getString("topup_server_ip", context.getString(R.string.topup_server_ip));
        String port = prefs.getString("topup_server_port", context.getString(R.string.topup_server_port));
        userName = prefs.getString("username", "");
        password = prefs.getString("password", "");
        close();
        try {
            final Socket s = new Socket();
            s.connect(new InetSocketAddress(host, Integer.parseInt(port.trim())), 10000);
            socket = s;
            Thread reader = new Thread(() -> read(s), "TopUpReader");
            reader.setDaemon(true);
            reader.start();
            TopUpSocketClient.login(s, userName, password);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "connect " + host + ":" + port + " failed: " + e);
        }
    }

    public final boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public final Socket getSocket() {
        return socket;
    }

    public final void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
        }
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                handle(line.split("\\|", -1));
            }
        } catch (IOException e) {
            Log.d(TAG, "read: " + e);
        }
        if (socket == s) {
            // the server ended the connection: no answer will come to the request that is waited for
            close();
            progressDialog.dismiss();
        }
    }

    private void handle(String[] f) {
        Log.d(TAG, "received " + f[0]);
        switch (f[0]) {
            case "LOGIN":
                if (!field(f, 1).equals("0")) {
                    broadcast(new Intent(ACTION + "LOGIN_FAILED"));
                }
                break;
            case "COUNTRIES": {
                Countries c = new Countries();
                c.sessionKey = field(f, 1);
                c.topUpKey = field(f, 2);
                c.entries.addAll(entries(list(f, 3)));
                countries = c;
                broadcast(new Intent(ACTION + "TOP_UP_COUNTRY_LIST"));
                break;
            }
            case "OPERATORS": {
                Operators o = new Operators();
                o.entries.addAll(entries(list(f, 1)));
                for (String services : list(f, 2).split(";", -1)) {
                    o.servicesByOperator.add(entries(services));
                }
                operators = o;
                broadcast(new Intent(ACTION + "TOP_UP_OPERATOR_LIST"));
                break;
            }
            case "AMOUNT":
                if (field(f, 1).equals("0")) {
                    Account a = new Account();
                    a.currency = field(f, 3);
                    a.accountCurrency = field(f, 5);
                    a.cost = field(f, 6);
                    account = a;
                    operators.amount = field(f, 4);
                }
                statusInfo = new StatusInfo(field(f, 1), field(f, 2));
                broadcast(new Intent(ACTION + "TOP_UP_AMOUNT"));
                break;
            case "TOPUP":
                broadcast(new Intent(ACTION + "TOP_UP").putExtra("id", number(field(f, 1)))
                        .putExtra("status", number(field(f, 2))).putExtra("message", field(f, 3)));
                break;
            case "STATUS": {
                String[] items = list(f, 1).isEmpty() ? new String[0] : list(f, 1).split(";");
                int[] ids = new int[items.length];
                int[] statuses = new int[items.length];
                for (int i = 0; i < items.length; i++) {
                    String[] pair = items[i].split(",");
                    ids[i] = number(pair[0]);
                    statuses[i] = number(pair[1]);
                }
                broadcast(new Intent(ACTION + "TOP_UP_CHECK_STATUS").putExtra("ids", ids).putExtra("statuses", statuses));
                break;
            }
            case "ERROR":
                statusInfo = new StatusInfo("-1", field(f, 1));
                broadcast(new Intent(ACTION + "TOP_UP_AMOUNT"));
                break;
            default:
                Log.w(TAG, "unknown reply " + f[0]);
        }
    }

    // sent from the main thread, so that a screen that has just started its request has registered its receiver
    private void broadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        handler.post(() -> context.sendBroadcast(intent));
    }

    // "id,name;id,name" or "id,name,id,name": the names are encoded one by one
    private static List<OperatorEntry> entries(String list) {
        List<OperatorEntry> entries = new ArrayList<>();
        String[] parts = list.split("[;,]");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            entries.add(new OperatorEntry(number(parts[i]), decode(parts[i + 1])));
        }
        return entries;
    }

    private static String list(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static String field(String[] f, int i) {
        return decode(list(f, i));
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
