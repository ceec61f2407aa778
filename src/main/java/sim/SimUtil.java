/*
 * Reads the active SIM subscriptions into SimInfo objects holding carrier name, country ISO and
 * number, and reads the SIM country code from TelephonyManager.
 */
package sim;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import simdata.SimInfo;

public final class SimUtil {
    private SimUtil() {
    }

    public static List<SimInfo> getSimInfoList(Context context) {
        ArrayList<SimInfo> sims = new ArrayList<>();
        // Below Android 5.1 there is no subscription API, so an empty list is returned, never
        // null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return sims;
        }
        // A null subscription list, as with no active SIM, leaves the list empty.
        List<SubscriptionInfo> subscriptions = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
        if (subscriptions != null) {
            for (SubscriptionInfo info : subscriptions) {
                // String.valueOf turns the CharSequence carrier name into a String, and a null
                // name into "null".
                sims.add(new SimInfo(String.valueOf(info.getCarrierName()), info.getCountryIso(), info.getNumber()));
            }
        }
        return sims;
    }

    public static String getSimCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimCountryIso();
    }
}
