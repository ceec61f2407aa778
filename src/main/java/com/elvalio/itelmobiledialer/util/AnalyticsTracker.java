/*
 * Records analytics through Firebase Analytics from one shared instance. The first getInstance
 * call builds it from the application context and sets user properties for network type, app
 * version, STUN version and release type, once for the process. logEventWithParams sends an event
 * whose bundle holds the caller's pairs plus those same context values and an opcode read from the
 * MobileDialer preferences.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private FirebaseAnalytics analytics;
    private Context context = null;
    private SharedPreferences preferences;

    private AnalyticsTracker(Context context){
        this.context = context.getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(this.context);
        preferences = this.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    /**
     * Only the context from the first call is used, and later contexts are ignored. The check is
     * repeated inside the lock so two first callers cannot both construct the tracker and set its
     * properties.
     */
    public static AnalyticsTracker getInstance(Context context){
        if (instance == null){
            synchronized (AnalyticsTracker.class){
                if (instance == null){
                    instance = new AnalyticsTracker(context);
                    instance.analytics.setUserProperty("network_type", getNetworkType());
                    instance.analytics.setUserProperty("app_version", "4.0.6");
                    instance.analytics.setUserProperty("stun_version", SIPProvider.getVersion());
                    instance.analytics.setUserProperty("release_type", "RELEASE");
                }
            }
        }

        return instance;
    }

    /**
     * Sets the stored code as a user property as given, without the S or P prefix that
     * logEventWithParams adds to event bundles.
     */
    public final void setOpcode(String code){
        analytics.setUserProperty("opcode", code);
    }

    public final void logEvent(String event){
        analytics.setUserId(event);
    }

    public final void logEventWithParams(String event, AnalyticsParam... params){
        Bundle bundle = new Bundle();
        // Caller pairs go in first, so a pair named network_type, app_version, stun_version or
        // opcode is overwritten by the values added below.
        for (AnalyticsParam item: params){
            bundle.putString(item.key, item.value);
        }
        bundle.putString("network_type", getNetworkType());
        bundle.putString("app_version", "4.0.6");
        bundle.putString("stun_version", SIPProvider.getVersion());
        // The stored op_code gets an S prefix on the SILVER dialer, P on PLUS and none otherwise.
        // With op_code "42" on PLUS the bundle gets "P42", and with no stored code on SILVER it
        // gets just "S".
        if (DialerService.dialer == DialerService.Dialer.SILVER)
            bundle.putString("opcode", "S" + preferences.getString("op_code", ""));
        else if (DialerService.dialer == DialerService.Dialer.PLUS)
            bundle.putString("opcode", "P" + preferences.getString("op_code", ""));
        else
            bundle.putString("opcode", preferences.getString("op_code", ""));

        analytics.logEvent(event, bundle);
    }

    private static String getNetworkType(){
        String network;
        // Codes 100 to 107 map to fixed carrier and connection labels, and any other value reports
        // "Other Network".
        switch (DialerService.networkType){
            case 100:
                network = "Etisalat WiFi";
                break;
            case 101:
                network = "Etisalat Mobile Data";
                break;
            case 102:
                network = "Etisalat Social Pack";
                break;
            case 103:
                network = "Etisalat Free Data";
                break;
            case 104:
                network = "DU Mobile Data";
                break;
            case 105:
                network = "DU Social Pack";
                break;
            case 106:
                network = "DU Free Data";
                break;
            case 107:
                network = "DU Wifi";
                break;
            default:
                network = "Other Network";
                break;
        }

        return network;
    }
}
