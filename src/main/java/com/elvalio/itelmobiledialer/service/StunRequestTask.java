package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

// Pauses the registration and asks the switch again for the operator's configuration
final class StunRequestTask implements Runnable
{
	final DialerService service;

	StunRequestTask(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		SIPProvider provider = service.getSipProvider();
		if (provider != null)
		{
			provider.stopRegistration();
		}
		service.restartSipProvider();
	}
}
