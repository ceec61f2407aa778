package com.elvalio.itelmobiledialer.service;

// First start of the service: waits until the service has loaded the contacts, notes the network and the SIM's number, then starts the signalling
final class StartupCheck implements Runnable
{
	private static final long CONTACTS_WAIT_MS = 5000;

	final DialerService service;

	StartupCheck(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		synchronized (DialerService.contactsLock)
		{
			try
			{
				DialerService.contactsLock.wait(CONTACTS_WAIT_MS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		new NetworkRefreshTask(service).run();
		service.handleNumberVerification();
		service.restartSipProvider();
		DialerService.running = true;
	}
}
