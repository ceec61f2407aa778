/*
 * Reads the number from EXTRA_PHONE_NUMBER and starts a call through the static
 * DialerService.startCall with 0; nothing happens if the service instance or the number is
 * missing.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// "com.elvalio.itelmobiledialer.outgoingcall" with a number places it as a VoIP call
final class OutgoingCallReceiver extends BroadcastReceiver
{
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		DialerService service = DialerService.instance;
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (service != null && number != null)
		{
			DialerService.startCall(service, number, 0);
		}
	}
}
