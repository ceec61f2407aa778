/*
 * Runs a signup in which the user types no number. When skipPhoneField is set, a SIM is ready, the
 * dialer is ready and the terms box is checked, it texts the device IMEI to the first number in
 * the STUN info's signup list. 15 seconds later it sends a "signup" request to the dialer as a
 * local broadcast. While it waits, a 120-second timer sends SIP restart broadcasts about every 5
 * seconds and shows the resend button when it runs out. A PIN from a local intent or an incoming
 * SMS starts "pinverification" under a 60-second timer, and answers come back through the same
 * receiver: "success" finishes the activity, anything else shows the resend button.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryList;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity {
	private ProgressDialog progressDialog;

	Button signupButton;
	Button resendButton;
	private SharedPreferences prefs;

	/**
	 * Empty in this flow unless a picker result sets it; SendSignupRequestRunnable saves its
	 * digits as username and phone.
	 */
	private String pickedNumber;

    ArrayList<String> phoneNumbers;

	CountDownTimer timer; //for verification timeout

	boolean activating;

	private String simCountryIso;
	boolean signupStarted = false;

	/**
	 * Created in onCreate; onDestroy removes everything still pending on it, including the delayed
	 * signup request.
	 */
	Handler handler = null;

	volatile boolean smsReceived = false;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);

		setContentView(R.layout.layout_activity_signup_with_sms);
		 ImageView backgroundImageView = (ImageView)findViewById(R.id.background_image_view);

		// The background image is loaded by a file name taken from a string resource.
		GlideImageLoader.getInstance(this).loadBackground(this, backgroundImageView, getString(R.string.background_file_name));
		handler = new Handler();
		
		signupButton = (Button)this.findViewById(R.id.signup);
		resendButton = (Button)this.findViewById(R.id.resend);

		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

		// Same two registrations as the number-entry screen: local answers and PINs, plus system
		// SMS from BROADCAST_SMS holders; both are removed in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), android.Manifest.permission.BROADCAST_SMS, null);

		// Starts empty, so the list stays empty when the SIM country is unknown.
		phoneNumbers = new ArrayList<String>();
		stripCountryCodes();

		final android.view.Display display = getWindowManager().getDefaultDisplay();
		final int height;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Point size = new Point();
			display.getSize(size);
			height = size.y;
		} else
			height = display.getHeight(); // deprecated

		// Screens shorter than 480 pixels hide the info bar.
		if (height < 480)
			findViewById(R.id.infobar).setVisibility(View.GONE);



		showSignupButton();
	}
    /**
     * For a known SIM country, each number becomes its national form: a leading "+" is removed,
     * then the dial code if it is a prefix. With dialCode "44", "+447700" becomes "7700". A null
     * result from TelephonyInfo leaves the field null.
     */
    private void stripCountryCodes() {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        simCountryIso = telephonyManager.getSimCountryIso();

        Country country = CountryList.countriesByIsoCode.get(simCountryIso);
        if (country == null) {
            return;
        }
        String dialCode = country.dialCode;

        phoneNumbers = TelephonyInfo.getInstance(SignupActivityWithSMS.this).getPhoneNumbers();
        if (phoneNumbers == null) {
            return;
        }
        for (int i = 0; i < phoneNumbers.size(); i++) {
            String phoneNumber = phoneNumbers.get(i);
            if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(1);
            }
            if (phoneNumber.startsWith(dialCode)) {
                phoneNumber = phoneNumber.substring(dialCode.length());
            }
            phoneNumbers.set(i, phoneNumber);
        }

    }

    @Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
		unregisterReceiver(smsReceiver);
		// Pending runnables on the shared handler, such as the 15-second signup request, are
		// removed so they do not run after destroy.
		handler.removeCallbacksAndMessages(null);
		if(timer!=null)
			timer.cancel();
		dismissProgress();

		super.onDestroy();
	}

	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "requesttype" or "failed" marks an answer; "failed" alone passes null, which counts
			// as a failure.
			if(intent.hasExtra("requesttype") || intent.hasExtra("failed")) {
				onSignupAnswer(intent.getStringExtra("requesttype"));
				return;
			}
			if(smsReceived)
				return;

			Log.d("Signup", "got sms intent: "+intent.getAction());
			Bundle extras = intent.getExtras();
			if(extras==null)
				return;
			if(extras.containsKey("password")){//from internal intent filter and receiver
				Log.d("Signup", "got internal intent");
				smsReceived = true;

				String strPass = extras.getString("password");

				if(strPass==null){
					dismissProgress();
				} else{
					// No PIN field exists here; the timer is cancelled and activation is posted on
					// the shared handler, which onDestroy clears.
					if(timer!=null) timer.cancel();
					handler.post(new ActivateRunnable());
				}

			} else if(extras.containsKey("pdus")){//from external intent filter and receiver
				try {
					Log.d("Signup", "got external intent");
					// ---get the SMS message passed in---
					Object[] pdus = (Object[]) extras.get("pdus");
					SmsMessage[] messages = new SmsMessage[pdus.length];

					// ---if the SMS message has text in it---
					for (int i = 0; i < messages.length; i++) {
						messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);

						// ---display the new SMS message---
						String strMsg = messages[i].getMessageBody();
						Log.d("Signup", "message: "+strMsg);

						// The code is the text after the first colon, trimmed, with dots, commas
						// and spaces removed: "PIN: 5 6,7" becomes "567". It is committed as
						// TEMP_PIN before activation.
						if(strMsg.indexOf(":")==-1) continue;
						String strVerificationCode = strMsg.substring(strMsg.indexOf(":")+1);
						strVerificationCode = strVerificationCode.trim();
						strVerificationCode = strVerificationCode.replaceAll("\\.|\\,|\\ ", ""); //strip dots, commas and spaces from the code

						if(strVerificationCode.length()==0){
							dismissProgress();
						} else{
							smsReceived = true;
							abortBroadcast();
							if(timer!=null) timer.cancel();
							prefs.edit()
							.putString("TEMP_PIN", strVerificationCode)
							.commit();

							Handler handler = new Handler();
							handler.post(new ActivateRunnable());
						}

					}
				} catch (Exception e) {
					// Any error while decoding closes the progress dialog.
					Log.e("SmsReceiver", String.valueOf(e.getMessage()));
					e.printStackTrace();

					dismissProgress();
				}
			}


		}
	};

	/**
	 * Initial state: signup button visible, resend hidden.
	 */
	private void showSignupButton(){
		signupButton.setVisibility(View.VISIBLE);

		resendButton.setVisibility(View.INVISIBLE);
	}

	public void onSignUp(View v) {
		showSignupButton();

		pickedNumber = "";

		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

		boolean simReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;

		// Without a ready SIM, the reusable signup dialog is shown with its terms text and
		// checkbox hidden and a no-SIM message; tapping the positive text or cancelling dismisses
		// it.
		if(!simReady){
			final Dialog dg = new Dialog(SignupActivityWithSMS.this);

			dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dg.setContentView(R.layout.dialog_signup);


			final TextView messageTextView = (TextView)dg.findViewById(R.id.dialog_positive_textview);
			messageTextView.setEnabled(true);
			TextView termsMessage = (TextView)dg.findViewById(R.id.terms);
			termsMessage.setVisibility(View.GONE);
			CheckBox termsCheckbox = (CheckBox)dg.findViewById(R.id.terms_checkbox);
			termsCheckbox.setVisibility(View.GONE);

			final TextView confirmMessageTextView = (TextView)dg.findViewById(R.id.dialog_confirm_textview);
			confirmMessageTextView.setText(R.string.signup_message_sim_card_not_present);

			messageTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dg.dismiss();
				}
			});
			dg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});

			dg.show();
			return;
		}

        // A non-empty signup number list forces the static skipPhoneField on; when it is off, the
        // method ends after the readiness check.
        if(SIPProvider.getStunInfo().signupNumbers.size()>0){
            SIPProvider.skipPhoneField = true;
        }

		if (!AppVisibility.isDialerReady()) {
			Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
			return;
		}

		if(SIPProvider.skipPhoneField){
			// The terms checkbox in the activity layout must be checked before any SMS is sent.
			CheckBox termsCheckBox = (CheckBox) findViewById(R.id.terms_checkbox);

			if(termsCheckBox.isChecked()==false){
				Toast.makeText(SignupActivityWithSMS.this, getString(R.string.please_accept_before_signup), Toast.LENGTH_LONG).show();
				return;
			}

			SmsManager sms = SmsManager.getDefault();
			String message = "IMEI:" + ThemeHelper.getImei(SignupActivityWithSMS.this);

			try {
				// The signup request is delayed by 15000 ms after the SMS is handed off; if
				// sending throws, only a retry toast is shown and no request is scheduled.
				sms.sendTextMessage(SIPProvider.getStunInfo().signupNumbers.get(0), null, message, null, null);
				Log.w("SignupBySMS", "Sending SMS to: "+SIPProvider.getStunInfo().signupNumbers.get(0) + " Text: " +message);
				showProgress("SMS Sent. Waiting for response from server.");
				pickedNumber = "";
				handler.postDelayed(new SendSignupRequestRunnable(), 15000);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}


	}

	/**
	 * Clears smsReceived so the next PIN is accepted, then returns to the signup button.
	 */
	public void onResend(View v) {
		smsReceived = false;
		showSignupButton();
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialogs 1 and 4 only close themselves; 3 confirms exit; other ids return null.
		switch (id) {
			case 1:
				return new AlertDialog.Builder(this)
						.setIcon(GlideImageLoader.getInstance(this).getIcon())
						.setTitle(R.string.continue_button)
						.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), pickedNumber, getString(R.string.app_name)))
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(1);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(1);
							}
						})
						.create();

			case 4:
				return new AlertDialog.Builder(this)
						.setIcon(GlideImageLoader.getInstance(this).getIcon())
						.setTitle(R.string.continue_button)
						.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), pickedNumber))
						.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(4);
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(4);
							}
						})
						.create();

			case 3:
				return new AlertDialog.Builder(this)
						.setIcon(GlideImageLoader.getInstance(this).getIcon())
						.setMessage(R.string.exit_confirmation)
						.setTitle(R.string.exit_title)
						.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								exitApp();
							}
						})
						.setNegativeButton(R.string.no_button, null)
						.create();
		}

		return null;
	}

	public void onVoice(View v) {
		removeDialog(1);
		showDialog(1);
	}

	final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Any existing dialog is dismissed and a new indeterminate one is shown, so only one is on
	 * screen.
	 */
	private void showProgress(String message) {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(SignupActivityWithSMS.this, "",message, true);
		}
		else {
			dismissProgress();
			progressDialog = ProgressDialog.show(SignupActivityWithSMS.this, "",message, true);
		}

	}

	/**
	 * Back opens the exit dialog, id 3; every key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		KeyCharacterMap kmap = KeyCharacterMap.load(event.getDeviceId());
		kmap.getNumber(keyCode);
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showDialog(3);
		}

		return false;
	}


	
	/**
	 * Asks the dialer to restart its SIP provider; called on every timer tick.
	 */
	final synchronized void sendRestartBroadcast() {

		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider","");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null){
                return;
        } else  {
            String msgKey = "Return Action";
            String msgTask = "PickFromMultipleContactsForMultipleLineNumbers";
            // A result whose "Return Action" equals the multiple-contacts task sets pickedNumber
            // from "NumberPicked" and returns.
            if (data.hasExtra(msgKey) &&
                    data.getStringExtra(msgKey).equals(msgTask)) {
                pickedNumber = data.getStringExtra("NumberPicked");
                return;
            }

            Country selectedCountry = CountryList.countriesByIsoCode.get(simCountryIso);
            Drawable flag = getResources().getDrawable(selectedCountry.flagResId);
            flag.setBounds(0, 0, 60, 40);


        }
    }

	/**
	 * Sends one string extra on the dialer GUI action.
	 */
	private void sendToDialer(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Tells the splash screen to exit, then closes this activity.
	 */
	private void exitApp() {
		Intent intent = new Intent("splash_intent");
		intent.putExtra("exit", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}

	// the service's answer to a PIN request or a verification
	private void onSignupAnswer(String requestType) {
		// "sms_ack" only shows a toast. Other answers cancel the timer, clear activating and the
		// progress dialog; "success" finishes and anything else shows the resend button.
		if ("sms_ack".equals(requestType)) {
			Toast.makeText(this, R.string.sms_sent, Toast.LENGTH_LONG).show();
			return;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		activating = false;
		dismissProgress();
		if ("success".equals(requestType)) {
			finish();
		} else {
			smsReceived = false;
			Toast.makeText(this, R.string.signup_failed, Toast.LENGTH_LONG).show();
			showResendButton();
		}
	}

	/**
	 * Swaps the signup button for the resend button.
	 */
	private void showResendButton() {
		signupButton.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.VISIBLE);
	}


	/**
	 * Both callers cancel the running timer before posting this. It sets activating, then a
	 * 60-second timer sends restart broadcasts about every 5 seconds and finishes the activity if
	 * no answer arrives. The timer starts before "pinverification" is sent, so an early answer can
	 * cancel it.
	 */
	final class ActivateRunnable implements Runnable {
		private ActivateRunnable() {}

		@Override
		public final void run() {
			activating = true;

			Log.d("Signup","OnActivateRunnable");
			showProgress(getString(R.string.singup_in_progress));


			timer = new CountDownTimer(60000, 5000) {
				@Override
				public void onTick(long millisUntilFinished) {
					sendRestartBroadcast();
				}

				@Override
				public void onFinish() {
					timer = null;
					activating = false;

					dismissProgress();

					SignupActivityWithSMS.this.finish();

				}
			};
			timer.start();

			sendToDialer("requesttype", "pinverification");
		}
	}

  /**
   * Saves the digits of pickedNumber as username and phone; when pickedNumber is empty, both are
   * saved as empty strings. It then sends "signup" under a 120-second timer with restart
   * broadcasts about every 5 seconds, and shows the resend button on timeout.
   */
  final class SendSignupRequestRunnable implements Runnable {
    private SendSignupRequestRunnable() {}

    @Override
    public final void run() {
      Log.d("Signup", "Sending signup request to server.. with number: " + pickedNumber);

      prefs.edit()
          .putString("username",
              pickedNumber.replaceAll("\\D", ""))
          .putString("phone",
              pickedNumber.replaceAll("\\D", ""))
          .commit();

	    showProgress("Sending Signup request");
      sendToDialer("requesttype", "signup");
      timer = new CountDownTimer(120000, 5000) {
        @Override
        public void onTick(long millisUntilFinished) {
          sendRestartBroadcast();
        }

        @Override
        public void onFinish() {
          timer = null;
          activating = false;
          dismissProgress();
          showResendButton();
        }
      };
      timer.start();
    }
  }
}
