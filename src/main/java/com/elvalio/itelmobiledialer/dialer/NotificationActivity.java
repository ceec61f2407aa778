/*
 * Lists stored notifications through a cursor loader and, when the launching intent carries a
 * pushed message, forwards it to a dialog screen. onCreate sets up the adapter and starts loader
 * 0, whose NotificationLoader cursor reaches the adapter through onLoadFinished, and then inspects
 * the intent. Each row shows sender, message text and time. A long press on the message offers a
 * menu whose first item copies the text.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.text.DateFormat;
import java.util.Date;

public class NotificationActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private final String logTag = NotificationActivity.class.getSimpleName();
	private Handler handler;
	private NotificationCursorAdapter adapter;
	private SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_notification);
		
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		ImageView backgroundImageView = (ImageView)findViewById(R.id.background_image_view);
		GlideImageLoader.getInstance(this).loadBackground(this, backgroundImageView, getString(R.string.background_file_name));
		
		
		handler = new Handler();
		
		adapter = new NotificationCursorAdapter();
		ListView notificationList = (ListView)findViewById(R.id.list_notifications);
		notificationList.setAdapter(adapter);
		
		ImageButton buttonBack = (ImageButton) findViewById(R.id.back_button);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				onBackPressed();
				
			}
		});
		
		// Loader id 0 is the only loader; onCreateLoader ignores the id it is given, and onDestroy
		// destroys the same id.
		getSupportLoaderManager().initLoader(0, null, this);

		// The intent is inspected once, at creation.
		handleIntent(getIntent());
		
	}

	/**
	 * Logs every extra, then opens DialogActivity only when both title and body are non-empty; a
	 * title without a body, or the reverse, shows nothing. The link is added only when non-empty.
	 */
	private void handleIntent(Intent intent) {

		if (intent.getExtras()!=null){
			for (String key : intent.getExtras().keySet()) {
				Log.d(logTag, "IntentExtra: "+key+" -> "+(intent.getExtras().get(key)));
			}
		}
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("body");
		String link = intent.getStringExtra("link");
		if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(title)){
			Intent i = new Intent(getApplicationContext(), DialogActivity.class);
			// With REORDER_TO_FRONT, an existing DialogActivity in the task is brought forward
			// instead of a second one being stacked.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
			i.putExtra("KEY_DIALOG_MESSAGE", message);
			i.putExtra("KEY_DIALOG_TITLE", title);
			if(!TextUtils.isEmpty(link)){
				i.putExtra("KEY_DIALOG_LINK", link);
			}
			startActivity(i);
		}
	}

	/**
	 * Returns true once the text is placed on the clipboard and false if any exception is thrown.
	 * Below API 11 the legacy text clipboard is used; otherwise a plain-text clip labelled message
	 * is set.
	 */
	public boolean copyToClipboard(String text){
	    try{
		    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		        clipboard.setText(text);
		    } else {
		        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		        ClipData clip = ClipData.newPlainText("message",text);
		        clipboard.setPrimaryClip(clip);
		    }
		    return true;
	    } catch(Exception e){
	    	return false;
	    }
	}
	
	@Override
	protected void onDestroy() {
		
		// Destroying the loader triggers onLoaderReset, so the adapter drops its cursor before the
		// activity is torn down.
		getSupportLoaderManager().destroyLoader(0);
		super.onDestroy();
		
	}

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		return new NotificationLoader(this, this);
		
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor result) {
		
		// swapCursor does not close the cursor it replaces.
		adapter.swapCursor(result);
		
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {

		// Clears the list when the loader's data is no longer usable.
		adapter.swapCursor(null);

	}

	final class NotificationCursorAdapter extends CursorAdapter {
		
		public NotificationCursorAdapter() {
			
			// Starts with no cursor and no auto-requery, so rows appear only after onLoadFinished
			// swaps one in.
			super(NotificationActivity.this, null, false);
			
		}

		@Override
		public void bindView(View view, Context context,
				Cursor cursor) {
			
			if(cursor == null)
				return;
			final NotificationViewHolder holder = (NotificationViewHolder)view.getTag();
			// Columns are looked up by name on every bind: number, messagecontent, date in epoch
			// milliseconds, and _id.
			String number = cursor.getString(cursor.getColumnIndex("number"));
			final String messageContent = cursor.getString((cursor.getColumnIndex("messagecontent")));
			long time = cursor.getLong(cursor.getColumnIndex("date"));
			holder.messageId = cursor.getLong((cursor.getColumnIndex("_id")));
			
			holder.fromView.setText(number);
			holder.messageView.setText(messageContent);
			// LinkMovementMethod makes links inside the message text clickable.
			holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
			// Only choice 0 of the menu_message array, copy, is handled; any other choice closes
			// the dialog with no effect. Returning true consumes the long press.
			holder.messageView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
					builder.setTitle(R.string.dialog_menu)
						.setItems(R.array.menu_message, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								switch (which) {
									case 0: {
										copyToClipboard(messageContent);
										break;
									}
								}
								
							}

						}).create().show();

					return true;
				
				}
			});
			
			// Medium date and medium time in the device locale.
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			holder.timeView.setText(dateFormat.format(new Date(time)));
			
		}

		@Override
		public View newView(Context context,
				Cursor cursor, ViewGroup parent) {
			
			LayoutInflater inflater = getLayoutInflater();
			// Inflated without a parent. The holder carrying the three text views is stored as the
			// view's tag, where bindView reads it back.
			View v = inflater.inflate(R.layout.ims_notifications_row, null);
			NotificationViewHolder holder = new NotificationViewHolder();
			holder.messageView = (TextView)v.findViewById(R.id.message_body);
			holder.fromView = (TextView)v.findViewById(R.id.from);
			holder.timeView = (TextView)v.findViewById(R.id.message_time);
			v.setTag(holder);
			return v;
			
		}
		
		@Override
		public boolean areAllItemsEnabled () {
			
			return false;
			
		}
		
	}
	
	/**
	 * Kept in each row's tag; messageId is overwritten with the row's _id on every bind.
	 */
	static final class NotificationViewHolder {

		TextView messageView, fromView, timeView;
		long messageId;
		
	}
	
}
