/*
 * Robolectric test of the SMS history screen, seeded through the shared DataHelper with three
 * messages for two numbers. The same ListView first lists one row per number, then the messages of
 * the number that is clicked. From the message view, the new-message button sends the number out
 * as a broadcast, and a confirmed long click deletes one message. Back returns to the number list,
 * where a confirmed long click removes a row. The helper is closed after each test.
 */
package com.elvalio.itelmobiledialer.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.SmsEntry;
import com.elvalio.itelmobiledialer.dialer.BroadcastCatcher;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmsScreensTest {
    /**
     * Broadcast action the screen sends when a new message is started; BroadcastCatcher listens
     * for it and hands back the intent.
     */
    private static final String GUI = "com.elvalio.itelmobiledialer.dialerguiintent";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    /**
     * Sets the four fields the screen reads and inserts the entry; types 1 and 2 are passed
     * through as given.
     */
    private void store(String number, int type, long date, String text) {
        SmsEntry sms = new SmsEntry();
        sms.number = number;
        sms.type = type;
        sms.date = date;
        sms.content = text;
        DataHelper.getInstance(app).insertSms(sms);
    }

    /**
     * Asks the adapter for a new view with no recycled one, so the text always matches the
     * adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void theHistoryListsNumbersThenMessagesAndDeletes() {
        store("5551001", 1, 1000L, "hi");
        store("5551001", 2, 2000L, "hello back");
        store("5551002", 2, 3000L, "are you there");

        SMSHistoryFragmentActivity activity = Robolectric.buildActivity(SMSHistoryFragmentActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.sms_list);
        // Three messages collapse to two rows, one per number (5551001 has two messages, 5551002
        // has one).
        assertEquals(2, list.getAdapter().getCount());

        // The order of the number rows is not assumed, so the row that holds 5551001 is looked up
        // first.
        int first = "5551001".equals(((TextView) row(list, 0).findViewById(R.id.sms_number)).getText().toString()) ? 0 : 1;
        list.performItemClick(row(list, first), first, list.getAdapter().getItemId(first));
        assertEquals("5551001", ((TextView) activity.findViewById(R.id.sms_title)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is "hi", the message with the earlier date (1000 before 2000).
        assertEquals("hi", ((TextView) row(list, 0).findViewById(R.id.sms_content)).getText().toString());

        BroadcastCatcher gui = BroadcastCatcher.on(activity, GUI);
        activity.findViewById(R.id.new_sms).performClick();
        // The broadcast is queued on the main looper; idling delivers it before the catcher is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5551001", gui.with("startsms").getStringExtra("startsms"));

        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, list.getAdapter().getItemId(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete and the list reload run on the main looper, so it is idled before counting;
        // one of the two messages remains.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("hello back", ((TextView) row(list, 0).findViewById(R.id.sms_content)).getText().toString());

        activity.onBackPressed();
        // Back shows both numbers again, because 5551001 still has one message.
        assertEquals(2, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, list.getAdapter().getItemId(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting from the number list removes a whole row, 2 becoming 1.
        assertEquals(1, list.getAdapter().getCount());
    }
}
