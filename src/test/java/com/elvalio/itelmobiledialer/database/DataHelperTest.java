/*
 * Tests that drive DataHelper's tables directly: call records, SMS, top-ups, mobile money,
 * notifications and messages, and subscribers with their presence. Each test takes the helper for
 * the Robolectric application in setUp and closes it in tearDown. Rows are inserted through the
 * helper's insert methods and read back through its cursors and queries, and the checks cover
 * ordering, counts, status updates and lookups.
 */
package com.elvalio.itelmobiledialer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.PhoneContacts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    private DataHelper dataHelper;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The helper is obtained the same way the app code obtains it, through getInstance with
        // the application context.
        dataHelper = DataHelper.getInstance(context);
    }

    @After
    public void tearDown() {
        dataHelper.close();
    }

    @Test
    public void callRecordsAreListedNewestFirstAndCallThroughIsKeptApart() {
        // The three records have types 0, 2 and 3 and dates 1000, 3000 and 2000.
        dataHelper.insertLog(call("5551001", 0, 1000L));
        dataHelper.insertLog(call("5551002", 2, 3000L));
        dataHelper.insertLog(call("5551003", 3, 2000L));

        // Sorted by date, newest first, row 0 is 5551002 (date 3000). Its duration string and
        // mininsec come back exactly as stored by call().
        Cursor all = dataHelper.getAllLogs(50);
        assertEquals(3, all.getCount());
        all.moveToFirst();
        assertEquals("5551002", all.getString(all.getColumnIndex("number")));
        assertEquals("01:05", all.getString(all.getColumnIndex("duration")));
        assertEquals(65, all.getInt(all.getColumnIndex("mininsec")));
        all.close();
        // The last caller number is expected to be that of the newest record, whatever its type.
        assertEquals("5551002", dataHelper.getLastCallerNumber());

        // Of the three records, only the type 3 one (5551003) is a call-through record.
        Cursor callThrough = dataHelper.getCallThroughLogs(50);
        assertEquals(1, callThrough.getCount());
        callThrough.close();

        // Clearing the logs removes the type 0 and type 2 records but keeps the call-through one,
        // so one row with type 3 is left.
        dataHelper.clearLogs();
        Cursor left = dataHelper.getAllLogs(50);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals(3, left.getInt(left.getColumnIndex("type")));
        left.close();
    }

    @Test
    public void smsIsStoredPerNumber() {
        SmsEntry sms = new SmsEntry();
        sms.number = "8801711000000";
        sms.date = 42L;
        sms.type = 1;
        sms.content = "hello there";
        dataHelper.insertSms(sms);

        Cursor byNumber = dataHelper.getSmsLogsByNumber("8801711000000");
        assertEquals(1, byNumber.getCount());
        byNumber.moveToFirst();
        assertEquals("hello there", byNumber.getString(byNumber.getColumnIndex("content")));
        // The _id is read as a string because getSmsContent takes the id in that form.
        String id = byNumber.getString(byNumber.getColumnIndex("_id"));
        byNumber.close();
        assertEquals("hello there", dataHelper.getSmsContent(id));
    }

    @Test
    public void topUpsAndTheirPendingIds() {
        // The fourth arguments are 1, 2 and 3. Entries 12 and 13 are expected to be pending, and
        // the last argument orders the list.
        dataHelper.insertTopup(new TopupEntry(11, "5552000", "10 USD", 1, 100L));
        dataHelper.insertTopup(new TopupEntry(12, "5552001", "5 USD", 2, 200L));
        dataHelper.insertTopup(new TopupEntry(13, "5552002", "2 USD", 3, 300L));

        Cursor logs = dataHelper.getTopupLogs();
        assertEquals(3, logs.getCount());
        logs.moveToFirst();
        // The newest by the last argument is 300, which belongs to number 5552002.
        assertEquals("5552002", logs.getString(logs.getColumnIndex("number")));
        logs.close();

        String[] pending = dataHelper.getPendingTopupIds();
        // The pending ids come back in no guaranteed order, so they are sorted before comparing.
        java.util.Arrays.sort(pending);
        assertArrayEquals(new String[]{"12", "13"}, pending);

        // Setting entry 12's status to 1 is expected to take it off the pending list, leaving only
        // 13.
        dataHelper.updateTopupStatus(12, 1);
        assertArrayEquals(new String[]{"13"}, dataHelper.getPendingTopupIds());
    }

    @Test
    public void mobileMoneyEntriesAndTheirPendingIds() {
        // Entry 501 has status 5 and entry 502 has status 1. Only 501 is expected to be pending,
        // and 502 (date 200) is listed first.
        dataHelper.insertMobileMoney(new MobileMoneyEntry(501, "5553000", "20 USD", 5, 100L));
        dataHelper.insertMobileMoney(new MobileMoneyEntry(502, "5553001", "30 USD", 1, 200L));

        Cursor logs = dataHelper.getMobileMoneyLogs();
        assertEquals(2, logs.getCount());
        logs.moveToFirst();
        assertEquals(502, logs.getInt(logs.getColumnIndex("transactionid")));
        logs.close();

        assertArrayEquals(new String[]{"501"}, dataHelper.getPendingMobileMoneyIds());
        dataHelper.updateMobileMoneyStatus(501, 1);
        assertEquals(0, dataHelper.getPendingMobileMoneyIds().length);
    }

    @Test
    public void notificationsAreListedAndUnreadMessagesCounted() {
        NotificationEntry notification = new NotificationEntry();
        notification.number = "Offer";
        notification.messageContent = "Double credit today";
        notification.date = 10L;
        notification.notification = 0;
        notification.messageType = 1;
        dataHelper.insertNotification(notification);

        Cursor notifications = dataHelper.getNotifications();
        assertEquals(1, notifications.getCount());
        notifications.moveToFirst();
        assertEquals("Double credit today", notifications.getString(notifications.getColumnIndex("messagecontent")));
        notifications.close();

        // A notification on its own does not add to the unread count.
        assertEquals(0, dataHelper.getUnreadCount());
        // Three messages are inserted, two of them identical. The expected count is 2, so the
        // duplicate adds nothing to it.
        dataHelper.insertMessage(message("5554000", "c1", "hi"));
        dataHelper.insertMessage(message("5554000", "c1", "hi"));
        dataHelper.insertMessage(message("5554001", "c2", "hello"));
        assertEquals(2, dataHelper.getUnreadCount());
        // No top-ups are inserted in this test, so none are expected to be pending here.
        assertTrue(dataHelper.getPendingTopupIds().length == 0);
    }

    @Test
    public void aSubscribersStoredPresenceIsReported() {
        dataHelper.addSubscriber("8801711000002");
        // The presence state 2 and the status text are stored against a subscriber that must have
        // been added first.
        dataHelper.updatePresence("8801711000002", 2, "Driving");
        assertEquals(2, dataHelper.getPresenceState("8801711000002"));
    }

    // the contact's number is stored without the leading + that the asked number has
    @Test
    public void aSubscriberIsFoundByTheNumberWithItsPlus() {
        PhoneContacts.install();
        ContentValues bob = new ContentValues();
        bob.put("display_name", "Bob");
        bob.put("data1", "8801711000002");
        bob.put("lookup", "bob");
        // The contact row goes through the application's content resolver with raw column names,
        // and data1 carries the number.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, bob);
        dataHelper.addSubscriber("8801711000002");
        assertTrue(dataHelper.hasSubscriber("+8801711000002"));
    }

    /**
     * Every record gets the same duration "01:05" and 65 s in minInSec, which getAllLogs returns
     * in its duration and mininsec columns.
     */
    private static CallRecord call(String number, int type, long date) {
        CallRecord record = new CallRecord();
        record.number = number;
        record.type = type;
        record.date = date;
        record.duration = "01:05";
        record.minInSec = 65;
        return record;
    }

    /**
     * Builds a type 1 message with notification 0, dated at the time of the call.
     */
    private static MessageEntry message(String number, String callerId, String content) {
        MessageEntry entry = new MessageEntry();
        entry.number = number;
        entry.callerId = callerId;
        entry.messageContent = content;
        entry.messageType = 1;
        entry.notification = 0;
        entry.date = System.currentTimeMillis();
        return entry;
    }
}
