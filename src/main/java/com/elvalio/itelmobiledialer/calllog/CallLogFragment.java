/*
 * Shows a paged list of call-log rows from a loader, grouped under date headers, and lets the user
 * delete rows from a context menu or through a multi-select mode driven by the options menu. Each
 * finished load swaps a new cursor into the inner CursorAdapter. Binding a row records the scroll
 * position, which the next finished load restores. Reaching the last row of a full page restarts
 * the loader. Selection state is held in selectionMode, selectedIds and the select-all checkbox,
 * and every exit from selection mode refreshes the options menu so the delete and confirm items
 * swap.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.contact.ContactCache;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class CallLogFragment extends Fragment
		implements View.OnClickListener, androidx.loader.app.LoaderManager.LoaderCallbacks {
	public static enum CallLogType {
		all, voip, missed, accessNumber
	};

	/**
	 * Static, so it is shared by every instance; onCreateView and onActivityCreated overwrite it
	 * with the latest saved-state bundle.
	 */
	private static Bundle savedState;
	CallLogAdapter adapter;
	CheckBox selectAllCheckBox;
	private LinearLayout selectAllHeader;
	private ListView listView = null;
	private Handler handler = null;
	/**
	 * firstVisiblePosition and topOffset are captured on every bind and replayed with
	 * setSelectionFromTop in onLoadFinished, so the list keeps its place when a larger cursor
	 * replaces the old one.
	 */
	private int firstVisiblePosition = 0;
	int page = 1;
	final int pageSize = 50;
	int itemCount = 0;
	/**
	 * Compared with itemCount after each load: a change means new rows arrived; no change sets
	 * loading so paging stops.
	 */
	private int previousItemCount = 0;
	private int topOffset = 0;
	/**
	 * When true, bindView never restarts the loader, even on the last row.
	 */
	private boolean loading = false;
	/**
	 * Row ids ticked in selection mode; bindView reads it to restore checkbox state on recycled
	 * views, and the delete actions join it into a comma list.
	 */
	ArrayList<Long> selectedIds = null;
	private boolean pendingDelete = false;

	Cursor cursor = null;
	private boolean selectionMode = false;
	private ViewGroup rootView = null;

	CallLogType callLogType = CallLogType.all;

	private BroadcastReceiver contactReceiver = new ContactLoadedReceiver(this);

	/**
	 * The type is set on the field directly, and callLogType defaults to all.
	 */
	public static CallLogFragment newInstance(CallLogType callLogType) {

		CallLogFragment fragment = new CallLogFragment();
		fragment.callLogType = callLogType;
		return fragment;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		CallLogFragment.savedState = savedInstanceState;

		rootView = (ViewGroup) inflater.inflate(
				R.layout.calllog_main, null);
		((Button) rootView.findViewById(R.id.take_action))
				.setOnClickListener(this);
		selectAllHeader = (LinearLayout) rootView
				.findViewById(R.id.select_all_header);

		selectAllCheckBox = (CheckBox) rootView
				.findViewById(R.id.edit_option_select_all);
		selectAllCheckBox.setOnClickListener(new SelectAllListener(this));

		selectedIds = new ArrayList<Long>();
		handler = new Handler();
		listView = (ListView) rootView.findViewById(R.id.list_call_logs);
		adapter = new CallLogAdapter();

		listView.setAdapter(adapter);
		registerForContextMenu(listView);
		handler.post(new ScrollRestoreTask(this));

		// Registered here and unregistered in onDestroyView, so registration follows the view's
		// lifetime.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				contactReceiver,
				new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));

		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CallLogFragment.savedState = savedInstanceState;
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_edit_options, menu);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			if (info != null) {
				// info.id is the adapter's row id, taken from the cursor's _id column, sent as a
				// one-id string.
				DataHelper.getInstance(getActivity()).deleteLogsByIds(
						"" + info.id);
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

	}

	@Override
	public final void onDestroyView() {
		// Loader id 0 is the one bindView restarts for paging.
		androidx.loader.app.LoaderManager.getInstance(this).destroyLoader(0);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				contactReceiver);
		super.onDestroyView();
	}

	@Override
	public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {

		return new CallLogLoader(this, getActivity());
	}

	@Override
	public final void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
		// Example: itemCount goes from 50 to 100, so scroll is restored, page becomes 2 and paging
		// stays enabled; if it stays at 100, loading turns true and no further page is requested.
		adapter.swapCursor((Cursor) data);
		if (itemCount != previousItemCount) {
			listView.setSelectionFromTop(firstVisiblePosition, topOffset);
			previousItemCount = itemCount;
			page++;
			loading = false;
		} else {
			loading = true;
		}
	}

	@Override
	public final void onLoaderReset(androidx.loader.content.Loader loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Caches a row view's child lookups in the view's tag, so binding skips findViewById;
	 * callLogId is the _id of the row last bound.
	 */
	final static class ViewHolder {
		TextView nameText;
		TextView numberText;
		ImageView typeIcon;
		TextView timeText;
		CheckBox selectCheckBox;
		ImageView contactImage;
		LinearLayout logItem;
		LinearLayout headerLayout;
		TextView durationText;
		TextView headerDate;
		boolean showHeader;
		long callLogId;

	}

	final class CallLogAdapter extends androidx.cursoradapter.widget.CursorAdapter {

		public CallLogAdapter() {
			// Starts with no cursor and without auto-requery; rows appear only once onLoadFinished
			// swaps a cursor in.
			super(CallLogFragment.this.getActivity(), null, false);
		}

		/**
		 * Returns true when the row's day, formatted as "dd, MMM yyyy", differs from the row
		 * above, or when there is no row above. At position 0 moveToPosition(-1) fails, result
		 * stays empty and a header is shown. The cursor is moved back afterwards because the
		 * adapter relies on its position.
		 */
		private boolean isNewDateGroup(Cursor cur) {
			int currentPosition = cur.getPosition();
			String result = "";
			SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");

			String current = format.format(cur.getLong(cur
					.getColumnIndex("date")));

			if (cur.moveToPosition(currentPosition - 1)) {
				result = format.format(cur.getLong(cur
						.getColumnIndex("date")));
			}

			cur.moveToPosition(currentPosition);
			return result.equalsIgnoreCase("")
					|| !current.equalsIgnoreCase(result);
		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View v = getLayoutInflater().inflate(
					R.layout.calllog_items, null);

			ViewHolder vh = new ViewHolder();
			vh.selectCheckBox = (CheckBox) v.findViewById(R.id.item_select);
			vh.logItem = (LinearLayout) v.findViewById(R.id.log_item);
			// Recomputed in bindView, since a recycled view may show a different row.
			vh.showHeader = isNewDateGroup(cursor);
			vh.headerDate = (TextView) v.findViewById(R.id.header);
			vh.nameText = (TextView) v.findViewById(R.id.pcl_name);
			vh.typeIcon = (ImageView) v.findViewById(R.id.pcl_type);
			vh.numberText = (TextView) v.findViewById(R.id.pcl_number);
			vh.timeText = (TextView) v.findViewById(R.id.pcl_time);
			vh.contactImage = (ImageView) v.findViewById(R.id.contact_image);
			vh.headerLayout = (LinearLayout) v.findViewById(R.id.header_spec);
			vh.durationText = (TextView) v.findViewById(R.id.pcl_duration);

			v.setTag(vh);
			return v;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor) {

			if (cursor == null)
				return;
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.showHeader = isNewDateGroup(cursor);

			firstVisiblePosition = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			// An empty list yields no child at index 0, so the offset falls back to 0.
			topOffset = (v == null) ? 0 : v.getTop();
			if (selectionMode) {
				holder.selectCheckBox.setVisibility(View.VISIBLE);
			} else {
				holder.selectCheckBox.setVisibility(View.GONE);
				holder.selectCheckBox.setChecked(false);
			}

			// Reaching the last loaded row of a full page requests the next page
			if ((cursor.getPosition() == itemCount - 1) && !loading) {
				// A cursor with fewer than 50 rows is treated as the final page, so no further
				// load is requested.
				if (cursor.getCount() >= pageSize) {
					androidx.loader.app.LoaderManager.getInstance(CallLogFragment.this).restartLoader(0, null, CallLogFragment.this);
				}
			}
			if (holder.showHeader) {
				holder.headerLayout.setVisibility(View.VISIBLE);
				SimpleDateFormat format = new SimpleDateFormat("dd, MMM yyyy");
				String date = format.format(new Date(cursor.getLong(cursor
						.getColumnIndex("date"))));
				// Today and yesterday are matched by formatted day; yesterday is now minus
				// 86,400,000 ms, formatted the same way.
				if (date.equals(format.format(new Date()))) {
					date = getString(R.string.today);
				} else if (date.equals(format.format(new Date(System
						.currentTimeMillis() - 24 * 60 * 60 * 1000)))) {
					date = getString(R.string.yesterday);
				}
				holder.headerDate.setText(date);
			} else {
				holder.headerLayout.setVisibility(View.GONE);
			}
			String number = cursor.getString(cursor
					.getColumnIndex("number"));
			String duration = cursor.getString(cursor
					.getColumnIndex("duration"));
			int minInSec = cursor.getInt(cursor
					.getColumnIndex("mininsec"));
			int type = cursor.getInt(cursor
					.getColumnIndex("type"));
			long date = cursor.getLong(cursor
					.getColumnIndex("date"));
			holder.callLogId = cursor.getLong(cursor
					.getColumnIndex("_id"));
			if (selectedIds.contains(holder.callLogId)) {
				holder.selectCheckBox.setChecked(true);
			} else {
				holder.selectCheckBox.setChecked(false);
			}
			DateFormat timeFormat = DateFormat
					.getTimeInstance(DateFormat.SHORT);
			holder.timeText.setText(timeFormat.format(new Date(date)));

			// Types 1, 0, 2 and 3 map to incoming, outgoing, missed and call-through icons; any
			// other value sets no icon here.
			if (type == 1) {
				holder.typeIcon.setBackgroundResource(R.drawable.incoming);
			} else if (type == 0) {
				holder.typeIcon.setBackgroundResource(R.drawable.outgoing);
			} else if (type == 2) {
				holder.typeIcon.setBackgroundResource(R.drawable.missed);
			} else if (type == 3) {
				holder.typeIcon
						.setBackgroundResource(R.drawable.outgoing_callthrough);
			}
			// Only missed calls get a red name; every other type resets it to black, which matters
			// for recycled views.
			if (type == 2) {
				holder.nameText.setTextColor(getResources().getColor(R.color.red));
			} else {
				holder.nameText.setTextColor(getResources().getColor(R.color.black));
			}
			String name = ContactCache.nameByNumber.get(number);
			if (name != null && !name.equals("")) {
				holder.nameText.setText(name);
				holder.numberText.setText(number);
			} else {
				name = number;
				holder.nameText.setText(name);
				holder.numberText.setText(getString(R.string.unknown));
			}
			String photoUri = ContactCache.imageByNumber.get(number);

			if (TextUtils.isEmpty(photoUri)) {
				ImageUtil.loadImageOrInitials(CallLogFragment.this.getActivity(), null,
						holder.contactImage, name);
			} else {
				ImageUtil.loadImageOrInitials(CallLogFragment.this.getActivity(), photoUri,
						holder.contactImage, name);
			}
			// duration must hold a decimal integer string, or Long.parseLong throws.
			holder.durationText.setText(ThemeHelper.formatDuration(
					Long.parseLong(duration), minInSec).toString());

			holder.logItem.setOnClickListener(new ItemClickListener(CallLogFragment.this,
					number, holder));

			holder.logItem.setOnLongClickListener(new ItemLongClickListener(
					CallLogFragment.this));
			holder.selectCheckBox.setOnCheckedChangeListener(new ItemCheckListener(CallLogFragment.this));

		}

		@Override
		public final boolean areAllItemsEnabled() {
			return false;
		}
	}

	@Override
	public final void onClick(View view) {

		if (view.getId() == R.id.take_action) {
			// Joins the selected ids with commas, e.g. [12, 15, 20] gives "12,15,20"; an empty
			// selection gives an empty string.
			String ids = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				if (ids.length() == 0) {
					ids = "" + selectedIds.get(i);
				} else {
					ids += ("," + String.valueOf(selectedIds.get(i)));
				}
			}
			// A ticked select-all clears the whole log instead of deleting by id list.
			if (selectAllCheckBox.isChecked()) {
				DataHelper.getInstance(getActivity()).clearLogs();
			} else {
				DataHelper.getInstance(getActivity()).deleteLogsByIds(ids);
			}

			selectAllHeader.setVisibility(View.GONE);
			selectAllCheckBox.setChecked(false);
			adapter.notifyDataSetChanged();
			updateSelectionMode();
		}
	}

	/**
	 * Leaves selection mode only if active, then always invalidates the options menu so
	 * onPrepareOptionsMenu shows delete again and hides deleteOK.
	 */
	private void updateSelectionMode() {
		if (selectionMode) {
			selectionMode = false;
			selectAllHeader.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	@Override
	public final void onResume() {

		super.onResume();

		// Each resume drops any selection mode left from before.
		updateSelectionMode();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.calllog, menu);

		// The confirm item starts hidden until selection mode is entered.
		menu.findItem(R.id.deleteOK).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu){
		if (selectionMode) {
			menu.findItem(R.id.deleteOK).setVisible(true);
			menu.findItem(R.id.delete).setVisible(false);
		} else {
			menu.findItem(R.id.deleteOK).setVisible(false);
			menu.findItem(R.id.delete).setVisible(true);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.delete:
			// The first tap enters selection mode only when the cursor has rows; a second tap
			// leaves it without deleting.
			if (!selectionMode) {
				if (cursor.getCount() != 0) {
					selectionMode = true;
					selectAllHeader.setVisibility(View.VISIBLE);
					selectAllCheckBox.setChecked(false);
					adapter.notifyDataSetChanged();
				}
			} else {
				updateSelectionMode();
			}
			if (getActivity() != null)
				getActivity().invalidateOptionsMenu();
			break;
		case R.id.deleteOK:
			// Same deletion steps as onClick for the take_action button.
			String ids = "";
			for (int i = 0; i < selectedIds.size(); i++) {
				if (ids.length() == 0) {
					ids = "" + selectedIds.get(i);
				} else {
					ids += ("," + String.valueOf(selectedIds.get(i)));
				}
			}
			if (selectAllCheckBox.isChecked()) {
				DataHelper.getInstance(getActivity()).clearLogs();
			} else {
				DataHelper.getInstance(getActivity()).deleteLogsByIds(ids);
			}

			selectAllHeader.setVisibility(View.GONE);
			selectAllCheckBox.setChecked(false);
			adapter.notifyDataSetChanged();
			updateSelectionMode();

			break;

		default:
			break;
		}
		// Returns false for every item, including handled ones.
		return false;

	}

	// Brings the dialer up in the host activity and hands it the number
	static void openInDialer(CallLogFragment fragment, String number) {
		// The casts require the host activity's parent to be a RootActivity whose current activity
		// implements ITelMobileDialerGUI; otherwise they throw ClassCastException.
		RootActivity parent = (RootActivity) fragment.getActivity().getParent();
		parent.showDialpad();
		((ITelMobileDialerGUI) parent.getCurrentActivity()).setNumber(number);
	}
}
