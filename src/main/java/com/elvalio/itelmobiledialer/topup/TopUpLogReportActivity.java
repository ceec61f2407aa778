/*
 * Lists the stored top-up history under date headers and refreshes the status of top-ups still
 * pending. Loader 0 builds a LogCursorLoader, and the loader callbacks pass its cursor to
 * TopUpLogAdapter, which mixes header rows and entry rows. On resume, and from the reload menu
 * item, the pending ids are read from DataHelper. If there are any, LogReportTask asks the server
 * about them, and TOP_UP_CHECK_STATUS broadcasts reach TopUpStatusReceiver while the screen is
 * resumed. Names and photos come from the ContactCache; ContactLoadedReceiver listens for
 * the local CONTACT_LOADED broadcast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.contact.ContactCache;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.text.DateFormat;
import java.util.Date;

public class TopUpLogReportActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ListView historyList;
    Cursor cursor = null;
    DataHelper store;

    TopUpConfig topUpData;
    Handler handler;
    Toolbar toolbar;
    /**
     * LogReportTask reads this field, so it is refreshed from the store just before each run.
     */
    String[] pendingIds;
    TopUpLogAdapter adapter;

    private BroadcastReceiver statusReceiver = new TopUpStatusReceiver(this);
    private BroadcastReceiver contactReceiver = new ContactLoadedReceiver(this);

    /**
     * Receives the finished cursor and hands it to the adapter, which regroups by date and
     * redraws.
     */
    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        adapter.changeCursorByDate(data);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppVisibility.activityPaused();
    }

    /**
     * new_topup starts TopUpLogButtonTask, cancel_topup closes the screen, and any other id is
     * ignored.
     */
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.new_topup:
                new TopUpLogButtonTask(this).execute();
                break;

            case R.id.cancel_topup:

                finish();
                break;

            default:
                break;

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_mtu_log);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(getString(R.string.title_topup));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        topUpData = TopUpConfig.getInstance(this);
        store = DataHelper.getInstance(this);
        handler = new Handler();
        historyList = (ListView) findViewById(R.id.topup_history);

        // The adapter starts without a cursor and groups rows by the "date" column once the loader
        // delivers one.
        adapter = new TopUpLogAdapter("date");
        historyList.setAdapter(adapter);

        LocalBroadcastManager.getInstance(this).registerReceiver(this.contactReceiver, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));
        // Starts loader 0 with this activity as callbacks; the loader itself is built in onCreateLoader.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onResume() {
        // Pending ids are reread on every resume, and the status request runs only if at least one
        // exists.
        pendingIds = store.getPendingTopupIds();
        if(pendingIds.length > 0) {
            loadPendingTopUps();
        }
        AppVisibility.activityResumed();
        IntentFilter topUpIntentFilter = new IntentFilter();
        topUpIntentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_CHECK_STATUS");

        // Paired with the unregister call in onPause.
        registerReceiver(statusReceiver, topUpIntentFilter);
        super.onResume();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(statusReceiver);
        super.onPause();
    }

    private void loadPendingTopUps() {
        new LogReportTask(this).execute("");
    }

    @Override
    public void onBackPressed() {
        TopUpConfig.progressDialog.dismiss();
        // SocketCloseRunnable runs on its own thread, so its work does not hold up back
        // navigation.
        new Thread(new SocketCloseRunnable(this)).start();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.contactReceiver);
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    /**
     * Every loader id gets the same LogCursorLoader over this activity.
     */
    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new LogCursorLoader(this, this);
    }

    /**
     * When the loader is reset, the adapter drops its cursor so no rows read from stale data.
     */
    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursorByDate(null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topuplog, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        else if(menuItem.getItemId() == R.id.reload) {
            pendingIds = store.getPendingTopupIds();
            if(pendingIds.length > 0) {
                loadPendingTopUps();
            }
            else {
                // The reload item tells the user when nothing is pending instead of starting a
                // task.
                Toast.makeText(this, getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Adds views on top of SectionedCursorAdapter's grouping. sectionOffsets maps each list row to a
     * cursor row, and sectionHeaders holds each header row's text.
     */
    final class TopUpLogAdapter extends SectionedCursorAdapter {

        public TopUpLogAdapter(String column) {
            super(null, column);
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            ViewHolder holder;
            // Rows are bound only while the cursor has data.
            if(cursor.getCount() > 0) {

                // View type 0 is a top-up entry; any other type is a date header.
                if (type == 0) {

                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.mtu_log_items, null);
                        holder = new ViewHolder();
                        holder.viewType = type;
                        holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                        holder.typeView = (TextView) convertView.findViewById(R.id.pcl_type);
                        holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                        holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                        holder.durationView = (TextView) convertView.findViewById(R.id.pcl_duration);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                        // A recycled view whose recorded type differs gets its view lookups redone
                        // for this type.
                        if(holder.viewType != type) {
                            holder.viewType = type;
                            holder.nameView = (TextView) convertView.findViewById(R.id.pcl_name);
                            holder.typeView = (TextView) convertView.findViewById(R.id.pcl_type);
                            holder.numberView = (TextView) convertView.findViewById(R.id.pcl_number);
                            holder.timeView = (TextView) convertView.findViewById(R.id.pcl_time);
                            holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
                            holder.durationView = (TextView) convertView.findViewById(R.id.pcl_duration);

                        }
                    }

                    // sectionOffsets gives, for each list row, the offset to subtract to reach the
                    // cursor row. For example, list row 4 with offset 2 reads cursor row 2.
                    cursor.moveToPosition(position - sectionOffsets.get(position));

                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String topUpAmount = cursor.getString(cursor.getColumnIndex("amount"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    long timestamp = cursor.getLong(cursor.getColumnIndex("date"));
                    String cachedName = ContactCache.nameByNumber.get(number);

                    // With no cached name, the number fills the name slot and "unknown" goes below
                    // it. cachedName is set to the number so the initials image has text to use.
                    if (cachedName == null || cachedName.equals("")) {
                        holder.nameView.setText(number);
                        holder.numberView.setText(getString(R.string.unknown));
                        cachedName = number;
                    }
                    else {
                        holder.nameView.setText(cachedName);
                        holder.numberView.setText(number);
                    }

                    Date time = new Date(timestamp);
                    // Only the short time is shown, because the date is already in the group
                    // header.
                    holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(time));

                    // Status 1 shows success in green, 0 shows failed in red, and any other value
                    // shows pending in orange.
                    if(status == 1) {
                        holder.typeView.setText(getString(R.string.success));
                        holder.typeView.setTextColor(getResources().getColor(R.color.appGreen));
                    }
                    else if(status == 0) {
                        holder.typeView.setText(getString(R.string.failed));
                        holder.typeView.setTextColor(getResources().getColor(R.color.red));
                    }
                    else {
                        holder.typeView.setText(getString(R.string.pending));
                        holder.typeView.setTextColor(getResources().getColor(R.color.orange));
                    }

                    String cachedPhotoID = ContactCache.imageByNumber.get(number);

                    // A null or empty photo id passes null, so initials drawn from cachedName are
                    // used instead of a photo.
                    if (TextUtils.isEmpty(cachedPhotoID))
                        ImageUtil.loadImageOrInitials(TopUpLogReportActivity.this, null, holder.contactImage, cachedName);
                    else
                        ImageUtil.loadImageOrInitials(TopUpLogReportActivity.this, cachedPhotoID, holder.contactImage, cachedName);

                    holder.durationView.setText(getString(R.string.amount)+ ": " + topUpAmount);
                    // Keeps the row's _id on the holder together with its views.
                    holder.id = cursor.getLong(cursor.getColumnIndex("_id"));

                }
                else {
                    if (convertView == null) {
                        convertView = getLayoutInflater().inflate(R.layout.mtu_log_header, null);
                        holder = new ViewHolder();
                        holder.viewType = type;
                        holder.timeView = (TextView) convertView.findViewById(R.id.pcl_header);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                        if(holder.viewType != type) {
                            holder.viewType = type;
                            holder.timeView = (TextView) convertView.findViewById(R.id.pcl_header);

                        }
                    }


                    // For header rows, the header text is looked up by list position, not by
                    // cursor row.
                    holder.timeView.setText(sectionHeaders.get(position));
                }

            }

            return convertView;
        }

        /**
         * Regroups on the "date" column whenever the cursor changes, including when it becomes
         * null.
         */
        public final void changeCursorByDate(Cursor cursor)
        {
            super.changeCursor(cursor, "date");
            notifyDataSetChanged();
        }
    }

    /**
     * Caches row views. viewType records which layout the cached lookups were made for.
     */
    static final class ViewHolder {
        int viewType;
        TextView nameView;
        TextView typeView;
        TextView numberView;
        TextView timeView;
        ImageView contactImage;
        TextView durationView;
        long id;
    }
}
