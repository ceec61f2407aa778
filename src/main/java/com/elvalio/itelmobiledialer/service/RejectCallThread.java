/*
 * Rejects the current incoming call through the service's SIP provider, and does nothing when no
 * provider exists.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class RejectCallThread extends Thread
{
	final DialerService service;

	RejectCallThread(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		SIPProvider provider = service.getSipProvider();
		if (provider != null)
		{
			provider.rejectCall();
		}
	}
}
