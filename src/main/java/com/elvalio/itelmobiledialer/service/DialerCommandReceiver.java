/*
 * Turns a broadcast into one action on the owning DialerService. Extras keys are checked in a
 * fixed if/else order and the first match wins, so an intent carrying several keys runs only the
 * earliest one. Work is done in one of three ways: posted to service.handler as a prebuilt task,
 * run on service.executor as a register or unregister task that is handed this receiver, or called
 * directly on the service or its sipProvider on the broadcast thread. The receiver keeps no state
 * of its own beyond the service reference, so every action reads and changes that service.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class DialerCommandReceiver extends BroadcastReceiver
{
	/**
	 * Set once in the constructor; every branch of onReceive dereferences it, so it must be
	 * non-null.
	 */
	final DialerService service;
	
	DialerCommandReceiver(DialerService service)
	{
		this.service = service;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		// An intent with no extras carries no command and is ignored.
		if (extras == null)
		{
			return;
		}

		if (extras.containsKey("requesttype"))
		{
			// The value picks one of three prebuilt service tasks by case-insensitive name; any
			// other value, for example "login", falls through and nothing is posted.
			String requestTypeString = extras.getString("requesttype");
			if(requestTypeString==null)
			{
				return; 
			}

			if(requestTypeString.equalsIgnoreCase("signup"))
			{
				// Posting to the service handler runs the task later on the handler's thread
				// instead of inside onReceive.
				service.handler.post(service.signupTask);
			}
			else if(requestTypeString.equalsIgnoreCase("voicecall"))
			{
				service.handler.post(service.voiceCallTask);
			}
			else if(requestTypeString.equalsIgnoreCase("pinverification"))
			{
				service.handler.post(service.pinVerificationTask);
			}

		}
		else if (extras.containsKey("shownumber"))
		{
			String mynumber = extras.getString("shownumber");
			service.showNumber(mynumber);
		}
		else if(extras.containsKey("startcall"))
		{
			String number = extras.getString("startcall");

			// The second startCall argument is 0 for the voice branches and 1 for
			// "startvideocall".
			service.startCall(number, 0);
		}
		else if(extras.containsKey("startvideocall"))
		{
			String number = extras.getString("startvideocall");

			service.startCall(number, 1);
		}
		else if(extras.containsKey("callivr"))
		{
			// The IVR, voicemail and support branches dial only when the matching settings array
			// is non-empty; an empty array makes the broadcast a no-op.
			if ( service.settings.IVR_EXTENSION.length != 0)
			{
				String number = service.settings.IVR_EXTENSION.toString();
				service.startCall(number, 0);
			}
		}
		else if(extras.containsKey("callvoicemail"))
		{
			if(service.settings.VOICE_MAIL_EXTENSION.length!=0)
			{
				String number = service.settings.VOICE_MAIL_EXTENSION.toString();
				service.startCall(number, 0);
			}
		}
		else if(extras.containsKey("callsupport"))
		{
			if(service.settings.SUPPORT_EXTENSION.length != 0)
			{
				String number = service.settings.SUPPORT_EXTENSION.toString();
				service.startCall(number, 0);
			}
		}
		else if(extras.containsKey("acceptcall"))
		{
			// Accepting passes an empty number together with sipProvider.callType, so the call
			// type already held by sipProvider is reused.
			service.startCall("", service.sipProvider.callType);
		}
		else if(extras.containsKey("rejectcall"))
		{
			service.rejectCall();
		}
		else if(extras.containsKey("sendsms"))
		{
			// Recipients come from "to1" and the body from "compose", not from the "sendsms" value
			// itself.
			String destination[] = extras.getStringArray("to1");
			String message = extras.getString("compose");

			if(service.sipProvider!=null )
			{
				// SMS are sent only while SIPProvider.loginInProgress is true and a recipient
				// array is present; each recipient is run through ThemeHelper.formatNumber with
				// the user's own number, one sendSms call per entry.
				if(SIPProvider.loginInProgress && destination != null)
				{
					for (int i = 0; i < destination.length; i++)
					{
						service.sipProvider.sendSms(ThemeHelper.formatNumber(destination[i], service.getUserNumber()), message);
					}
				}
			}
		}
		else if(extras.containsKey("startsms"))
		{
			String number = extras.getString("startsms");
			service.startSms(number);
		}
		else if(extras.containsKey("creategroup"))
		{
			String[] participants = extras.getStringArray("creategroup");
			// The array is read as group name first and a second value next, and both are passed
			// to createGroup.
			String groupname = participants[0];
			service.sipProvider.createGroup(groupname, participants[1]);
		}
		else if (extras.containsKey("startims"))
		{
			extras.getString("startims");
			service.startIms();
		}
		else if (extras.containsKey("outgoingmessage"))
		{
			String[] msgData = extras.getStringArray("outgoingmessage");
			// Message and group-edit branches require a non-empty first element before calling
			// sipProvider; the third sendMessage argument is true for the group branch and false
			// for the direct one.
			if (msgData != null && msgData[0] != null && msgData[0].length() != 0) 
			{
				service.sipProvider.sendMessage(msgData[0], msgData[1], false);
			}
		}
		else if (extras.containsKey("outgoinggroupmessage"))
		{
			String[] msgData = extras.getStringArray("outgoinggroupmessage");
			if (msgData != null && msgData[0] != null && msgData[0].length() != 0) 
			{
				service.sipProvider.sendMessage(msgData[0], msgData[1], true);
			}
		}
		else if (extras.containsKey("changegroupname"))
		{
			String[] changeData = extras.getStringArray("changegroupname");
			if (changeData != null && changeData[0] != null && changeData[0].length() != 0) 
			{
				service.sipProvider.renameGroup(changeData[0], changeData[1]);
			}
		}
		else if (extras.containsKey("addgroupmember"))
		{
			String[] changeData = extras.getStringArray("addgroupmember");
			if (changeData != null && changeData[0] != null && changeData[0].length() != 0) 
			{
				service.sipProvider.addGroupMember(changeData[0], changeData[1]);
			}
		}
		else if (extras.containsKey("removegroupmember"))
		{
			String[] changeData = extras.getStringArray("removegroupmember");
			if (changeData != null && changeData[0] != null && changeData[0].length() != 0) 
			{
				service.sipProvider.removeGroupMember(changeData[0], changeData[1]);
			}
		}
		else if (extras.containsKey("leavegroup"))
		{
			String groupId = extras.getString("leavegroup");
			// Leaving a group is done by removing the user's own number from it.
			service.sipProvider.removeGroupMember(groupId, service.getUserNumber());
		}
		else if (extras.containsKey("changestatus"))
		{
			// Status changes are posted only when sipProvider exists and
			// SIPProvider.loginInProgress is true.
			if (service.sipProvider != null && SIPProvider.loginInProgress)
			{
				service.handler.post(service.statusChangeTask);
			}
		}
		else if(extras.containsKey("get_rate_duration"))
		{
			String destination = extras.getString("get_rate_duration");
			// A null destination skips the rate lookup.
			if(null!=destination)
			{
				service.getRateDuration(destination);
			}
		}
		else if(extras.containsKey("from_call")) {

			// The sub-action string is compared case-sensitively. Accept and reject repeat the
			// top-level acceptcall and rejectcall paths, the rest toggle Bluetooth, speaker or
			// mute on sipProvider's media objects, and unknown values do nothing.
			String action = extras.getString("from_call");

			if("accept".equals(action)){
				service.startCall("", service.sipProvider.callType);
			}
			else if("reject".equals(action)){
				service.rejectCall();
			}
			else if("start_bluetooth".equals(action)){
				service.sipProvider.mediaHandler.startBluetooth();
			}
			else if("stop_bluetooth".equals(action)){
				service.sipProvider.mediaHandler.stopBluetooth();
			}
			else if("start_speaker".equals(action)){
				service.sipProvider.mediaHandler.startSpeaker();
			}
			else if("stop_speaker".equals(action)){
				service.sipProvider.mediaHandler.stopSpeaker();
			}
			else if("start_mute".equals(action)){
				service.sipProvider.mediaSession.mute();
			}
			else if("stop_mute".equals(action)){
				service.sipProvider.mediaSession.unmute();
			}
			else if("start_sound".equals(action)){
				// sound toggling is not handled here
			}
			else if("stop_sound".equals(action)){
				// sound toggling is not handled here
			}
		}

		else if(extras.containsKey("send_dtmf"))
		{
			String key = extras.getString("send_dtmf");
			// Only the first character of the value is sent as the DTMF digit, so "12" sends '1'.
			service.sipProvider.mediaSession.sendDtmf(key.charAt(0));
			Log.d("DTMF", "digit Service: " + key.charAt(0));
		}

		else if(extras.containsKey("restart_sip_provider"))
		{
			service.restartSipProvider();
		}
		else if(extras.containsKey("start_registration"))
		{
			service.startRegistration();
		}
		else if(extras.containsKey("pauseRegistrationAndSendStunRequest"))
		{
			service.pauseRegistrationAndSendStunRequest();
		}
		else if(extras.containsKey("send_register"))
		{
			// Register and unregister run on the service executor rather than the handler, and
			// each task is given this receiver to reach the service.
			service.executor.execute(new SendRegisterTask(this));
		}
		else if(extras.containsKey("send_unregister"))
		{
			service.executor.execute(new SendUnregisterTask(this));

		}
		else if(extras.containsKey("GET_REGISTRATION_STATUS"))
		{
			// Balance, registered flag and status text all follow SIPProvider.loginInProgress.
			// When it is true the balance line is the localized prefix plus balance and currency;
			// otherwise the balance is empty and the status reads "registering".
			service.updateBalance(SIPProvider.loginInProgress ? service.getString(R.string.balance_colon)+SIPProvider.balance+" "+SIPProvider.currency : "");
			service.setRegistered(SIPProvider.loginInProgress);
			service.updateStatus(SIPProvider.loginInProgress ? service.getString(R.string.registered) : service.getString(R.string.registering));

			// The status notification is refreshed only when the service has it enabled.
			if(service.showStatusNotification)
			{
				service.updateStatusNotification();
			}

		}
		else if(extras.containsKey("CHECK_PIN_VALIDITY"))
		{
			// The PIN and key come from "PIN" and "pass", while "CHECK_PIN_VALIDITY" only selects
			// this branch.
			String pin = extras.getString("PIN");
			String userKey = extras.getString("pass");
			service.checkPinValidity(pin, userKey);
		}
	}
}
