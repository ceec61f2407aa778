package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

// The phone's contacts changed: subscribe to their presence and refresh the subscribers' names
final class ContactChangeTask implements Runnable
{
	final DialerService service;

	ContactChangeTask(DialerService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		SIPProvider provider = service.getSipProvider();
		if (provider != null)
		{
			provider.subscribeContacts();
		}
		DataHelper.getInstance(service).refreshSubscriberInfo();
	}
}
