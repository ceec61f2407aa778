/*
 * Builds one text line per request: a keyword, then URL-encoded fields separated by '|'. The line
 * is written to the server socket as UTF-8. Every public method ends in writeLine, which
 * serializes writers on the socket object and closes the socket when a write fails. A null field
 * is sent as empty, so each field keeps its position.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;

/** Writes the requests to the money-transfer server, one line each (see ConnectionManager). */
final class TransferRequestSender {

    static void sendLoginRequest(Socket connection, String user, String password) {
        write(connection, "LOGIN", user, password);
    }

    static void sendAccountRequest(Socket connection, String user) {
        write(connection, "ACCOUNT", user);
    }

    static void sendListRequest(Socket connection, String user, String password) {
        write(connection, "LIST", user, password);
    }

    static void sendAmountRequest(Socket connection, String user, String password, String countryId) {
        write(connection, "SERVICES", user, password, countryId);
    }

    /** Asks the price of a transfer. */
    static void sendTransferRequest(Socket connection, String user, String password, String countryId, String transactionType,
                                    String accountType, String amount, String notificationNumber) {
        // Both overloads have the same name, and only the argument count tells them apart: this
        // quote takes 8 strings and has no account number, while the transfer takes 9.
        write(connection, "QUOTE", user, password, countryId, transactionType, accountType, amount, notificationNumber);
    }

    /** Sends the transfer itself. */
    static void sendTransferRequest(Socket connection, String user, String password, String countryId, String transactionType,
                                    String accountType, String accountNumber, String amount, String notificationNumber) {
        write(connection, "TRANSFER", user, password, countryId, transactionType, accountType, accountNumber, amount, notificationNumber);
    }

    /** Asks the status of the given transfers. */
    static void send(Socket connection, String[] transactionIds, String requestType, String requestFlag) {
        // Ids are URL-encoded and then joined by commas, so a comma inside an id becomes %2C and
        // cannot split it. An empty array leaves the last field empty, as in type|flag|.
        StringBuilder ids = new StringBuilder();
        for (String id : transactionIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(encode(id));
        }
        // requestType is written as it is, unlike every other field.
        writeLine(connection, requestType + "|" + encode(requestFlag) + "|" + ids);
    }

    private static void write(Socket connection, String kind, String... values) {
        StringBuilder line = new StringBuilder(kind);
        for (String value : values) {
            // Example: write(c, "LOGIN", "a b", null) sends LOGIN|a+b| followed by a newline.
            line.append('|').append(encode(value));
        }
        writeLine(connection, line.toString());
    }

    private static void writeLine(Socket connection, String line) {
        // With a null socket the request is silently dropped.
        if (connection == null) {
            return;
        }
        try {
            // Locking on the socket keeps lines written from different threads from interleaving.
            synchronized (connection) {
                OutputStream out = connection.getOutputStream();
                out.write((line + "\n").getBytes("UTF-8"));
                out.flush();
            }
        } catch (IOException e) {
            // After a failed write the socket is closed, so later writes on it also fail and are
            // logged.
            Log.e("LogMobileMoney", "send failed: " + e);
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice.
            return "";
        }
    }
}
