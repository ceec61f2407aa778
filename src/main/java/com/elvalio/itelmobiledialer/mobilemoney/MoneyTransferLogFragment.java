/*
 * Shows the mobile-money transfer history as a list grouped into date sections, fed by a cursor
 * loader, and lets the user start a new transfer or resubmit pending ones through the hosting
 * MoneyTransferActivity. The loader is started in onCreateView with id 0, and each cursor it
 * delivers is wrapped in a new TransactionAdapter sectioned on the date column. Pending ids come
 * from DataHelper and are only sent when MoneyTransferActivity.isActive is false, with the shared
 * static autoProcessing flag set first. A status broadcast receiver is registered in onStart and
 * unregistered in onStop, so the two calls stay paired.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.contact.ContactCache;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.topup.SectionedCursorAdapter;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.text.DateFormat;
import java.util.Date;

public final class MoneyTransferLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static flag shared across the module; this fragment only ever sets it to true, just before
     * it hands pending ids to startRequest.
     */
    public static boolean autoProcessing = false;
    /**
     * Bound in onCreateView; onLoadFinished and onLoaderReset swap its adapter, so it must be set
     * before the loader delivers.
     */
    ListView historyList;
    private FloatingActionButton newTransferButton;
    private Button reloadButton;

    /**
     * Created once per fragment with this fragment passed in, and registered only between onStart
     * and onStop.
     */
    private BroadcastReceiver statusReceiver = new ActivityStatusReceiver(this);

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each delivered cursor gets a fresh adapter instead of being swapped into the old one;
        // rows are grouped on the date column.
        TransactionAdapter adapter=new TransactionAdapter(cursor, "date");

        historyList.setAdapter(adapter);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The host must be a MoneyTransferActivity or the cast throws ClassCastException. Pending
        // items are resubmitted automatically here only when previousFragmentTag is empty.
        String previousFragment = ((MoneyTransferActivity) getActivity()).previousFragmentTag;

        if ("".equals(previousFragment)) {
            String[] pendingItems = DataHelper.getInstance(getActivity()).getPendingMobileMoneyIds();

            // Resubmission is skipped when there are no pending ids or when a transfer is already
            // in progress (isActive).
            if (pendingItems.length > 0 && !MoneyTransferActivity.isActive) {
                autoProcessing = true;
                ((MoneyTransferActivity) getActivity()).startRequest(pendingItems);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.money_transfer_log, container, false);

        ImageView background = view.findViewById(R.id.background_image_view);
        GlideImageLoader.getInstance(getActivity()).loadBackground(getActivity(), background, getString(R.string.background_file_name));
        GlideImageLoader.getInstance(getActivity()).loadIcon(getActivity(), SIPProvider.getStunInfo().enableCustomization);

        historyList = view.findViewById(R.id.money_transfer_history);
        newTransferButton = view.findViewById(R.id.new_money_transfer);
        // Both listeners forward to private methods; neither method uses the view argument.
        newTransferButton.setOnClickListener(view1 -> openNewTransfer(view1));
        reloadButton = view.findViewById(R.id.reload_pending_transaction);
        reloadButton.setOnClickListener(view1 -> reloadPendingTransactions(view1));
        // Loader id 0 with no arguments; initLoader reuses an existing loader with that id, so a
        // recreated view gets the last cursor delivered again instead of starting a new query.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        return view;
    }

    /**
     * A new transfer starts with the activity's dialer login request; the fragment does no other
     * work for it.
     */
    private void openNewTransfer(View view) {
        ((MoneyTransferActivity) getActivity()).sendDialerLoginRequest();
    }

    /**
     * Same rule as on first creation: at least one pending id and no transfer in progress.
     * Otherwise the click does nothing and shows no message.
     */
    private void reloadPendingTransactions(View view) {
        String[] pendingItems = DataHelper.getInstance(getActivity()).getPendingMobileMoneyIds();

        if (pendingItems.length > 0 && !MoneyTransferActivity.isActive) {
            autoProcessing = true;
            ((MoneyTransferActivity) getActivity()).startRequest(pendingItems);
        }
    }

    @Override
    public final void onStart() {
        AppVisibility.activityResumed();

        // Only the check_status_action broadcast is listened for.
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("check_status_action");

        // Registered on the activity, so the fragment must be attached. onStop unregisters this
        // same instance, and unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(statusReceiver, statusIntentFilter);

        super.onStart();

    }

    @Override
    public final void onStop() {
        getActivity().unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each request builds a TransactionLoader tied to this fragment and the activity context;
        // the id and args are ignored.
        return new TransactionLoader(this, getActivity());
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter so the list stops holding the cursor the loader is releasing.
        historyList.setAdapter(null);
    }

    /**
     * Adapter with two row types: type 0 is a transaction row, and any other type is a date
     * section header. The cursor, sectionOffsets and sectionHeaders come from the superclass and
     * are indexed by list position.
     */
    final class TransactionAdapter extends SectionedCursorAdapter {
        public TransactionAdapter(Cursor cursor, String column) {
            super(cursor, column);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            int viewType = getItemViewType(position);
            ViewHolder holder;

            // With an empty cursor the recycled view, which may be null, is returned unchanged and
            // nothing is bound.
            if (cursor.getCount() <= 0) {
                return rowView;
            }

            String title;
            String status;

            if (viewType == 0) {
                if (convertView == null) {
                    rowView = getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
                    holder = new ViewHolder();
                    holder.viewType = viewType;
                    holder.nameView = rowView.findViewById(R.id.pcl_name);
                    holder.statusView = rowView.findViewById(R.id.pcl_type);
                    holder.numberView = rowView.findViewById(R.id.pcl_number);
                    holder.timeView = rowView.findViewById(R.id.pcl_time);
                    holder.contactImageView = rowView.findViewById(R.id.contact_image);
                    holder.durationView = rowView.findViewById(R.id.pcl_duration);
                    rowView.setTag(holder);
                } else {
                    // ListView recycles views per view type, so this branch usually reuses the
                    // cached holder; the type check finds the child views again if the tag was
                    // recorded for another type.
                    holder = (ViewHolder) rowView.getTag();

                    if (holder.viewType != viewType) {
                        holder.viewType = viewType;
                        holder.nameView = rowView.findViewById(R.id.pcl_name);
                        holder.statusView = rowView.findViewById(R.id.pcl_type);
                        holder.numberView = rowView.findViewById(R.id.pcl_number);
                        holder.timeView = rowView.findViewById(R.id.pcl_time);
                        holder.contactImageView = rowView.findViewById(R.id.contact_image);
                        holder.durationView = rowView.findViewById(R.id.pcl_duration);
                    }
                }

                // List positions include header rows, so the offset stored for this position is
                // subtracted to get the cursor row. Example: if the offset for list position 3 is
                // 1, the cursor moves to row 2.
                cursor.moveToPosition(position - sectionOffsets.get(position).intValue());
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                int statusCode = cursor.getInt(cursor.getColumnIndex("status")); // 1 success || 0 failed || anything else pending
                long date = cursor.getLong(cursor.getColumnIndex("date"));

                // The name is looked up by exact number in the shared contact cache. A missing or
                // empty name makes the number the title and puts the 'unknown' text on the number
                // line.
                title = ContactCache.nameByNumber.get(number);

                if (title == null || "".equals(title)) {
                    title = number;
                    holder.nameView.setText(number);
                    holder.numberView.setText(getString(R.string.unknown));
                } else {
                    holder.nameView.setText(title);
                    holder.numberView.setText(number);
                }

                // Only the time of day is shown, in the default locale's short format; the section
                // header carries the date grouping.
                holder.timeView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(date)));

                if (statusCode == 1) {
                    status = getString(R.string.success);
                    holder.statusView.setText(status);
                    // Each status outcome sets both the text and its colour, so a recycled row
                    // never keeps the colour from its previous status.
                    holder.statusView.setTextColor(getResources().getColor(R.color.appGreen));
                } else if (statusCode == 0) {
                    status = getString(R.string.failed);
                    holder.statusView.setText(status);
                    holder.statusView.setTextColor(getResources().getColor(R.color.red));
                } else {
                    status = getString(R.string.pending);
                    holder.statusView.setText(status);
                    holder.statusView.setTextColor(getResources().getColor(R.color.orange));
                }

                //load image
                String contactImageSource = ContactCache.imageByNumber.get(number);

                // An empty or missing image source passes null, so the helper works from the
                // title, which is either the contact name or the number.
                if (TextUtils.isEmpty(contactImageSource)) {
                    ImageUtil.loadImageOrInitials(getActivity(), null, holder.contactImageView, title);
                } else {
                    ImageUtil.loadImageOrInitials(getActivity(), contactImageSource, holder.contactImageView, title);
                }

                holder.durationView.setText(getString(R.string.amount) + ": " + amount);
                // The transaction id is kept on the holder together with the row's views.
                holder.transactionId = cursor.getLong(cursor.getColumnIndex("transactionid"));
            } else {
                if (convertView == null) {
                    rowView = getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_header, null);
                    holder = new ViewHolder();
                    holder.viewType = viewType;
                    holder.timeView = rowView.findViewById(R.id.pcl_header);
                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) rowView.getTag();

                    if (holder.viewType != viewType) {
                        holder.viewType = viewType;
                        holder.timeView = rowView.findViewById(R.id.pcl_header);
                    }
                }

                // Header text comes from the superclass's sectionHeaders, keyed by list position
                // rather than by cursor row.
                holder.timeView.setText(sectionHeaders.get(
                        Integer.valueOf(position)));
            }

            return rowView;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
        // Inflates the topuplog menu; only its reload item is handled below.
        menuinflater.inflate(R.menu.topuplog, menu);
        super.onCreateOptionsMenu(menu, menuinflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        String[] pendingItems;
        int id = item.getItemId();

        if (id == R.id.reload) {
            pendingItems = DataHelper.getInstance(getActivity()).getPendingMobileMoneyIds();

            // Unlike the button, the menu path null-checks the array and shows a long toast when
            // nothing is pending. A non-empty list while a transfer is active is still ignored
            // without a message.
            if (pendingItems != null && pendingItems.length > 0 && !MoneyTransferActivity.isActive) {
                autoProcessing = true;
                ((MoneyTransferActivity) getActivity()).startRequest(pendingItems);
            } else if (pendingItems == null || pendingItems.length == 0) {
                Toast.makeText(getActivity(), getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
            }
        }

        // Always returns the superclass result, including for the reload item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Handler is created on the calling thread, so the caller's thread must have a Looper or
     * the constructor throws.
     */
    static void refreshHistory(MoneyTransferLogFragment fragment) {
        new Handler().post(new HistoryRefresher(fragment));
    }

    /**
     * Caches a row's child views in the view tag; viewType records which layout the cached lookups
     * belong to.
     */
    static final class ViewHolder {
        int viewType;
        TextView statusView;
        TextView durationView;
        TextView numberView;
        TextView nameView;
        TextView timeView;
        ImageView contactImageView;
        long transactionId;
    }
}
