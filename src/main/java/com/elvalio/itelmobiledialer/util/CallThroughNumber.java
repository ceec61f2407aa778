/*
 * Builds a call-through dial string from the prefs "access", "language", "PIN" and "pass" and the
 * dialled number. Each part after the access number follows a comma, and empty prefs are skipped.
 * The whole string is then URL-encoded.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// The dial string of a call-through: access number, then (after pauses) language, PIN, password and the number
public final class CallThroughNumber {
    private CallThroughNumber() {
    }

    public static String build(String number, SharedPreferences prefs) {
        StringBuilder dial = new StringBuilder(prefs.getString("access", ""));
        String language = prefs.getString("language", "");
        String pin = prefs.getString("PIN", "");
        String pass = prefs.getString("pass", "");
        if (language.length() > 0) {
            dial.append(',').append(language);
        }
        if (pin.length() > 0) {
            dial.append(',').append(pin).append('#');
        }
        if (pass.length() > 0) {
            dial.append(',').append(pass).append('#');
        }
        // Only digits, '+', '*' and '#' of the number are kept: "+1 (555) 0100" becomes
        // "+15550100".
        dial.append(',').append(number.replaceAll("[^0-9+*#]", "")).append('#');
        try {
            // The commas become %2C, '#' becomes %23 and '+' becomes %2B.
            return URLEncoder.encode(dial.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return dial.toString();
        }
    }
}
