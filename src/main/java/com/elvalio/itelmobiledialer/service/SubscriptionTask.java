/*
 * Subscribes to presence on the current SIPProvider, doing nothing when there is none. A non-empty
 * "send_subscription" string is split on commas and sent as given, untrimmed; a missing or empty
 * one subscribes every phone contact instead.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Bundle;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.Arrays;

// "send_subscription": the numbers given (comma separated), or else all the phone's contacts, for presence
final class SubscriptionTask implements Runnable
{
	final DialerService service;
	final Bundle bundle;

	SubscriptionTask(DialerService service, Bundle bundle)
	{
		this.service = service;
		this.bundle = bundle;
	}

	@Override
	public final void run()
	{
		SIPProvider provider = service.getSipProvider();
		if (provider == null)
		{
			return;
		}
		String numbers = bundle.getString("send_subscription");
		if (TextUtils.isEmpty(numbers))
		{
			provider.subscribeContacts();
		}
		else
		{
			provider.subscribe(Arrays.asList(numbers.split(",")));
		}
	}
}
