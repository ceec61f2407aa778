/*
 * Asks the current SIPProvider, if any, to register with expiry 0, which drops the registration;
 * nothing is sent without a live connection.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class UnregisterTask implements Runnable
{
	final DialerService service;

	UnregisterTask(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		SIPProvider provider = service.getSipProvider();
		if (provider != null)
		{
			provider.sendRegister(0);
		}
	}
}
