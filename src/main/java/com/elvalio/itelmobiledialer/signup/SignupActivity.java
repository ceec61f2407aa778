/*
 * Runs phone-number signup and PIN verification on one screen that switches between a number-entry
 * state and a PIN-entry state. The number is built from the country picker's code and the typed
 * digits. After a confirmation dialog, it is saved to the "MobileDialer" preferences and a
 * "signup" request goes out as a local broadcast to the dialer. A 120-second timer then sends a
 * SIP restart broadcast about every 5 seconds until an answer arrives, or switches to PIN entry
 * when it runs out. A PIN can arrive from a local intent, an incoming SMS, the listener set on
 * SignUpSMSBroadcastReceiver, or the keyboard. It is stored as TEMP_PIN and sent as a
 * "pinverification" request under a 60-second timer. Answers come back through the same receiver
 * as a "requesttype" extra, and "success" finishes the activity.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hbb20.CountryCodePicker;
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

public class SignupActivity extends BaseActivity {
	/**
	 * The one progress dialog on screen; dismissProgress sets it back to null, so null means none
	 * is showing.
	 */
	ProgressDialog progressDialog;
	
	Button signupButton;
	Button signupButton2;
	Button resendButton;
	Button noSmsButton;
	
	TextView titleView;
	TextView infoView;
	
	
	EditText numberField;
	EditText passwordField;
	SharedPreferences prefs;
	
	/**
	 * Country code with plus, followed by the typed digits; set in onSignUp and read by dialogs 1
	 * and 4 and by SaveAndWaitRunnable, so it must be set before any of them runs.
	 */
	String fullNumber;
	
	/**
	 * Set to null by each timer's onFinish and by onSignupAnswer.
	 */
	CountDownTimer timer; //for verification timeout
	
	/**
	 * True while a PIN verification is pending; onSignupAnswer reads it to decide whether a
	 * failure returns to PIN entry or to number entry.
	 */
	boolean activating;

	CountryCodePicker countryCodePicker;
    Country selectedCountry;
    private String simCountryIso;

    private Drawable arrowDrawable;
    private boolean countryDetected;
    private int countryPickRequestCode = 110;
    boolean pinSent = false;
    private String lastSimCountryIso = null;
    ArrayList<String> phoneNumbers;

    /**
     * Set once a PIN has been taken, so later SMS intents are ignored until a failed answer or
     * onResend clears it.
     */
    volatile boolean smsReceived = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);


		setContentView(R.layout.activity_signup_main);
		
		signupButton = (Button)this.findViewById(R.id.signup);
		signupButton2 = (Button)this.findViewById(R.id.signup2);
		resendButton = (Button)this.findViewById(R.id.resend);
		noSmsButton = (Button)this.findViewById(R.id.nosms);
		
		titleView = (TextView)this.findViewById(R.id.text1);
		infoView = (TextView)this.findViewById(R.id.text2);

        countryCodePicker = (CountryCodePicker)findViewById(R.id.text_country_code);
		numberField = (EditText)this.findViewById(R.id.numberfield);
		passwordField = (EditText)this.findViewById(R.id.passfield);
		
		// username, phone and TEMP_PIN are all written to this same preferences file.
		prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		
		// One receiver serves both registrations: local broadcasts on the signup action carry
		// answers and internal PINs, and the system SMS_RECEIVED broadcast is accepted only from
		// senders holding BROADCAST_SMS; onDestroy removes both.
		LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), android.Manifest.permission.BROADCAST_SMS, null);

        arrowDrawable = getResources().getDrawable(R.drawable.arrow_down);
        arrowDrawable.setBounds(0, 0, 30, 30);

        countryDetected = false;

        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        simCountryIso = telephonyManager.getSimCountryIso();

        phoneNumbers = TelephonyInfo.getInstance(SignupActivity.this).getPhoneNumbers();

        // A known SIM country is looked up; an unknown code falls back to "BD", lowercased for the
        // lookup.
        if(simCountryIso!=null && simCountryIso.length()!=0){

            selectedCountry = CountryList.countriesByIsoCode.get(simCountryIso);
            if(selectedCountry == null){
                String countryIsoCode = "BD";
                countryCodePicker.setCountryForNameCode(countryIsoCode);
                selectedCountry = CountryList.countriesByIsoCode.get(countryIsoCode.toLowerCase());
            }
            countryDetected = true;
        }

        // The list is fetched again inside try, so an exception from TelephonyInfo leaves an empty
        // list instead of ending onCreate.
        phoneNumbers = new ArrayList<>();
        try {
            phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        } catch (Exception e){
            e.printStackTrace();
        }



        // Start SMS retriever.
       com.google.android.gms.tasks.Task<Void> task = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this).startSmsRetriever();

       // Success and failure of starting the retriever are ignored; a code arrives through the
       // listener below.
       task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
           @Override
           public void onSuccess(Void aVoid) {
           }
       });
       task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
           @Override
           public void onFailure(Exception e) {
           }
       });

        SignUpSMSBroadcastReceiver.setOtpReceiveListener(new SignUpSMSBroadcastReceiver.OTPReceiveListener() {
            @Override
            public void onSuccess(String message) {
                // Everything but digits, '-' and '?' is removed, so "Your code is 1234." becomes
                // "1234". The PIN then goes into the field and onActivate submits it as if the
                // button were pressed.
                String otp = message.replaceAll("[^-?0-9]+", "");

                passwordField.setText(otp);
                onActivate(null);
            }

            @Override
            public void onTimeOut() {

            }
        });

        // Screens shorter than 480 pixels hide the info bar; API 13 and later measure with
        // getSize, older versions with getHeight.
        final android.view.Display display = getWindowManager().getDefaultDisplay();
        final int height;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else
            height = display.getHeight(); // deprecated

        if (height < 480)
            findViewById(R.id.infobar).setVisibility(View.GONE);


        // The screen starts in number-entry state.
        resetViews();

        lastSimCountryIso = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

        // The SIM country is read again to choose the country, and an unknown code maps to the
        // entry named "Bangladesh".
        selectedCountry = CountryList.countriesByIsoCode.get(lastSimCountryIso);

        if(selectedCountry == null){
            selectedCountry = CountryList.countriesByName.get("Bangladesh");
        }

        if(selectedCountry != null){
            applyCountry(selectedCountry);

            // The first known number is formatted with the dial code, and as many leading
            // characters as the dial code has are cut off; with dialCode "880", the first 3
            // characters go. The cursor is placed at the end.
            if(phoneNumbers!=null ){
                String phoneNumber = phoneNumbers.get(0);
                String formattedPhone = ThemeHelper.formatNumber(phoneNumber, Integer.parseInt(selectedCountry.dialCode));
                String nationalPhone = formattedPhone.substring(selectedCountry.dialCode.length());
                numberField.setText(nationalPhone);
                numberField.setSelection(numberField.length());
            }
        }



        // The picker is reset to its default, then set to the chosen country's ISO code, with BD
        // as the last fallback.
        countryCodePicker.resetToDefaultCountry();
        if(selectedCountry == null){
            String countryIsoCode = "BD";
            countryCodePicker.setCountryForNameCode(countryIsoCode);
            selectedCountry = CountryList.countriesByIsoCode.get(countryIsoCode.toLowerCase());
        }
    if(selectedCountry != null){
            countryCodePicker.setCountryForNameCode(selectedCountry.isoCode);
    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Posted to the field's queue so the keyboard request runs after the current work on the
		// UI thread, once the field can take input.
		numberField.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.showSoftInput(numberField, 0);
			}
		});

	}
	
	@Override
	protected void onDestroy() {
		// Both receiver registrations from onCreate are undone. The timer is cancelled so its
		// ticks and onFinish do not run on a destroyed activity, and the progress dialog is closed
		// with the window.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
		unregisterReceiver(smsReceiver);
		if(timer!=null)
			timer.cancel();
		dismissProgress();
		
		super.onDestroy();
	}
	
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent with "requesttype" or "failed" is an answer; one with only "failed" passes
			// null, which onSignupAnswer handles as a failure.
			if(intent.hasExtra("requesttype") || intent.hasExtra("failed")) {
				onSignupAnswer(intent.getStringExtra("requesttype"));
				return;
			}
			// Once a PIN has been accepted, further PIN intents are dropped.
			if(smsReceived)
				return;
			
			Log.d("Signup", "got sms intent: "+intent.getAction());
			Bundle extras = intent.getExtras();
			if(extras==null)
				return;
			// Internal path: a null password only closes the progress dialog. A value is put in
			// the field and submitted through onActivate, which saves it as TEMP_PIN.
			if(extras.containsKey("password")){//from internal intent filter and receiver
				Log.d("Signup", "got internal intent");
				smsReceived = true;

				String strPass = extras.getString("password");

				if(strPass==null){
					dismissProgress();
				} else{
					passwordField.setText(strPass);
					
					if(timer!=null) timer.cancel();
					onActivate(null);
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

						if(strMsg.indexOf(":")==-1) continue;
						String strVerificationCode = strMsg.substring(strMsg.indexOf(":")+1);
						strVerificationCode = strVerificationCode.trim();
						strVerificationCode = strVerificationCode.replaceAll("\\.|\\,|\\ ", ""); //strip dots, commas and spaces from the code

						if(strVerificationCode.length()==0){
							dismissProgress();
						} else{
							smsReceived = true;
							passwordField.setText(strVerificationCode);
							
							// abortBroadcast stops an ordered SMS broadcast from reaching
							// lower-priority receivers.
							abortBroadcast();
							if(timer!=null) timer.cancel();
							prefs.edit()
							.putString("TEMP_PIN", strVerificationCode)
							.commit();
							
							// The PIN is committed as TEMP_PIN before activation is posted to the
							// main looper, so the request runs after onReceive returns.
							Handler handler = new Handler();
							handler.post(new ActivateRunnable());
						}

					}
				} catch (Exception e) {
					Log.e("SmsReceiver", String.valueOf(e.getMessage()));
					e.printStackTrace();
					
					dismissProgress();
				}
			}

			
		}
	};
	
	/**
	 * Number-entry state: the number field and picker are shown, and the PIN field is GONE so it
	 * takes no space.
	 */
	private void resetViews(){
		signupButton.setVisibility(View.VISIBLE);
        countryCodePicker.setVisibility(View.VISIBLE);
        signupButton2.setVisibility(View.INVISIBLE);
		resendButton.setVisibility(View.INVISIBLE);
		noSmsButton.setVisibility(View.INVISIBLE);
		
		numberField.setVisibility(View.VISIBLE);
		passwordField.setVisibility(View.GONE);

		titleView.setText(R.string.signup_text_1);
		infoView.setText(R.string.signup_info_1);
	}

	/**
	 * fullNumber is rebuilt on every press. If it is invalid, a dialog still lets the user
	 * continue, and that choice posts SaveAndWaitRunnable directly.
	 */
	public void onSignUp(View v) {
		resetViews();
		fullNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + numberField.getText().toString();

        if(!ThemeHelper.isValidNumber(fullNumber, countryCodePicker.getSelectedCountryCodeWithPlus())){

            String message = getString(R.string.entered_number_not_valid);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.cancel();
                            Handler handler = new Handler();
                            handler.post(new SaveAndWaitRunnable());

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;
                        default:
                            dialog.cancel();
                            break;
                    }
                }
            };

            builder
                    .setMessage(message)
                    .setPositiveButton(R.string.continue_button, dialogClickListener)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } else {

            // A valid number also needs a non-empty field and a ready dialer before the
            // confirmation dialog.
            if (numberField.getText().length()==0) {
                Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
                return;
            }

            if (!AppVisibility.isDialerReady()) {
                Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
                return;
            }

            // skipPhoneField chooses dialog 5, which sends the IMEI SMS, or dialog 4, which
            // confirms the number. removeDialog before showDialog forces onCreateDialog to rebuild
            // it, so the message uses the current fullNumber.
            if(SIPProvider.skipPhoneField){
                this.removeDialog(5);
                this.showDialog(5);
            } else {
                this.removeDialog(4);
                this.showDialog(4);
            }
        }

	}
	
	/**
	 * Clearing smsReceived lets the next PIN through; the number is emptied and the screen returns
	 * to number entry.
	 */
	public void onResend(View v) {
		smsReceived = false;
        numberField.setText("");
		resetViews();
	}

    public void onVoice(View v) {
        this.removeDialog(1);
        this.showDialog(1);
    }
	
	/**
	 * v is null when called from code. An empty PIN only shows a toast. Otherwise commit writes
	 * TEMP_PIN before ActivateRunnable is posted.
	 */
	public void onActivate(View v) {
		if (passwordField.getText().length()==0) {
			Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
			return;
		}
		
		prefs.edit()
		.putString("TEMP_PIN", passwordField.getText().toString())
		.commit();
		
		Handler handler = new Handler();
		handler.post(new ActivateRunnable());
	}
	
	/**
	 * Ids: 1 asks for the PIN by voice call, 4 confirms the SMS request, 5 offers the IMEI SMS,
	 * and 3 confirms exit; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 1:
			return new AlertDialog.Builder(this)
			.setIcon(GlideImageLoader.getInstance(this).getIcon())
			.setTitle(R.string.continue_button)
			.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), fullNumber, getString(R.string.app_name)))
			.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(1);
					// The voice-call request goes to the dialer as a "requesttype" broadcast.
					sendToDialer("requesttype", "voicecall");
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
				.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), fullNumber))
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(4);
						
						Handler handler = new Handler();
						handler.post(new SaveAndWaitRunnable());
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(4);
					}
				})
				.create();
				
				case 5:
					return new AlertDialog.Builder(this)
					.setIcon(GlideImageLoader.getInstance(this).getIcon())
					.setTitle(R.string.continue_button)
					.setMessage(R.string.signup_message_want_to_send_sms)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(5);
							
                            // pinSent is reset to false whichever button is pressed.
                            sendImeiSms();
                            pinSent = false;
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(5);
                            pinSent = false;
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
	 * Asks the dialer to restart its SIP provider; each signup timer calls this on every tick.
	 */
	final synchronized void sendRestartBroadcast() {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider","");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request code 110 applies the returned Country; a null
        // country is ignored.
        if (resultCode == RESULT_OK && requestCode == countryPickRequestCode) {

            Country country = data.getParcelableExtra("KEY_COUNTRY");
            if (country != null) {
                applyCountry(country);
            }
        }
    }

	private void applyCountry(Country country) {
        countryCodePicker.setCountryForNameCode(country.isoCode);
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
	 * The text is "IMEI:" plus the device IMEI. Once sent, the number is saved and waited on as in
	 * the number path; any exception shows a retry toast and nothing is saved.
	 */
	private void sendImeiSms() {
		String message = "IMEI:" + ThemeHelper.getImei(this);
		try {
			SmsManager.getDefault().sendTextMessage("01700000000", null, message, null, null);
			Toast.makeText(getApplicationContext(), R.string.sms_sent, Toast.LENGTH_LONG).show();
			Handler handler = new Handler();
			handler.post(new SaveAndWaitRunnable());
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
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

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * PIN-entry state: any old PIN is cleared and focus moves to the PIN field. The info text
	 * shows fullNumber.
	 */
	private void showPasswordViews() {
		signupButton.setVisibility(View.INVISIBLE);
		countryCodePicker.setVisibility(View.GONE);
		signupButton2.setVisibility(View.VISIBLE);
		resendButton.setVisibility(View.VISIBLE);
		noSmsButton.setVisibility(View.VISIBLE);

		numberField.setVisibility(View.GONE);
		passwordField.setVisibility(View.VISIBLE);
		passwordField.setText("");
		passwordField.requestFocus();

		titleView.setText(R.string.signup_text_2);
		infoView.setText(String.format(getString(R.string.signup_info_2), fullNumber));
	}

	// the service's answer to a PIN request or a verification
	private void onSignupAnswer(String requestType) {
		// "sms_ack" only shows a toast and leaves the timer and progress running.
		if ("sms_ack".equals(requestType)) {
			Toast.makeText(this, R.string.sms_sent, Toast.LENGTH_LONG).show();
			return;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// activating is read before it is reset, so a failed verification returns to PIN entry and
		// a failed signup request returns to number entry.
		boolean verifying = activating;
		activating = false;
		dismissProgress();
		if ("success".equals(requestType)) {
			finish();
		} else {
			smsReceived = false;
			Toast.makeText(this, R.string.signup_failed, Toast.LENGTH_LONG).show();
			if (verifying)
				showPasswordViews();
			else
				resetViews();
		}
	}

	/**
	 * A visible dialog only gets its message changed; otherwise a new indeterminate dialog is
	 * created.
	 */
	private void showProgress(String progressMessage) {
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.setMessage(progressMessage);
		else 
			progressDialog = ProgressDialog.show(SignupActivity.this, "", progressMessage, true);
	}


	/**
	 * Sets activating and replaces any running timer with a 60-second one that sends a restart
	 * broadcast about every 5 seconds; if no answer arrives, it closes the activity. The timer
	 * starts before the request is sent, so an early answer finds it and cancels it.
	 */
	final class ActivateRunnable implements Runnable {
		private ActivateRunnable() {}

		@Override
		public final void run() {
			activating = true;
			
			Log.d("Signup","OnActivateRunnable");
			showProgress(getString(R.string.singup_in_progress));
			
			
			if(timer!=null)
				timer.cancel();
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
					
					SignupActivity.this.finish();

				}
			};
			timer.start();

            sendToDialer("requesttype", "pinverification");
		}
	}
	
	/**
	 * Saves only the digits of fullNumber as both username and phone, so "+44 20" becomes "4420".
	 * It then sends "signup" and waits 120 seconds with restart broadcasts about every 5 seconds;
	 * on timeout it closes the progress dialog and switches to PIN entry so the user can type the
	 * PIN.
	 */
	final class SaveAndWaitRunnable implements Runnable {
		private SaveAndWaitRunnable() {}

		@Override
		public final void run() {
			prefs.edit()
			.putString("username",fullNumber.replaceAll("\\D", ""))
			.putString("phone",fullNumber.replaceAll("\\D", ""))
			.commit();

			showProgress(getString(R.string.waiting_for_sms));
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
					
					showPasswordViews();
				}
			};
			timer.start();
			
			
		}
	}

}
