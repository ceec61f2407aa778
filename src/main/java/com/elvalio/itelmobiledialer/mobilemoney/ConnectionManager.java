/*
 * Keeps one shared session with the money-transfer server: the static connect stores the account
 * and address, the instance connect opens the socket and starts a reader thread, and login sends
 * the credentials and blocks until the reader reports an answer or 15 seconds pass. Each reply
 * line is split and dispatched on its first field; parsed results go into the public fields before
 * a package-only broadcast tells the screens. loginLock links the waiting caller and the reader,
 * and reset drops the socket so the next connect starts over.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * The connection to the money-transfer server: one text line a message, fields split by '|', values URL-encoded
 * (TransferRequestSender writes the requests). A reader thread parses the replies into the public fields and sends
 * the Context broadcasts the screens listen to.
 */
public final class ConnectionManager {
    private static final String TAG = "LogMobileMoney";

    /**
     * Built by getInstance with the first context that asks and shared by all screens; fail
     * dismisses it on errors.
     */
    public static ProgressDialog progressDialog;
    /**
     * Set by the static connect and sent on every login, the silent one in reconnect included.
     */
    public static String userName = "";
    public static String password = "";
    /**
     * Only read by the instance connect, so the static connect has to run before it.
     */
    private static String host = "";
    private static int port;
    static final String requestType = "STATUS";
    // "1": the server reports again each transfer that is still processing once it ends
    static final String requestFlag = "1";

    /**
     * Created lazily by getInstance and cleared by close, so the next getInstance after close
     * builds a fresh manager.
     */
    private static ConnectionManager instance;

    /**
     * The public results are written on the reader thread, each before its broadcast is posted.
     */
    public ArrayList<CountryItem> countryList;
    public BankInfo bankInfo;
    public TransferData amountResponse;
    /**
     * volatile because the reader thread polls it in the TRANSFER case while another thread clears
     * it.
     */
    public volatile TransferResponse transferResponse;
    public TransactionResult transactionResult;

    private final Context context;
    /**
     * Moves broadcasts and toasts to the main thread, since the reader thread must not touch UI.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards silentLogin and loginAnswered and is what login waits on; the reader notifies it on
     * every LOGIN reply and when the connection ends.
     */
    private final Object loginLock = new Object();
    /**
     * volatile so isConnected on any thread sees a socket set by connect or cleared by reset.
     */
    private volatile Socket socket;
    private volatile boolean loggedIn;
    /**
     * True only while login is waiting, so that LOGIN reply sends no broadcast or toast.
     */
    private boolean silentLogin;
    /**
     * Set by the reader on a LOGIN reply or when the connection ends, which ends login's wait
     * early.
     */
    private boolean loginAnswered;

    /**
     * Parsed from a SERVICES reply: serviceAccountTypes holds one list per ';' group of field 4,
     * in the same order as the service types.
     */
    public static final class BankInfo {
        public ArrayList<String> serviceTypes = new ArrayList<String>();
        public ArrayList<ArrayList<String>> serviceAccountTypes = new ArrayList<ArrayList<String>>();
        public String currency = "";
    }

    /**
     * A TRANSFER reply's fields 1 to 3, with id and message URL-decoded and the status kept as
     * sent.
     */
    public static final class TransferResponse {
        public final String transactionId;
        public final String status;
        public final String message;

        TransferResponse(String transactionId, String status, String message) {
            this.transactionId = transactionId;
            this.status = status;
            this.message = message;
        }
    }

    /**
     * The decoded field 4 of a TRANSFER reply.
     */
    public static final class TransactionResult {
        public final String description;

        TransactionResult(String description) {
            this.description = description;
        }
    }

    /**
     * Keeps the application context, so the shared instance outlives any screen without holding on
     * to it.
     */
    private ConnectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Keeps the account and the server address; the socket is opened later, off the UI thread. */
    public static void connect(String user, String pass, String serverHost, int serverPort) {
        userName = user;
        password = pass;
        host = serverHost;
        port = serverPort;
    }

