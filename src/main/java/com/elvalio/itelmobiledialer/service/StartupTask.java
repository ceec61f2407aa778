package com.elvalio.itelmobiledialer.service;

import logging.Logger;

// Runs one start-up step at a time; the service is ready once a step has run
final class StartupTask implements Runnable
{
	private static final Object lock = new Object();

	final DialerService service;
	final Runnable step;

	StartupTask(DialerService service, Runnable step)
	{
		this.service = service;
		this.step = step;
	}

	@Override
	public final void run()
	{
		synchronized (lock)
		{
			try
			{
				step.run();
			}
			catch (Exception e)
			{
				Logger.logException(e);
			}
			service.ready = true;
		}
	}
}
