/*
 * Starts SIP registration on the service's provider when one exists; with no provider it does
 * nothing.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class RegisterTask implements Runnable
{
	final DialerService service;

	RegisterTask(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		SIPProvider provider = service.getSipProvider();
		if (provider != null)
		{
			provider.startRegistration();
		}
	}
}
