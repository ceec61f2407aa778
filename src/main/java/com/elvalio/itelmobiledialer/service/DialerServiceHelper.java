/*
 * bind and unbind manage the service connection, whose callbacks only log. Requests reaches the
 * running service through the static DialerService.instance, not through the binder, so its calls
 * depend on that instance having been set.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import logging.Logger;

// Keeps an activity bound to DialerService and hands its requests to the service's handler
public final class DialerServiceHelper implements ServiceConnection
{
	private final Context context;
	private final Requests requests = new Requests();

	public DialerServiceHelper(Context context)
	{
		this.context = context;
	}

	public DialerServiceHelper bind()
	{
		// BIND_AUTO_CREATE creates the service if it is not already running.
		context.bindService(new Intent(context, DialerService.class), this, Context.BIND_AUTO_CREATE);
		return this;
	}

	public void unbind()
	{
		// Must follow bind on the same context; unbindService throws IllegalArgumentException for
		// a connection that is not registered.
		context.unbindService(this);
	}

	public Requests getService()
	{
		// Returns the single Requests object created with this helper.
		return requests;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		Logger.debug("bound to %s", name);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Logger.debug("unbound from %s", name);
	}

	public static final class Requests
	{
		public Message obtainMessage()
		{
			return DialerService.instance.obtainHandlerMessage();
		}

		public void sendMessage(Message message)
		{
			DialerService.instance.sendHandlerMessage(message);
		}

		// clears the number on the dialpad
		public void reset()
		{
			DialerService.instance.broadcastResetText();
		}

		// calls the destination (ServiceHandler what 1)
		public void sendRequest(String destination)
		{
			// For example, sendRequest("12345") queues a message with what 1 and obj "12345" on
			// the service's handler.
			Message message = obtainMessage();
			message.what = 1;
			message.obj = destination;
			sendMessage(message);
		}
	}
}
