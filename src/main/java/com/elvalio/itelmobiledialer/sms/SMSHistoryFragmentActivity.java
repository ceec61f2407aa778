/*
 * Runs one screen in two modes, held in the number field: null lists one row per number, and a
 * non-null value lists that number's messages. refresh re-queries for the current mode and swaps
 * the adapter's cursor; a click on a number, Back and the content observer each call it. Deletions
 * go through the dialog's SmsDeleteListener to delete, which acts by mode. The list then updates
 * once the sms_log uri is notified and the observer calls refresh.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.text.DateFormat;
import java.util.Date;

/*
 * The SMS history that DataHelper keeps (sms_log; type 1 received, 2 sent, 5 not sent): first one row per
 * number, then, for the number picked, its messages. A long-press deletes a number's messages or
 * one message; "New SMS" asks the service to open the compose screen.
 */
public class SMSHistoryFragmentActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Caps the rows of the number list passed to querySmsLogs.
     */
    private static final int MAX_NUMBERS = 500;

    private SmsAdapter adapter;
    private TextView titleView;
    private SmsLogObserver observer;
    // null while the numbers are shown
    String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_history);
        titleView = findViewById(R.id.sms_title);
        ListView list = findViewById(R.id.sms_list);
        list.setEmptyView(findViewById(R.id.sms_empty));
        // Starts with no cursor and no auto-requery; refresh supplies the cursor.
        adapter = new SmsAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        findViewById(R.id.new_sms).setOnClickListener(this);
        observer = new SmsLogObserver(this, new Handler());
        // Registers for this exact uri only, since notifyForDescendants is false, and is paired
        // with the unregister in onDestroy.
        getContentResolver().registerContentObserver(DataHelper.smsLogUri, false, observer);
        refresh();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        // changeCursor closes the cursor it replaces, so passing null closes the last one.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    final void refresh() {
        DataHelper dataHelper = DataHelper.getInstance(this);
        if (number == null) {
            titleView.setText(R.string.sms_history_title);
            adapter.changeCursor(dataHelper.querySmsLogs(MAX_NUMBERS));
        } else {
            titleView.setText(number);
            adapter.changeCursor(dataHelper.getSmsLogsByNumber(number));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks act only in the number list and do nothing in a message list. The number is read
        // from the row's holder, which bindView fills.
        if (number == null) {
            number = ((SmsViewHolder) view.getTag()).number;
            refresh();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SmsViewHolder holder = (SmsViewHolder) view.getTag();
        // The row id from the cursor adapter is used as the message id in message mode; the
        // holder's number is used in number mode.
        new AlertDialog.Builder(this)
                .setMessage(number == null ? getString(R.string.sms_delete_number, holder.number) : getString(R.string.sms_delete_message))
                .setPositiveButton(R.string.sms_delete, new SmsDeleteListener(this, holder.number, id))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }

    final void delete(String smsNumber, long smsId) {
        // Chooses by the mode at the moment of the click: in number mode, all messages of
        // smsNumber are deleted, and in message mode, only the row with smsId.
        if (number == null) {
            DataHelper.getInstance(this).deleteSmsByNumber(smsNumber);
        } else {
            DataHelper.getInstance(this).deleteSmsByIds(String.valueOf(smsId));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // An empty extra asks for a blank compose screen; in message mode, the current number is
        // passed as the recipient.
        intent.putExtra("startsms", number == null ? "" : number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a message list for the number list, and closes the screen only from
        // the number list.
        if (number != null) {
            number = null;
            refresh();
        } else {
            super.onBackPressed();
        }
    }

    final class SmsAdapter extends CursorAdapter {

        SmsAdapter() {
            super(SMSHistoryFragmentActivity.this, null, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.sms_history_row, parent, false);
            SmsViewHolder holder = new SmsViewHolder();
            holder.numberView = view.findViewById(R.id.sms_number);
            holder.contentView = view.findViewById(R.id.sms_content);
            holder.dateView = view.findViewById(R.id.sms_date);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            SmsViewHolder holder = (SmsViewHolder) view.getTag();
            holder.number = cursor.getString(cursor.getColumnIndex("number"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            // In number mode the row shows the number. In message mode it shows the direction:
            // type 1 is received, 5 is not sent, and any other value is sent by me.
            holder.numberView.setText(number == null ? holder.number : getString(type == 1 ? R.string.sms_received : type == 5 ? R.string.sms_not_sent : R.string.sms_sent_by_me));
            holder.contentView.setText(cursor.getString(cursor.getColumnIndex("content")));
            // The date column is read as epoch milliseconds and formatted in the device's locale.
            holder.dateView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new Date(cursor.getLong(cursor.getColumnIndex("date")))));
        }
    }

    static final class SmsViewHolder {
        TextView numberView, contentView, dateView;
        String number;
    }
}
