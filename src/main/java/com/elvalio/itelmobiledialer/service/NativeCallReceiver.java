/*
 * Intercepts outgoing native calls when the "integratewithdialer" preference is yes, which is also
 * its default, and routes them to the app's OutgoingCallDialogue. The static
 * DialerService.skipOutgoingCall flag lets a single call pass untouched; it is consumed and reset
 * here.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class NativeCallReceiver extends BroadcastReceiver
{
	final DialerService service;
	
	NativeCallReceiver(DialerService service)
	{
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{		
		if(service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("integratewithdialer", R.id.integrate_native_yes)==R.id.integrate_native_yes)
		{
			String phonenumber;
			
			// When the flag is set, this call is left alone and the flag is cleared, so only one
			// call is skipped.
			if(!DialerService.skipOutgoingCall )
			{
				// If the service is not ready the native call proceeds unchanged.
				if (service.ready)
				{
					phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
					// Setting the result data to null cancels the native outgoing call, leaving
					// the number to the app's dialogue.
					setResultData(null);

					Intent outgoingintent = new Intent(context, OutgoingCallDialogue.class);
					outgoingintent.putExtra("phonenumber", phonenumber);
					service.broadcastNumberUpdate(phonenumber);
					outgoingintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					service.startActivity(outgoingintent);
				}
			}
			else
			{
				DialerService.skipOutgoingCall = false;
			}
		}
	}
}
