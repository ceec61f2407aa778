/*
 * Lets the user invite phone contacts to the app by SMS or e-mail. The activity hosts a pager
 * whose fragment lists contacts from a query sorted by display name, with a search box, per-row
 * checkboxes and letter section headers. The fragment's invite buttons copy the adapter's checked
 * contact ids into selectedContactIds and then open a numbered dialog. That dialog either confirms
 * sending to those contacts or, when none are checked, asks for one number or address typed in by
 * hand. The static helpers collect numbers or addresses per contact id and send the invitation
 * text, with every "name" replaced by the app name.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.itelmobiledialer.util.SectionScrollListener;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class InviteFriendsActivity extends FragmentActivity {

	private final String TAG = "InviteFriendsActivity";
	
	private androidx.viewpager.widget.ViewPager viewPager;
	private androidx.fragment.app.FragmentPagerAdapter pagerAdapter;
	/**
	 * Written by the fragment's onClick, just before dialogs 101 or 102 are shown. It is the
	 * adapter's own checked-id list, so it tracks later checkbox changes; a recreated activity
	 * takes a copy from the saved state, for the dialog that comes back with it.
	 */
	ArrayList<Long> selectedContactIds;
	private SharedPreferences preferences;
	/**
	 * Static so the adapter can check the list's scroll state while binding rows; it is set when
	 * the fragment sets up its list.
	 */
	private static SectionScrollListener scrollListener;
	/**
	 * Application context captured when the fragment inflates its view; the adapter uses its
	 * content resolver to open contact photos.
	 */
	private static Context appContext;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends_main_layout);

		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		if (savedInstanceState != null) {
			selectedContactIds = (ArrayList<Long>) savedInstanceState.getSerializable("selectedContactIds");
		}
		
		ImageView backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
		GlideImageLoader.getInstance(this).loadBackground(this, backgroundImageView,
				getString(R.string.background_file_name));

		viewPager = (androidx.viewpager.widget.ViewPager) findViewById(R.id.viewPager);
		pagerAdapter = new InvitePagerAdapter(this, getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(0);

		// Must be assigned before the status calls below, because both post their updates through
		// this handler.
		handler = new Handler();
		
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
		
		setStatusText(ITelMobileDialerGUI.balanceTitle);
		setActiveIndicator(SIPProvider.registered);
		
		// When the stun info reports no VOIP, the registration status view is hidden but keeps its
		// space in the layout.
		if(!SIPProvider.getStunInfo().VOIP){
			findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("selectedContactIds", selectedContactIds);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
        AlertDialog confirmDialog;
		AlertDialog.Builder alertBuilder;

		
		switch (dialogId) {

		case 101:
			confirmDialog = new AlertDialog.Builder(this)
					.setIcon(GlideImageLoader.getInstance(this).getIcon())
					.setMessage(getString(R.string.send_sms_confirmation)).setTitle(getString(R.string.send_sms_title))
					.setPositiveButton(getString(R.string.yes_button), new SmsConfirmListener(this))
					.setNegativeButton(getString(R.string.no_button), null).create();

			return confirmDialog;

		// Only contacts that have an address count; with none, a toast is shown, no dialog is
		// built and the method falls through to return null.
		case 102:
			ArrayList<String> emails = new ArrayList<String>();

			for (int i = 0; i < selectedContactIds.size(); i++) {
				String email = ContactHelper.getEmailAddress(this, selectedContactIds.get(i));
				if (email != null) {
					emails.add(email);
				}
			}

			if (emails.size() == 0) {
				Toast.makeText(this, getString(R.string.no_email_alert), 2000).show();
			} else {
				confirmDialog = new AlertDialog.Builder(this).setIcon(GlideImageLoader.getInstance(this).getIcon())
						.setMessage(getString(R.string.send_email_confirmation)).setTitle(getString(R.string.send_email_title))
						.setPositiveButton(getString(R.string.yes_button), new EmailConfirmListener(this))
						.setNegativeButton(getString(R.string.no_button), null).create();

				return confirmDialog;
			}
			
			break;

		case 103:
			String title  = getString(R.string.enter_number_title);
			String msg  = getString(R.string.enter_number_content);
			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setIcon(GlideImageLoader.getInstance(this).getIcon()).setTitle(title);                       

			EditText input = new EditText(this);
			// Restricts the typed value to digits; the OK listener receives this same field so it
			// can read what was entered.
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setHint(msg);
			
			alertBuilder.setPositiveButton(android.R.string.ok,
					new SmsInviteClickListener(this, input));
			alertBuilder.setOnCancelListener(new SmsCancelListener(this));

			AlertDialog alertDialog = alertBuilder.create();
			// Places the input inside the dialog with 10 pixels of spacing on each side.
			alertDialog.setView(input, 10, 10, 10, 10);
			return alertDialog;

		// Same as 103 but for an e-mail address, with an explicit cancel button as well as a
		// separate listener for back-key cancellation.
		case 104:
			title = getString(R.string.enter_email_title);
			msg = getString(R.string.enter_email_content);
			alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setIcon(GlideImageLoader.getInstance(this).getIcon()).setTitle(title);                       

			input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			input.setHint(msg);
			alertBuilder.setPositiveButton(android.R.string.ok,
					new EmailInviteClickListener(this, input));
			alertBuilder.setNegativeButton(R.string.cancel, new EmailCancelListener(this));
			alertBuilder.setOnCancelListener(new EmailDismissListener(this));
			alertDialog = alertBuilder.create();
			alertDialog.setView(input, 10, 10, 10, 10);
			return alertDialog;

		default:
			break;

		}
		return null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.send_sms:
            	removeDialog(103);
            	showDialog(103);
                break;
            case R.id.send_email:
            	removeDialog(104);
            	showDialog(104);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Posts the text update rather than applying it, so it may be called from any thread once
	 * onCreate has created the handler.
	 */
	public final void setStatusText(String text) {
        handler.post(new StatusUpdateRunnable(this, text));
    }
    
    private Handler handler;
    
    /**
     * Maps the flag to the active or inactive drawable and posts the image change the same way as
     * setStatusText.
     */
    public final void setActiveIndicator(boolean isActive) {
        int imageId = (isActive)? R.drawable.active : R.drawable.inactive;
        handler.post(new InviteStatusUpdater(this, imageId));
    }
    
    private BroadcastReceiver receiver = new InviteReceiver(this);

	/** Sends the invitation text by SMS to the first phone number of each given contact. */
	static void sendSmsInvitation(InviteFriendsActivity activity, ArrayList<Long> contactIds) {
		ArrayList<String> numbers = new ArrayList<String>();

		for (int i = 0; i < contactIds.size(); i++) {
			long contactId = contactIds.get(i);
			String number = null;
			Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = { "_id", "contact_id", "data1", "data2" };
			String selection = "contact_id = '" + contactId + "'";
			Cursor cursor = activity.getContentResolver().query(uri, projection, selection, null,
					"data1 COLLATE LOCALIZED ASC");
			Log.d("result found", "" + cursor.getCount());
			int numberIndex = cursor.getColumnIndex("data1");
			if (cursor.moveToNext()) {
				number = cursor.getString(numberIndex);
			}
			cursor.close();
			if (number != null) {
				numbers.add(number);
			}
		}

		if (numbers.size() != 0) {
			String[] recipients = numbers.toArray(new String[numbers.size()]);
			// The recipients, the "sendsms" marker and the composed text go out as a broadcast
			// with the app's dialer GUI action, instead of directly to an SMS API.
			Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
			intent.putExtra("sendsms", "");
			intent.putExtra("to1", recipients);
			intent.putExtra("compose", activity.getString(R.string.sms_content)
					.replaceAll("name", activity.getString(R.string.app_name)));
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}

	/** Opens an e-mail composer with the invitation text for every given contact that has an e-mail address. */
	static void sendEmailInvitation(InviteFriendsActivity activity, ArrayList<Long> contactIds) {
		ArrayList<String> emails = new ArrayList<String>();

		for (int i = 0; i < contactIds.size(); i++) {
			// Uses the same lookup as dialog 102, so the recipients match the ones that made that
			// dialog appear.
			String email = ContactHelper.getEmailAddress(activity, contactIds.get(i));
			if (email != null) {
				emails.add(email);
			}
		}

		if (emails.size() != 0) {
			String[] recipients = emails.toArray(new String[emails.size()]);
			// Hands the text to whatever app accepts a SEND intent, with the subject and the
			// recipient array as standard extras.
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.email_subject));
			intent.putExtra("android.intent.extra.TEXT", activity.getString(R.string.sms_content)
					.replaceAll("name", activity.getString(R.string.app_name)));
			intent.putExtra("android.intent.extra.EMAIL", recipients);
			activity.startActivity(intent);
		}
	}

	/**
	 * Cached row views kept as the row's tag, so binding does not have to look them up again;
	 * contactId records which contact the row last showed.
	 */
	final static class ViewHolder {
		long contactId;
		boolean showHeader;
		View rowView;
		TextView name;
		android.widget.CheckBox checkBox;
		ImageView photo;
	}

	final class ContactsAdapter extends CursorAdapter {
		
		/**
		 * Ids of the contacts whose boxes are ticked. It is held here rather than in the rows
		 * because rows are reused while scrolling.
		 */
		ArrayList<Long> checkedIds = null;

		public ContactsAdapter() {
			super(InviteFriendsActivity.this, null, false);
			checkedIds = new ArrayList<Long>();
		}

		public final ArrayList<Long> getCheckedIds() {
			return checkedIds;
		}

		/**
		 * A row starts a new letter section when it is the first row or its first letter differs
		 * from the previous row's, ignoring case. For example, "alice" then "Adam" share a
		 * section, but "Adam" then "Bob" do not. The cursor is moved back to its own position
		 * afterwards, because the caller goes on to read the current row.
		 */
		private boolean isSectionStart(Cursor cursor) {
			int position = cursor.getPosition();
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			String prevName = "";
			// On the first row this move fails, so prevName stays empty and the row is treated as
			// a section start.
			if (cursor.moveToPosition(position - 1))
				prevName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			cursor.moveToPosition(position);

			return prevName.equalsIgnoreCase("")
					|| !name.toUpperCase(Locale.ENGLISH).substring(0, 1)
							.equalsIgnoreCase(prevName.toUpperCase().substring(0, 1));
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {
			if (cursor == null) {
				return;
			}

			boolean isRowStart = isSectionStart(cursor);

			ViewHolder holder = (ViewHolder) view.getTag();

			holder.showHeader = false;
			if (isRowStart) {
				holder.showHeader = true;
			}

			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));

			holder.contactId = id;
			holder.name.setText(name);

			if (checkedIds.contains(id)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			
			// A new listener is attached on every bind, tied to this adapter, after the box has
			// been set to the stored state.
			holder.checkBox.setOnCheckedChangeListener(new ContactCheckListener(this));

			// While the list is flinging, rows get the placeholder image, so no contact photo is
			// decoded during fast scrolls; other rows decode the photo only if the contact has a
			// photo id.
			if (scrollListener.getScrollState() == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.person));
			} else {

				if (photoId != null) {
					Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,  id);
					InputStream photoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(appContext.getContentResolver(),
							person);
					holder.photo.setImageBitmap(BitmapFactory.decodeStream(photoInputStream));
					if (photoInputStream != null) {
						try {
							photoInputStream.close();
						} catch (IOException e) {
						}
					}
				} else
					holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.person));
			}
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view;
			ViewHolder holder;

			view = getLayoutInflater().inflate(R.layout.invite_friends_row, null);
			
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.tvName);
			holder.checkBox = (CheckBox) view.findViewById(R.id.invite);
			holder.photo = (ImageView) view.findViewById(R.id.contact_image);
			holder.rowView = view;
			holder.showHeader = isSectionStart(cursor);
			
			view.setTag(holder);
			
			return view;
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return false;
		}

	}

	/**
	 * Shows the searchable contact list and the two invite buttons; it loads the list through the
	 * loader callbacks below.
	 */
	public static final class InviteFriendsFragment extends ListFragment implements
			View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
		
		private ListView listView = null;

		private EditText searchText = null;

		private Handler handler = null;

		private ViewGroup rootView = null;

		private String[] projection = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_ID };
		
		private Bundle savedState;

		/**
		 * Current filter, or null when the box is empty; null and "" are treated as no filter.
		 */
		String searchQuery;

		ContactsAdapter adapter;

		private final class SearchTextWatcher implements TextWatcher {

			private SearchTextWatcher() {
			}

			@Override
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
				String newFilter = searchText.getText().toString();
				if (TextUtils.isEmpty(newFilter)) {
					newFilter = null;
				}

				if ((searchQuery == null && newFilter == null) || (searchQuery != null && searchQuery.equals(newFilter))) {
					return;
				}
				searchQuery = newFilter;
				LoaderManager.getInstance(InviteFriendsFragment.this).restartLoader(0, null, InviteFriendsFragment.this);
			}

			@Override
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public final void afterTextChanged(Editable s) {
			}

		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			rootView = (ViewGroup) inflater.inflate(R.layout.invite_friends_layout, null);
			// Stored in the activity's static field, which the adapter's photo loading relies on.
			InviteFriendsActivity.appContext = inflater.getContext().getApplicationContext();

			return rootView;
		}

		@Override
		public final void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			savedState = savedInstanceState;
			
			handler = new Handler();

			searchText = (EditText) rootView.findViewById(R.id.searchText);
			searchText.addTextChangedListener(new SearchTextWatcher());

			listView = (ListView) rootView.findViewById(android.R.id.list);

			adapter = ((InviteFriendsActivity) getActivity()).new ContactsAdapter();

			listView.setAdapter(adapter);
			// The listener is made for this adapter and shared through the activity's static
			// field, so the adapter can read the scroll state while binding.
			InviteFriendsActivity.scrollListener = new SectionScrollListener(adapter);
			listView.setOnScrollListener(InviteFriendsActivity.scrollListener);

			rootView.findViewById(R.id.invite_by_sms).setOnClickListener(this);
			rootView.findViewById(R.id.invite_by_email).setOnClickListener(this);

			// Loading is posted to run after this setup has finished, instead of running it
			// inline.
			handler.post(new LoadContactsRunnable(this));
		}
		
		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public final void onClick(View view) {
			int id = view.getId();

			Log.i("Button Pressed", "Button id: " + id);

			((InviteFriendsActivity) getActivity()).selectedContactIds = ((ContactsAdapter) listView.getAdapter()).getCheckedIds();

			if (((InviteFriendsActivity) getActivity()).selectedContactIds.size() == 0) {
				switch (id) {
				case R.id.invite_by_sms:
					((InviteFriendsActivity) getActivity()).removeDialog(103);
					((InviteFriendsActivity) getActivity()).showDialog(103);
					break;
				case R.id.invite_by_email:
					((InviteFriendsActivity) getActivity()).removeDialog(104);
					((InviteFriendsActivity) getActivity()).showDialog(104);
					break;
				}
				return;
			} else {
				switch (id) {
				case R.id.invite_by_sms:
					((InviteFriendsActivity) getActivity()).removeDialog(101);
					((InviteFriendsActivity) getActivity()).showDialog(101);
					break;
				case R.id.invite_by_email:
					((InviteFriendsActivity) getActivity()).removeDialog(102);
					((InviteFriendsActivity) getActivity()).showDialog(102);
					break;
				}
				return;
			}
		}

		@Override
		public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
			if (searchText != null) {
				searchQuery = searchText.getText().toString();
			}

			Uri contentUri = ((searchQuery == null || searchQuery.equals("")) ? ContactsContract.Contacts.CONTENT_URI : Uri
					.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchQuery)));

			return new CursorLoader(
					getActivity(),
					contentUri,
					projection,
					"((display_name NOTNULL) AND (has_phone_number=1) AND (display_name != '' ))", null,
					(ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"));
		}

		@Override
		public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			adapter.swapCursor(data);
		}

		@Override
		public final void onLoaderReset(Loader<Cursor> loader) {
			adapter.swapCursor(null);
		}

	}

}