    /**
     * synchronized so two callers cannot create two instances; the first caller's context is the
     * one kept, and the progress dialog is also built only once, with the first context given.
     */
    public static synchronized ConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager(context);
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        return instance;
    }

    /**
     * synchronized so concurrent callers open at most one socket.
     */
    public final synchronized void connect() {
        // A live socket is reused and loggedIn is left as it is.
        if (isConnected()) {
            return;
        }
        try {
            final Socket s = new Socket();
            // Blocks for up to 10 seconds, so it has to run off the UI thread, where Android
            // forbids network access.
            s.connect(new InetSocketAddress(host, port), 10000);
            // Published only after it connects, and a new socket starts logged out.
            socket = s;
            loggedIn = false;
            // The reader gets this socket rather than the field, so a reader whose socket was
            // replaced does not reset the newer one.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(s);
                }
            }, "MoneyTransferReader");
            // Daemon, so the thread does not keep the process alive.
            reader.setDaemon(true);
            reader.start();
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "connect " + host + ":" + port + " failed: " + e);
        }
    }

    public final boolean isConnected() {
        Socket s = socket;
        // Socket.isConnected stays true after close, so the isClosed check is what makes a dropped
        // socket count as disconnected.
        return s != null && s.isConnected() && !s.isClosed();
    }

    public final Socket getConnection() {
        return socket;
    }

    /**
     * A login flag left over from a dropped connection does not count.
     */
    public final boolean isLoggedIn() {
        return loggedIn && isConnected();
    }

    /** Logs in with the stored account and waits for the answer, without telling the screens. */
    public final void login() {
        // If the socket cannot be opened there is no reply to wait for, so it returns at once.
        connect();
        if (!isConnected()) {
            return;
        }
        // The lock is held while sending, so silentLogin is set before the reader can handle the
        // reply; wait releases the lock for the reader.
        synchronized (loginLock) {
            silentLogin = true;
            loginAnswered = false;
            TransferRequestSender.sendLoginRequest(socket, userName, password);
            // The loop recomputes the remaining time, so wakeups that are not the answer do not
            // push the 15-second deadline back.
            long end = System.currentTimeMillis() + 15000;
            try {
                while (!loginAnswered && System.currentTimeMillis() < end) {
                    loginLock.wait(end - System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it; login then returns
                // without an answer.
                Thread.currentThread().interrupt();
            }
            // Cleared under the lock, so a reply that arrives after the timeout is handled as a
            // normal, broadcasting login.
            silentLogin = false;
        }
    }

    /** Logs in again off the UI thread; the input screen then sends its request again. */
    final void reconnect() {
        // Runs on a new thread because login can block for the 10-second connect plus the
        // 15-second wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                login();
                if (isLoggedIn()) {
                    broadcast("retry_amount_request_action");
                } else {
                    // On failure the progress dialog is dismissed and the connection-closed text
                    // is shown as a toast.
                    fail(context.getString(R.string.connection_closed_alert));
                }
            }
        }).start();
    }

    /** Ends the session: the next request connects and logs in again. */
    public final void reset() {
        // The field is cleared before closing, so the reader's finally sees a different socket and
        // does not reset again.
        Socket s = socket;
        socket = null;
        loggedIn = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
        }
    }

    /**
     * Also drops the singleton, but only if it is still this one, so closing an old manager never
     * clears a newer instance.
     */
    public final void close() {
        reset();
        // The same lock as the static synchronized getInstance.
        synchronized (ConnectionManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Runs on the reader thread until the server closes the stream or the socket fails; reset
     * closing the socket ends it with an IOException.
     */
    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                Log.d(TAG, "reply: " + line);
                // Limit -1 keeps trailing empty fields, so "QUOTE|0||" gives four fields rather
                // than two.
                handle(line.split("\\|", -1));
            }
        } catch (IOException e) {
            Log.d(TAG, "connection ended: " + e);
        } finally {
            // Resets only if this is still the current socket, so the reader of a replaced
            // connection leaves the new one alone.
            if (socket == s) {
                reset();
            }
            // Wakes a login that is still waiting, so it returns as soon as the connection drops
            // rather than after 15 seconds.
            synchronized (loginLock) {
                loginAnswered = true;
                loginLock.notifyAll();
            }
        }
    }

    /**
     * An empty line splits into one empty field and falls to the default case.
     */
    private void handle(String[] f) {
        switch (f[0]) {
            case "LOGIN": {
                // Field 1 "0" means success; field 3 then holds the countries, and on failure
                // field 2 holds the error text.
                boolean ok = "0".equals(field(f, 1));
                if (ok) {
                    // Parsed before the flags change, so the list is ready when the waiting login
                    // wakes.
                    countryList = countries(field(f, 3));
                }
                boolean silent;
                // loggedIn, the silent flag and the answer are updated together under the lock
                // that login waits on.
                synchronized (loginLock) {
                    loggedIn = ok;
                    silent = silentLogin;
                    loginAnswered = true;
                    loginLock.notifyAll();
                }
                // A silent login only updates state; no screen is told.
                if (silent) {
                    break;
                }
                if (ok) {
                    broadcast("login_success_action");
                    broadcast("counrty_list_action");
                } else {
                    // A failure text that decodes to empty dismisses the progress dialog without a
                    // toast.
                    fail(decode(field(f, 2)));
                }
                break;
            }
            case "COUNTRIES":
                countryList = countries(field(f, 1));
                broadcast("counrty_list_action");
                break;
            case "SERVICES": {
                // A non-zero status dismisses the progress dialog without a toast and leaves
                // bankInfo as it was.
                if (!"0".equals(field(f, 1))) {
                    fail("");
                    break;
                }
                BankInfo info = new BankInfo();
                info.currency = decode(field(f, 2));
                for (String name : list(field(f, 3), ";")) {
                    info.serviceTypes.add(decode(name));
                }
                // list skips an empty field 3, but this split keeps empty groups, so an empty
                // field 4 still adds one empty account-type list.
                for (String types : field(f, 4).split(";", -1)) {
                    ArrayList<String> accountTypes = new ArrayList<String>();
                    for (String type : list(types, ",")) {
                        accountTypes.add(decode(type));
                    }
                    info.serviceAccountTypes.add(accountTypes);
                }
                bankInfo = info;
                broadcast("bank_list_action");
                break;
            }
            case "QUOTE": {
                // Every QUOTE field is stored whatever the status: the status code as sent and the
                // rest decoded.
                TransferData data = new TransferData();
                data.statusCode = field(f, 1);
                data.message = decode(field(f, 2));
                data.totalCost = decode(field(f, 3));
                data.smsCost = decode(field(f, 4));
                data.confirmationMessage = decode(field(f, 5));
                amountResponse = data;
                broadcast("amount_action");
                break;
            }
            // Waits up to 100 × 50 ms = 5 seconds; after that, or on an interrupt, the previous
            // reply is overwritten.
            case "TRANSFER":
                // one reply at a time: the receiver clears transferResponse once it has handled the previous one
                for (int i = 0; i < 100 && transferResponse != null; i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // transactionResult is set before the volatile transferResponse, so a thread that
                // sees the new response also sees its result.
                transactionResult = new TransactionResult(decode(field(f, 4)));
                transferResponse = new TransferResponse(decode(field(f, 1)), field(f, 2), decode(field(f, 3)));
                broadcast("money_transfer_action");
                break;
            // Nothing from a STATUS reply is kept; only the broadcast goes out.
            case "STATUS":
                broadcast("check_status_action");
                break;
            // Unknown reply types are logged and dropped.
            default:
                Log.d(TAG, "reply not used: " + f[0]);
        }
    }

    /**
     * Posted to the main thread and limited to this app's package, so only its own receivers get
     * it.
     */
    private void broadcast(final String action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
            }
        });
    }

    /**
     * Runs on the main thread: dismisses the shared progress dialog if there is one and shows the
     * message as a long toast.
     */
    private void fail(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // An empty message, as from a failed SERVICES reply, gives no toast.
                if (message.length() > 0) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Items are "code,name" pairs split by ';': "44,United%20Kingdom;x,Nowhere" yields one item
     * (44, "United Kingdom"), since x is not a number and that item is skipped.
     */
    private static ArrayList<CountryItem> countries(String text) {
        ArrayList<CountryItem> items = new ArrayList<CountryItem>();
        for (String item : list(text, ";")) {
            // Limit 2 keeps any further commas in the name; an item with no comma gets an empty
            // name.
            String[] parts = item.split(",", 2);
            try {
                items.add(new CountryItem(Integer.parseInt(decode(parts[0])), decode(parts.length > 1 ? parts[1] : "")));
            } catch (NumberFormatException e) {
                Log.d(TAG, "bad country: " + item);
            }
        }
        return items;
    }

    private static String[] list(String text, String separator) {
        // An empty text gives no items, where split would give one empty item.
        return text.length() == 0 ? new String[0] : text.split(separator, -1);
    }

    /**
     * A missing field reads as empty, so short replies do not throw.
     */
    private static String field(String[] f, int index) {
        return index < f.length ? f[index] : "";
    }

    /**
     * Decodes '+' to a space and %-escapes as UTF-8; a malformed escape such as a lone '%' leaves
     * the value as sent instead of throwing.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
