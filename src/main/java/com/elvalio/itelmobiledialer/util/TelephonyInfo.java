/*
 * Gives a process-wide single instance over the application context. On Android 5.1 and later it
 * collects the number of each active subscription from SubscriptionManager. When that yields
 * nothing, or on older systems, it falls back to TelephonyManager's line-1 number.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

// The phone numbers of the SIMs in the phone, as far as the SIMs tell them
public final class TelephonyInfo {
    private static TelephonyInfo instance;
    private final Context context;

    private TelephonyInfo(Context context) {
        // It keeps the application context, not the caller's, so the singleton does not hold on to
        // an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads calling first cannot create two instances. The context given on
     * later calls is ignored.
     */
    public static synchronized TelephonyInfo getInstance(Context context) {
        if (instance == null) {
            instance = new TelephonyInfo(context);
        }
        return instance;
    }

    // null when no SIM tells its number
    public ArrayList<String> getPhoneNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptions != null) {
                    for (SubscriptionInfo subscription : subscriptions) {
                        String number = subscription.getNumber();
                        // Empty numbers are skipped, and the same string reported by two
                        // subscriptions is kept once.
                        if (!TextUtils.isEmpty(number) && !numbers.contains(number)) {
                            numbers.add(number);
                        }
                    }
                }
            }
            if (numbers.isEmpty()) {
                String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
            }
        } catch (SecurityException e) {
            // Without phone-state permission these calls throw SecurityException. Numbers gathered
            // before the throw are still returned.
            e.printStackTrace();
        }
        return numbers.isEmpty() ? null : numbers;
    }
}
