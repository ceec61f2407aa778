package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.concurrent.atomic.AtomicInteger;

// The app's theme, its update through the app store, and number and duration formats
public final class ThemeHelper {
    private static final AtomicInteger notificationIds = new AtomicInteger(1000);
    private static Context appContext;

    private ThemeHelper() {
    }

    public static void applyTheme(Activity activity) {
        appContext = activity.getApplicationContext();
        activity.setTheme(R.style.AppTheme_NoActionBar);
    }

    private static Intent storeIntent(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
    }

    // An update can be fetched when an app store that lists this app is installed
    public static boolean isUpdateAvailable() {
        return appContext != null && storeIntent(appContext).resolveActivity(appContext.getPackageManager()) != null;
    }

    public static void checkForUpdate(Activity activity, int requestCode) {
        Intent intent = storeIntent(activity);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    // Duration in seconds: as m:ss when minInSec is set, else in whole minutes begun
    public static String formatDuration(long duration, int minInSec) {
        if (minInSec != 0) {
            long seconds = duration % 60;
            return (duration / 60) + ":" + (seconds < 10 ? "0" : "") + seconds;
        }
        return ((duration + 59) / 60) + " min";
    }

    // The number with the country code in front, without '+' or "00"
    public static String formatNumber(String number, int countryCode) {
        String code = String.valueOf(countryCode);
        String digits = number.replaceAll("[^0-9]", "");
        if (number.trim().startsWith("+")) {
            return digits;
        }
        if (digits.startsWith("00")) {
            return digits.substring(2);
        }
        if (digits.startsWith("0")) {
            return code + digits.substring(1);
        }
        return digits.startsWith(code) ? digits : code + digits;
    }

    // A full number is the country code and 6 or more digits, 15 digits at most
    public static boolean isValidNumber(String fullNumber, String countryCode) {
        return fullNumber.startsWith(countryCode) && fullNumber.length() <= 15
                && fullNumber.substring(countryCode.length()).matches("[0-9]{6,}");
    }

    public static String getImei(Context context) {
        try {
            String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (deviceId != null) {
                return deviceId;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int generateNotificationId() {
        return notificationIds.incrementAndGet();
    }
}
