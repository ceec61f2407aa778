/*
 * Passes the SMS Retriever's result to the one listener held in a static field, so the sign-up
 * screen must call setOtpReceiveListener before the broadcast arrives. A success delivers the
 * whole message text and a timeout calls onTimeOut. Any other status, any other action, missing
 * extras or a missing listener is ignored.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

// Hands the sign-up SMS that the SMS Retriever caught to the waiting sign-up screen
public class SignUpSMSBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Static so that the receiver instance the system creates can reach it; it keeps the last
	 * listener set until that listener is replaced.
	 */
	private static OTPReceiveListener otpReceiveListener;

	public static void setOtpReceiveListener(OTPReceiveListener listener) {
		otpReceiveListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null || otpReceiveListener == null)
			return;
		Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
		if (status == null)
			return;
		switch (status.getStatusCode()) {
		case CommonStatusCodes.SUCCESS:
			otpReceiveListener.onSuccess(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
			break;
		case CommonStatusCodes.TIMEOUT:
			otpReceiveListener.onTimeOut();
			break;
		}
	}

	public interface OTPReceiveListener {
		void onSuccess(String message);

		void onTimeOut();
	}
}
