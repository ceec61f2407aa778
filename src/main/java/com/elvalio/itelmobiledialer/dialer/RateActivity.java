/*
 * Looks up the call rate for a number the user enters and shows how long the current balance lasts
 * at that rate. Each edit clears the output and sends the text as get_rate_duration on the
 * dialer's local action. The reply returns on the dialpad action as rate_duration, and showRate
 * turns it into a minutes display. The same receiver also feeds dialpad digits and backspaces into
 * the input, and a picked contact can fill it too.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.LinkedList;
import java.util.List;

public class RateActivity extends BaseActivity {

	Toolbar toolbar;
	EditText inputView;
	TextView outputView;
	/**
	 * Consumed by onCreateDialog, which removes element 0 as the title and offers the rest as
	 * choices. It must therefore be refilled with a title followed by options before each dialog
	 * is created.
	 */
	List<String> dialogOptions = new LinkedList<String>();
	BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A rate reply is handled first and returns without touching the input or its cursor.
			if(intent.hasExtra("rate_duration")) {
				showRate(intent.getStringExtra("rate_duration"));
				return;
			}
			// Backspace drops the last character, and on an empty field it sets the same empty
			// text. Either way setText fires onTextChanged, which clears the output and, when text
			// remains, requests a new rate.
			if(intent.getBooleanExtra("backspace", false)){
				String text = inputView.getText().toString();
				if(text.length() > 0)
					text = text.substring(0, text.length() - 1);
				inputView.setText(text);
				BaseActivity.playBackspaceSound();
			} else if(intent.hasExtra("button") && !intent.getBooleanExtra("longclick", false)){
				BaseActivity.playDTMFSound(intent.getIntExtra("button", 0));
				inputView.append(String.valueOf(intent.getIntExtra("button", 0)));
			}
			// Keeps the cursor at the end after each change.
			inputView.setSelection(inputView.getText().length());
			
		}
	};
	private SharedPreferences preferences;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences("MobileDialer",
				Context.MODE_PRIVATE);
		ThemeHelper.applyTheme(this);
		setContentView(R.layout.activity_rate);
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setTitle(getString(R.string.title_rates));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		inputView = (EditText)findViewById(R.id.input);
		outputView = (TextView)findViewById(R.id.output);
		
		handler = new Handler();
		
		// Registered here and unregistered in onDestroy, so dialpad input and rate replies reach
		// this screen for its whole lifetime.
		LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		inputView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The output is cleared before each request so a stale result never sits beside
				// new input. An empty field sends no request.
				outputView.setText("");
				if(s.length() > 0) {
					Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
					intent.putExtra("get_rate_duration", s.toString());
					LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(intent);
				}
			}
		});
		
		

		inputView.requestFocus();
		
	}
	
	void showRate(String rate) {
		// A reply is dropped if the field was emptied in the meantime, if it is null, or if it
		// equals the undefined string; the output is then cleared.
		if(inputView.length() == 0 || rate == null || rate.equalsIgnoreCase(getString(R.string.undefined))) {
			outputView.setText("");
			return;
		}
		String duration = "";
		try {
			// Minutes are balance divided by rate, and the fraction becomes whole seconds. For
			// example, balance 10 and rate 8 give 1.25 minutes, sec 15, shown as 1:15 min; balance
			// 9 and rate 8 give 1.125, sec 7, padded to 1:07 min.
			float minutes = Float.parseFloat(SIPProvider.balance) / Float.parseFloat(rate);
			int sec = (int) ((minutes - (int) minutes) * 60);
			duration = (int) minutes + ":" + (sec < 10 ? "0" + sec : sec) + " min";
		} catch (NumberFormatException | NullPointerException e) {
		}
		// If the balance or rate is missing or not a number, the parse throws, duration stays
		// empty, and only the rate line shows a value.
		outputView.setText(getString(R.string.rate) + rate + "\n" + getString(R.string.duration) + duration);
	}

	@Override
	protected void onResume() {
		// Requests the soft keyboard for the input on every resume; SHOW_IMPLICIT leaves the
		// system free to decline.
		super.onResume();
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
	}
	
	@Override
	protected void onDestroy() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
		super.onDestroy();
		
	}


	/**
	 * Only the add_contact view is handled: its id is passed to startPick, and the chosen contact
	 * comes back through onActivityResult.
	 */
	public void onClick(View v) {
		
		if(v.getId() == R.id.add_contact) {
			ContactPicker.getInstance().startPick(this, v.getId());
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Any successful result is treated as a contact pick, whatever its request code.
		// Non-digits are stripped, so +1 (555) 010-0000 becomes 15550100000; setting the text then
		// triggers a rate request.
		if(resultCode == RESULT_OK) {
			
			String rawNumber = ContactPicker.getInstance().getNumber(getApplicationContext(), data.getData());
			if(rawNumber != null) {
				inputView.setText(rawNumber.replaceAll("\\D", ""));
			} else
				Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
			
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		String title = dialogOptions.remove(0);
		AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(title)
							.setIcon(GlideImageLoader.getInstance(this).getIcon())
							.setItems(dialogOptions.toArray(new String[0]), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							
							Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							// Choice 0 sends the entered number as call and any other choice as
							// call_outcell, both on the dialer's local action.
							if(which == 0)
								intent.putExtra("call", inputView.getText().toString());
							else
								intent.putExtra("call_outcell", inputView.getText().toString());
							
							LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(intent);
							
						}
					}).create();
		
		return dialog;
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the screen directly; other keys return false without calling super.
			finish();
			return true;
		default:
			return false;
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow behaves like Back, and the item is still passed to super afterwards.
		if(item.getItemId() == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}

}
