package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

// The local address changed: the signalling connects again from the new one
final class NetworkReconnectTask implements Runnable
{
	final DialerService service;

	NetworkReconnectTask(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		SIPProvider provider = service.getSipProvider();
		if (provider != null && provider.isActive())
		{
			provider.reconnect();
		}
		else
		{
			service.restartSipProvider();
		}
	}
}
