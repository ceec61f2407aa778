package com.elvalio.itelmobiledialer.topup;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Writes the requests to the top-up server, one line each: the kind, then the fields, split by '|' and URL-encoded.
 * The session reference is the session key, the user and sessionRefSuffix; the top-up reference is the top-up key, the
 * password and topUpRefSuffix (TopUpConfig). The replies are read by TopUpConfig.
 */
final class TopUpSocketClient {
    private static final String TAG = "TopUpSocketClient";

    private TopUpSocketClient() {
    }

    static void login(Socket socket, String user, String password) {
        write(socket, "LOGIN", user, password);
    }

    // asks for the countries
    static void send(Socket socket, String user) {
        write(socket, "INIT", user);
    }

    // asks for the operators of a country and their services
    static void send(Socket socket, String sessionRef, int countryId, String user) {
        write(socket, "OPERATORS", sessionRef, String.valueOf(countryId), user);
    }

    // asks for the price of an amount
    static void send(Socket socket, String amount, int operatorId, int serviceId, String user, String sessionRef) {
        write(socket, "AMOUNT", amount, String.valueOf(operatorId), String.valueOf(serviceId), user, sessionRef);
    }

    // tops up the amount last priced
    static void sendTopUp(Socket socket, int operatorId, String mobile, String currency, String password, String topUpRef) {
        write(socket, "TOPUP", String.valueOf(operatorId), mobile, currency, password, topUpRef);
    }

    static void checkStatus(Socket socket, String[] ids, String password) {
        write(socket, "STATUS", password, TextUtils.join(",", ids));
    }

    private static void write(Socket socket, String kind, String... fields) {
        if (socket == null) {
            Log.e(TAG, kind + ": not connected");
            return;
        }
        try {
            StringBuilder line = new StringBuilder(kind);
            for (String field : fields) {
                line.append('|').append(URLEncoder.encode(field == null ? "" : field, "UTF-8"));
            }
            Log.d(TAG, "sending " + kind);
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(line.append('\n').toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            Log.e(TAG, kind + " failed: " + e);
        }
    }
}
