/*
 * Reads the active network and the SIM operator name, then maps them to a static code: Wi-Fi and
 * mobile data get different codes for each known operator, and every other operator gets 0.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

// Sets DialerService.networkType (the codes AnalyticsTracker reports) for the network now in use
final class NetworkRefreshTask implements Runnable
{
	final DialerService service;

	NetworkRefreshTask(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// No active network counts as not Wi-Fi.
		boolean wifi = network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
		// String.valueOf turns a null operator name into "null", which matches no branch and gives
		// 0.
		String operator = String.valueOf(telephony.getSimOperatorName()).toLowerCase(Locale.US);
		if (operator.contains("etisalat"))
		{
			DialerService.networkType = wifi ? 100 : 101;
		}
		else if (operator.equals("du") || operator.startsWith("du "))
		{
			DialerService.networkType = wifi ? 107 : 104;
		}
		else
		{
			DialerService.networkType = 0;
		}
	}
}
