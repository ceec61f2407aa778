/*
 * Checks how the push messaging service handles an incoming data message and a new token. One push
 * must be stored as one notification row, posted once on a channel the manager knows, start the
 * dialog activity with the push's link and start the dialer service with a push flag. The
 * notification list screen must then show that row and copy its body through the long-press menu.
 * The shared database helper is closed after each test.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReveFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DataHelper.getInstance(app).close();
    }

    @Test
    public void aPushIsStoredNotifiedShownListedAndWakesTheService() {
        // setupService creates the service so its callbacks can be called directly on the test
        // thread.
        ReveFirebaseMessagingService service = Robolectric.setupService(ReveFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("switch@fcm")
                .addData("title", "Offer")
                .addData("body", "Cheap calls today")
                .addData("link", "https://example.org/offer")
                .build());

        Cursor stored = DataHelper.getInstance(app).getNotifications();
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        // The push title is kept in the number column and the body in the message content column,
        // with a message type of 1.
        assertEquals("Offer", stored.getString(stored.getColumnIndex("number")));
        assertEquals("Cheap calls today", stored.getString(stored.getColumnIndex("messagecontent")));
        assertEquals(1, stored.getInt(stored.getColumnIndex("messagetype")));
        stored.close();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // The channel must be registered with the manager, not just named by the notification.
        assertNotNull(nm.getNotificationChannel(notification.getChannelId()));

        // The shadow application queues started activities and services, and each get call takes
        // the next one in order.
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("https://example.org/offer", alert.getStringExtra("KEY_DIALOG_LINK"));

        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(DialerService.class.getName(), wake.getComponent().getClassName());
        assertTrue(wake.hasExtra("got_push"));

        // A new list screen reads the stored row from the database, so it shows the push without
        // any live hand-off from the service.
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.list_notifications);
        // The list fills asynchronously: the main looper is idled and the thread sleeps 10 ms per
        // try, for up to 200 tries, about two seconds of sleeping, until a row appears.
        for (int i = 0; i < 200 && listView.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertEquals(1, listView.getAdapter().getCount());
        // The row is built through the adapter so its views can be clicked without laying out the
        // list.
        android.view.View row = listView.getAdapter().getView(0, null, listView);
        // A long press on the body opens a menu dialog; clicking its first item must copy the body
        // to the clipboard.
        row.findViewById(R.id.message_body).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Cheap calls today", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theNewTokenIsKept() {
        ReveFirebaseMessagingService service = Robolectric.setupService(ReveFirebaseMessagingService.class);
        service.onNewToken("token-1");
        // The token is kept in the shared preferences under gcm_registration_id.
        assertEquals("token-1", app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("gcm_registration_id", ""));
    }

    /**
     * Sleeps briefly between looper idles and, if interrupted, restores the thread's interrupt
     * flag rather than dropping it.
     */
    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
