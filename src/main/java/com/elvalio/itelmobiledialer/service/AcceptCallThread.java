/*
 * Answers the current call through the service's SIP provider, then removes the incoming-call
 * notification; with no provider nothing happens and the notification stays.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.NotificationHelper;

final class AcceptCallThread extends Thread
{
	final DialerService service;

	AcceptCallThread(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		SIPProvider provider = service.getSipProvider();
		if (provider != null)
		{
			provider.acceptCall();
			NotificationHelper.getInstance(service).cancelIncomingCallNotification();
		}
	}
}
