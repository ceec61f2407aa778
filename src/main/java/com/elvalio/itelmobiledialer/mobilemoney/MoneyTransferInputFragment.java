/*
 * Collects the details of a money transfer (country, transaction type, account type, amount and
 * phone numbers) and sends the matching requests through the connection manager held statically on
 * MoneyTransferActivity. onCreateView builds the lists and spinner adapters that the refresh
 * methods later refill. onStart registers a broadcast receiver, fills the country spinner, and
 * either clears the inputs or restores earlier choices, depending on which fragment the user came
 * from. requestAmount, loadData and submitTransfer each start an AsyncTask that replaces the
 * shared ConnectionManager progress dialog, does the network call off the UI thread and shows a
 * connection alert when no connection is available. The receiver is registered in onStart and
 * removed in onStop.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;

public final class MoneyTransferInputFragment extends Fragment {
	int            amountStatus;
	String         accountNumber   = "";
	EditText       amountField;
	TextView       amountLabel;
	/**
	 * Set in onCreate and cleared in onPause; onStart refills and resets the fields only while it
	 * is true, so a pause/stop/start cycle keeps what the user typed and only re-arms the flag.
	 */
	boolean        isActive;
	AlertDialog.Builder alertBuilder;
	ArrayAdapter<String> countryAdapter;
	String         callerFragment;
	int            countryId = 0;
	EditText       notificationNumberField;
	EditText       transactionNumberField;
	ArrayList<String> transactionTypes;
	int            countryPosition;
	private int    countrySelectionIndex  = 0;
	private ImageButton accountContactButton;
	private ImageButton notificationContactButton;
	LinearLayout   accountNumberHolder;
	private ArrayList<String> accountTypes;
	ArrayList<ArrayList<String>> serviceAccountTypes;
	private Spinner accountTypeSpinner;
	private ArrayAdapter<String> accountTypeAdapter;
	private LinearLayout notificationNumberHolder;
	private ScrollView inputScrollView;
	/**
	 * True when the activity's previous fragment tag names the confirmation fragment; the refresh
	 * methods then restore spinner positions saved on the activity instead of using the defaults.
	 */
	boolean isConfirmMode      = false;
	private 		 boolean                    hasLoaded             = false;
	ArrayList<String> serviceTypes;
	/**
	 * Volatile because LoadDataTask writes it on a worker thread while
	 * SubmitTransferTask.onPreExecute reads it on the UI thread.
	 */
	public static volatile boolean        dataLoaded;
	private           BroadcastReceiver                    actionReceiver  = new InputReceiver(this);
	private 		 ArrayAdapter<String>                 transactionTypeAdapter;
	private ArrayList<Integer>                   accountTypeIds;
	private Spinner                              countrySpinner;
	Spinner                              transactionTypeSpinner;
	private int                        serviceSelectionIndex = 0;
	String         amount  = "";
	private                 Button                    submitButton;
	String                    notificationNumber     = "";
	private      Handler                    mainHandler;
	private          ArrayList<String>                   countries;
	public static ProgressDialog      progressDialog;
	boolean        requestingAmount   = false;
	
	/**
	 * Sends the amount request for the chosen country; the handler for the response is not in this
	 * class.
	 */
	private final class AmountRequestTask extends AsyncTask {
		
		private AmountRequestTask() {
		}
		
		protected final Object doInBackground(Object[] objectArray) {

			// Makes a single connect attempt when offline, then checks again so that a failed
			// attempt takes the NOT_CONNECTED path.
			if (!MoneyTransferActivity.connectionManager.isConnected()) {
				Log.v("Jonas", "not connected");
				MoneyTransferActivity.connectionManager.connect();

			}
			if (MoneyTransferActivity.connectionManager.isConnected()) {
				// A countryId of 0 (the value after a reset in onStart) sends nothing but still
				// returns null, so the progress dialog opened in onPreExecute stays up.
				if (countryId > 0) {
					Log.v("Jonas", "requesting.." + countryId);
					TransferRequestSender.sendAmountRequest(MoneyTransferActivity.connectionManager.getConnection(), ConnectionManager.userName, ConnectionManager.password, countryId + "");
				}
			} else {
				ConnectionManager.progressDialog.dismiss();
				return "NOT_CONNECTED";
			}
			return null;
			
		}
		
		protected final void onPostExecute(Object object) {
			
			// A null result means the request was sent or skipped; only the NOT_CONNECTED marker
			// leads to the alert.
			String s = (String) object;
			super.onPostExecute(s);
			if ((s != null && s.equals("NOT_CONNECTED"))) {
				if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
					ConnectionManager.progressDialog.dismiss();
				}
				alertBuilder = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.connection_closed_alert)).setPositiveButton(android.R.string.yes, new ConnectionAlertClickListener(MoneyTransferInputFragment.this));
				alertBuilder.show();
			}
		}
		
		protected final void onPreExecute() {
			super.onPreExecute();
			if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
				ConnectionManager.progressDialog.dismiss();
			}
			// Any dialog already showing is dismissed first, so only one shared progress dialog is
			// open at a time; this task does not close it on success.
			ConnectionManager.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
			ConnectionManager.progressDialog.setCancelable(true);
			// Set on the UI thread before doInBackground runs.
			requestingAmount = true;


		}
	}

	private final class LoadDataTask extends AsyncTask {
		
		private LoadDataTask() {
		}
		
		protected final Object doInBackground(Object[] objectArray) {
			// Connects unconditionally before checking, unlike AmountRequestTask, which connects
			// only when offline.
			MoneyTransferActivity.connectionManager.connect();
			if (!MoneyTransferActivity.connectionManager.isConnected()) {
				return "NOT_CONNECTED";
			} else {
				// Set before the list request is sent; once true, SubmitTransferTask reuses the
				// existing progress dialog instead of opening a new one.
				dataLoaded = true;
				TransferRequestSender.sendListRequest(MoneyTransferActivity.connectionManager.getConnection(), ConnectionManager.userName, ConnectionManager.password);
				return null;
			}
		}
		
		protected final void onPostExecute(Object object) {

			String s = (String) object;
			super.onPostExecute(s);
			if ("NOT_CONNECTED".equals(s)) {
				if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
					ConnectionManager.progressDialog.dismiss();
				}
				alertBuilder = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.connection_closed_alert)).setPositiveButton(android.R.string.yes, new ConnectionAlertClickListener(MoneyTransferInputFragment.this));
				alertBuilder.show();
			}
		}
		
		protected final void onPreExecute() {
			super.onPreExecute();
			if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
				ConnectionManager.progressDialog.dismiss();
			}
			ConnectionManager.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
			ConnectionManager.progressDialog.setCancelable(true);
		}
	}

	final class SubmitTransferTask extends AsyncTask {
		final MoneyTransferInputFragment fragment = MoneyTransferInputFragment.this;
		
		private SubmitTransferTask() {
		}
		
		/**
		 * Returns at once when offline, so onPostExecute shows the connection alert.
		 */
		protected final Object doInBackground(Object[] objectArray) {
			if (!MoneyTransferActivity.connectionManager.isConnected()) {
				return "NOT_CONNECTED";
			}

			if (MoneyTransferActivity.connectionManager.isConnected()) {
				// Clears the activity's shared transfer and bank records before the new request,
				// so stale values from an earlier transfer are not carried over.
				if (MoneyTransferActivity.transferData != null) {
					MoneyTransferActivity.transferData.clear();
				}
				if (MoneyTransferActivity.bankData != null) {
					MoneyTransferActivity.bankData.clear();
					// bankData is filled only when both spinners have a selection; both
					// transactionNumber and number take the accountNumber field, not the text of
					// transactionNumberField.
					if (transactionTypeSpinner.getSelectedItem() != null && accountTypeSpinner.getSelectedItem() != null) {
						MoneyTransferActivity.bankData.countryCode = countryId + "";
						MoneyTransferActivity.bankData.accountType = accountTypeSpinner.getSelectedItem().toString();
						MoneyTransferActivity.bankData.transactionType = transactionTypeSpinner.getSelectedItem().toString();
						MoneyTransferActivity.bankData.amount = amountField.getText().toString();
						MoneyTransferActivity.bankData.transactionNumber = accountNumber;
						MoneyTransferActivity.bankData.number = accountNumber;
						MoneyTransferActivity.bankData.notificationNumber = notificationNumber;
					}
				}
				if (transactionTypeSpinner.getSelectedItem() != null && accountTypeSpinner.getSelectedItem() != null) {

					// A null notification number is sent as an empty string, so the request always
					// carries a value in that position.
					if (notificationNumber != null) {
						TransferRequestSender.sendTransferRequest(MoneyTransferActivity.connectionManager.getConnection(), ConnectionManager.userName, ConnectionManager.password, countryId + "", transactionTypeSpinner.getSelectedItem().toString(), accountTypeSpinner.getSelectedItem().toString(), amountField.getText().toString(), notificationNumber);
					} else {
						TransferRequestSender.sendTransferRequest(MoneyTransferActivity.connectionManager.getConnection(), ConnectionManager.userName, ConnectionManager.password, countryId + "", transactionTypeSpinner.getSelectedItem().toString(), accountTypeSpinner.getSelectedItem().toString(), amountField.getText().toString(), "");
					}
				}
			} else {
				ConnectionManager.progressDialog.dismiss();
				mainHandler.post(new ConnectionClosedRunnable(this));
			}

			return null;
		}
		
		protected final void onPostExecute(Object object) {
			String s = (String) object;
			super.onPostExecute(s);
			if ("NOT_CONNECTED".equals(s)) {
				if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing()) {
					ConnectionManager.progressDialog.dismiss();
				}
				alertBuilder = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.connection_closed_alert)).setPositiveButton(android.R.string.yes, new ConnectionAlertClickListener(MoneyTransferInputFragment.this));
				alertBuilder.show();
			}
		}
		
		protected final void onPreExecute() {
			super.onPreExecute();
			// With dataLoaded true, the dialog already showing is kept and no new one is opened.
			if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing() && !dataLoaded) {
				ConnectionManager.progressDialog.dismiss();
			}
			if (!dataLoaded) {
				ConnectionManager.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data), getString(R.string.please_wait));
				ConnectionManager.progressDialog.setCancelable(true);
			}
			((MoneyTransferActivity) getActivity()).countryIndex = countrySpinner.getSelectedItemPosition();
			((MoneyTransferActivity) getActivity()).transactionTypeIndex = transactionTypeSpinner.getSelectedItemPosition();
			((MoneyTransferActivity) getActivity()).accountTypeIndex = accountTypeSpinner.getSelectedItemPosition();
		}
	}

	/**
	 * Refills the transaction type list from the connection manager's bankInfo, selects an entry
	 * and then loads the account types for that entry. Needs the lists and adapters made in
	 * onCreateView.
	 */
	final void refreshTransactionTypes() {
		// The lists are cleared and refilled in place because the adapters keep references to
		// these same list objects.
		transactionTypes.clear();
		accountTypes.clear();
		accountTypeIds.clear();
		serviceTypes = MoneyTransferActivity.connectionManager.bankInfo.serviceTypes;
		if (serviceTypes != null && serviceTypes.size() > 0) {
			int index = 0;
			
			while (true) {
				int count = MoneyTransferInputFragment.this.serviceTypes.size();
				if (index >= count) {
					break;
				}
				
				transactionTypes.add(serviceTypes.get(index));
				++index;
			}
		}
		
		transactionTypeAdapter.notifyDataSetChanged();
		MoneyTransferInputFragment.this.accountTypeAdapter.notifyDataSetChanged();
		int selectedIndex = 0;
		// The saved index is used only when it is within range; for example, a saved index of 3
		// with two service types falls back to 0.
		if (isConfirmMode && ((MoneyTransferActivity) getActivity()).transactionTypeIndex < transactionTypes.size()) {
			selectedIndex = ((MoneyTransferActivity) getActivity()).transactionTypeIndex;
		}
		transactionTypeSpinner.setSelection(selectedIndex);
		// Without service types the account list stays empty, because it was cleared above.
		if (serviceTypes != null && serviceTypes.size() > 0) {
			refreshAccountTypes(serviceTypes.get(selectedIndex));
		}
	}
	
	/**
	 * Looks up serviceName by a linear search in bankInfo.serviceTypes and uses the index found to
	 * pick the matching entry of serviceAccountTypes, which is read as a list parallel to the
	 * service types.
	 */
	void refreshAccountTypes(String serviceName) {
		accountTypes.clear();
		accountTypeIds.clear();
		serviceTypes = MoneyTransferActivity.connectionManager.bankInfo.serviceTypes;
		serviceAccountTypes = MoneyTransferActivity.connectionManager.bankInfo.serviceAccountTypes;
		int i = 0;
		int index = -1;

		while (i < serviceTypes.size()) {
			if (serviceTypes.get(i).equals(serviceName)) {
				index = i;
				break;
			}
			i++;
		}

		// When the name is not found, a toast is shown and the method returns with the account
		// lists left cleared.
		if (index == -1) {
			Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
			return;
		}

		if (serviceAccountTypes != null && serviceAccountTypes.size() > 0) {
			// For example, with service types [A, B] and serviceName B, the index is 1, so the
			// account types come from serviceAccountTypes.get(1).
			ArrayList<String> serviceAccountTypes = this.serviceAccountTypes.get(index);
			if (serviceAccountTypes.size() > 0) {
				for (int j = 0; j < serviceAccountTypes.size(); j++) {
					accountTypes.add(serviceAccountTypes.get(j));
				}
			}
		}
		accountTypeAdapter.notifyDataSetChanged();
		int selectedIndex = 0;
		// In confirm mode the position saved by SubmitTransferTask is selected; otherwise the
		// first account type is selected.
		if (isConfirmMode) {
			selectedIndex = ((MoneyTransferActivity) getActivity()).accountTypeIndex;
		}
		accountTypeSpinner.setSelection(selectedIndex);
	}
	
	public final void submitTransfer() {
		new SubmitTransferTask().execute();
	}

	void requestAmount(int position) {
		// The spinner position maps to the activity's itemList by index, because refreshCountries
		// builds the country names in that same order; position 2 selects the id of
		// itemList.get(2).
		countryId = ((MoneyTransferActivity) getActivity()).itemList.get(position).getId();
		new AmountRequestTask().execute();
	}

	void loadData() {
		new LoadDataTask().execute();
	}

	/**
	 * The positive button has no listener, so it only closes the dialog.
	 */
	static void showAlert(MoneyTransferInputFragment fragment, String message) {
		fragment.alertBuilder = new AlertDialog.Builder(fragment.getActivity()).setMessage(message).setPositiveButton(android.R.string.yes, null);
		fragment.alertBuilder.show();
	}

	/**
	 * Shows a fresh shared progress dialog and stores it in ConnectionManager, then asks the
	 * connection manager to reconnect; nothing is submitted here.
	 */
	static void connectAndSubmit(MoneyTransferInputFragment fragment) {
		ConnectionManager.progressDialog = ProgressDialog.show(fragment.getActivity(), fragment.getString(R.string.getting_data), fragment.getString(R.string.please_wait));
		MoneyTransferActivity.connectionManager.reconnect();
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String contactNumber = "";
			// 12321: contact picked for the transaction number, 12323: for the notification number
			if (requestCode == 12321) {
				contactNumber = ContactPicker.getInstance().getNumber(getActivity().getApplicationContext(), data.getData());
				if (contactNumber != null) {
					// All non-digit characters are removed, so a picked number such as "+12
					// 345-67" becomes "1234567". A null lookup result leaves the field unchanged.
					contactNumber = contactNumber.replaceAll("\\D", "");
					transactionNumberField.setText(contactNumber);
				}
			} else if (requestCode == 12323) {
				contactNumber = ContactPicker.getInstance().getNumber(getActivity().getApplicationContext(), data.getData());
				if (contactNumber != null) {
					contactNumber = contactNumber.replaceAll("\\D", "");
					notificationNumberField.setText(contactNumber);
				}
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActive = true;
		
		// Reads the tag of the fragment shown before this one; isConfirmMode depends on it.
		callerFragment = ((MoneyTransferActivity) getActivity()).previousFragmentTag;
		isConfirmMode = "MoneyTransferConfirmFragment".equals(callerFragment);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.money_transfer_input_layout, parent, false);
		// These lists are handed to the ArrayAdapters below, so they must exist before any refresh
		// method runs, and they are refilled rather than replaced.
		countries = new ArrayList<String>();
		transactionTypes = new ArrayList<String>();
		accountTypes = new ArrayList<String>();
		accountTypeIds = new ArrayList<Integer>();
		serviceTypes = new ArrayList<String>();
		serviceAccountTypes = new ArrayList<ArrayList<String>>();
		
		inputScrollView = (ScrollView) view.findViewById(R.id.input_holder);
		accountNumberHolder = (LinearLayout) view.findViewById(R.id.account_number_holder);
		notificationNumberHolder = (LinearLayout) view.findViewById(R.id.notification_number_holder);
		
		accountContactButton = (ImageButton) view.findViewById(R.id.contact_picker);
		accountContactButton.setOnClickListener(new ContactPickerClickListener(MoneyTransferInputFragment.this));
		notificationContactButton = (ImageButton) view.findViewById(R.id.notification_contact_picker);
		notificationContactButton.setOnClickListener(new NotificationContactClickListener(MoneyTransferInputFragment.this));
		amountLabel = (TextView) view.findViewById(R.id.amount_label);
		transactionNumberField = (EditText) view.findViewById(R.id.transaction_number);
		amountField = (EditText) view.findViewById(R.id.amount);
		notificationNumberField = (EditText) view.findViewById(R.id.notification_number);
		countrySpinner = (Spinner) view.findViewById(R.id.country_name);
		countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(MoneyTransferInputFragment.this));
		countryAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, countries);
		countrySpinner.setAdapter(countryAdapter);
		transactionTypeSpinner = (Spinner) view.findViewById(R.id.transaction_type);
		transactionTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, transactionTypes);
		transactionTypeSpinner.setAdapter(transactionTypeAdapter);
		accountTypeSpinner = (Spinner) view.findViewById(R.id.account_type);
		accountTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, accountTypes);
		accountTypeSpinner.setAdapter(accountTypeAdapter);
		transactionTypeSpinner.setOnItemSelectedListener(new TransactionTypeSelectedListener(MoneyTransferInputFragment.this));
		submitButton = (Button) view.findViewById(R.id.submit_button);
		submitButton.setOnClickListener(new SubmitClickListener(MoneyTransferInputFragment.this));
		
		return view;
	}
	
	@Override
	public final void onStart() {
		super.onStart();
		// Created in onStart on the main thread, so tasks can post work back to the UI thread
		// through it.
		mainHandler = new Handler();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bank_list_action");
		intentFilter.addAction("counrty_list_action");
		intentFilter.addAction("login_success_action");
		intentFilter.addAction("retry_amount_request_action");

		// Registered here and unregistered in onStop, so broadcasts are handled only while the
		// fragment is started.
		getActivity().registerReceiver(actionReceiver, intentFilter);
		if (isActive) {
			// Rebuilds the country list first; in confirm mode the saved country position
			// overrides the 0 passed here.
			refreshCountries(0);
			// Coming from the report fragment, every input and id is reset so that a new transfer
			// starts empty.
			if (callerFragment.equals("MoneyTransferReportFragment")) {
				countryId = 0;
				countrySelectionIndex = 0;
				serviceSelectionIndex = 0;
				accountNumber = "";
				amount = "";
				notificationNumber = "";
				transactionNumberField.setText("");
				amountField.setText("");
				notificationNumberField.setText("");
			} else if (callerFragment.equals("MoneyTransferConfirmFragment")) {
				// Coming from the confirmation fragment, the transaction and account types are
				// reloaded with their saved positions.
				refreshTransactionTypes();
			}
		} else {
			isActive = true;
		}
	}
	
	@Override
	public final void onPause() {
		super.onPause();
		isActive = false;
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that case is ignored.
		try {
			getActivity().unregisterReceiver(actionReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Rebuilds the country names from the activity's itemList in index order, which keeps spinner
	 * positions in line with itemList for requestAmount.
	 */
	void refreshCountries(int selectedCountryIndex) {
		countries.clear();
		int index = 0;
		
		while (true) {
			int count = ((MoneyTransferActivity) MoneyTransferInputFragment.this.getActivity()).itemList.size();
			if (index >= count) {
				break;
			}
			
			countries.add(((MoneyTransferActivity) MoneyTransferInputFragment.this.getActivity()).itemList.get(index).getName());
			++index;
		}
		
		MoneyTransferInputFragment.this.countryAdapter.notifyDataSetChanged();
		int selection = selectedCountryIndex;
		// In confirm mode the argument is ignored and the activity's saved countryIndex is used
		// instead.
		if (MoneyTransferInputFragment.this.isConfirmMode) {
			selection = ((MoneyTransferActivity) MoneyTransferInputFragment.this.getActivity()).countryIndex;
		}
		
		countrySpinner.setSelection(selection);
	}
}
