/*
 * Holds network helpers: whether any network or the mobile network is connected, the device's own
 * IPv4 address, and turning dialled numbers into bare international digits with no '+' or "00".
 * The two number methods work as a pair. formatRecipient finds the user's country code by matching
 * leading digits of the own number against CountryList.countriesByDialCode, and
 * formatWithCountryCode then puts that code in place of a trunk 0.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, so null counts as
        // offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMobileDataConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    // the first IPv4 address of an interface that is up, else the loopback address
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped. The first IPv4 address of the first interface
                    // that is up and not loopback wins, in the order the system lists them.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    // a national number (trunk prefix 0) in international digits; other numbers come back as their digits
    public static String formatWithCountryCode(int countryCode, String number) {
        String digits = number.replaceAll("\\D", "");
        // Example with code 44: "(0)20-7946" gives the digits "0207946", which become "44207946".
        // A number starting with "00" is returned as its digits, unchanged.
        if (digits.startsWith("0") && !digits.startsWith("00")) {
            return countryCode + digits.substring(1);
        }
        return digits;
    }

    // the recipient in international digits; a national number takes the country code of the own number
    public static String formatRecipient(String number, String ownNumber) {
        String trimmed = number.trim();
        if (trimmed.startsWith("+")) {
            // A '+' number is already international, so only its digits are kept: "+1 555-0100"
            // gives "15550100".
            return trimmed.replaceAll("\\D", "");
        }
        String digits = trimmed.replaceAll("\\D", "");
        if (digits.startsWith("00")) {
            // The international prefix 00 is dropped: "0049 30 1234" gives "49301234".
            return digits.substring(2);
        }
        String own = ownNumber.replaceAll("\\D", "");
        // Tries 4, 3, 2 and then 1 leading digits, so a longer dial code wins over a shorter code
        // that is its prefix. The check own.length() > length leaves at least one digit after the
        // code. For an own number "+44 7700 900" it tries "4477", "447", "44" and "4". If none is
        // a key, the recipient's bare digits are returned.
        for (int length = 4; length > 0; length--) {
            if (own.length() > length && CountryList.countriesByDialCode.containsKey(own.substring(0, length))) {
                return formatWithCountryCode(Integer.parseInt(own.substring(0, length)), digits);
            }
        }
        return digits;
    }
}
