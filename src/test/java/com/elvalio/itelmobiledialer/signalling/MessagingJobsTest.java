package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.Waiting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.switchserver.SwitchServer;

// IM, groups and presence: the screens' commands to the service, through the stand-in switch and back
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    private static final String ME = "8801711000001";
    private static final String OTHER = "8801711000002";
    private SwitchServer server;
    private ServiceController<DialerService> controller;
    private SwitchPeer peer;
    private final Context context = RuntimeEnvironment.getApplication();

    // The phone's contacts: one person, OTHER (in national form), for every lookup
    public static final class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns == null ? new String[]{"data1"} : columns);
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                String column = cursor.getColumnName(i);
                row[i] = column.equals("data1") || column.equals("number") ? "01711-000002"
                        : column.equals("display_name") ? "Bob" : column.equals("_id") ? 7 : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() throws Exception {
        DataHelper.getInstance(context).close2();
        server = new SwitchServer(0, "stubs/data/switch.properties").start();
        SIPProvider.registered = false;
        SIPProvider.balance = "";
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("op_code", "1234").putString("username", ME).putString("password", "secret1")
                .putString("config_server_port", String.valueOf(server.getPort())).commit();
        controller = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered);
        peer = new SwitchPeer(server.getPort(), OTHER, "secret2");
    }

    @After
    public void tearDown() throws Exception {
        peer.socket.close();
        controller.destroy();
        server.stop();
    }

    // a command as the screens send it to the service
    private void command(Intent extras) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(extras.setAction("com.elvalio.itelmobiledialer.dialerguiintent"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean notified(String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createdGroupHoldsItsMembersAndItsMessagesNotify() throws Exception {
        command(new Intent().putExtra("creategroup", new String[]{"Friends", OTHER}));
        List<String> created = peer.readUntil("GROUP_CREATED");
        assertTrue(created.contains("MEM=" + ME + "," + OTHER));
        String gid = created.stream().filter(l -> l.startsWith("GID=")).findFirst().get().substring(4);
        DataHelper data = DataHelper.getInstance(context);
        waitFor(() -> data.groupExists(gid));
        assertEquals("Friends", data.getGroupName(gid));
        assertArrayEquals(new String[]{ME, OTHER}, data.getGroupMembers(gid));

        int unread = data.getUnreadCount();
        peer.send("IM\nTO=" + gid + "\nGRP=1\nTXT=hello group\nCI=g-1\n");
        waitFor(() -> notified("hello group"));
        assertEquals(unread + 1, data.getUnreadCount());
    }

    @Test
    public void groupChangesByAnotherMemberNotify() throws Exception {
        peer.send("GROUP_CREATE\nNAME=Team\nMEM=" + ME + "\n");
        String gid = peer.readUntil("GROUP_CREATED").stream().filter(l -> l.startsWith("GID=")).findFirst().get().substring(4);
        waitFor(() -> notified(OTHER + " added you to the group Team"));
        peer.send("GROUP_ADD\nGID=" + gid + "\nMEM=8801711000003\n");
        waitFor(() -> notified(OTHER + " added 8801711000003 to the group"));
        peer.send("GROUP_RENAME\nGID=" + gid + "\nNAME=Crew\n");
        waitFor(() -> notified(OTHER + " changed the group name to Crew"));
        peer.send("GROUP_REMOVE\nGID=" + gid + "\nMEM=8801711000003\n");
        waitFor(() -> notified(OTHER + " removed 8801711000003 from the group"));
        peer.send("GROUP_REMOVE\nGID=" + gid + "\nMEM=" + OTHER + "\n");
        waitFor(() -> notified(OTHER + " left the group Crew"));
        peer.send("GROUP_CREATE\nNAME=Two\nMEM=" + ME + "\n");
        String two = peer.readUntil("GROUP_CREATED").stream().filter(l -> l.startsWith("GID=")).findFirst().get().substring(4);
        peer.send("GROUP_REMOVE\nGID=" + two + "\nMEM=" + ME + "\n");
        waitFor(() -> notified(OTHER + " removed you from the group Two"));
    }

    @Test
    public void directMessagesGoOutAndComeIn() throws Exception {
        command(new Intent().putExtra("outgoingmessage", new String[]{OTHER, "hi there"}));
        assertTrue(peer.readUntil("IM").contains("TXT=hi there"));

        int unread = DataHelper.getInstance(context).getUnreadCount();
        peer.send("IM\nTO=" + ME + "\nGRP=0\nTXT=hi back\nCI=d-1\n");
        waitFor(() -> notified("hi back"));
        assertEquals(unread + 1, DataHelper.getInstance(context).getUnreadCount());
    }

    @Test
    public void changedStatusIsPublishedToWatchers() throws Exception {
        peer.send("SUBSCRIBE\nU=" + ME + "\n");
        peer.readUntil("NOTIFY");
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("presence_status", "busy").putString("presence_note", "In a meeting").commit();
        command(new Intent().putExtra("changestatus", true));
        List<String> notify = peer.readUntil("NOTIFY");
        assertTrue(notify.contains("ST=busy"));
        assertTrue(notify.contains("NOTE=In a meeting"));
    }

    @Test
    public void contactsAreSubscribedAndTheirPresenceIsStored() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        command(new Intent().putExtra("send_subscription", ""));
        waitFor(() -> presence(OTHER).equals("4/"));
        peer.send("PUBLISH\nST=away\nNOTE=Driving\nEXP=60\n");
        waitFor(() -> presence(OTHER).equals("2/Driving"));
    }

    // state/note of a subscriber as the contact list reads them
    private String presence(String number) {
        try (Cursor c = DataHelper.getInstance(context).getSubscribers()) {
            while (c.moveToNext()) {
                if (number.equals(c.getString(1))) {
                    return c.getInt(4) + "/" + c.getString(5);
                }
            }
        }
        return "";
    }

    // the other account on the switch, speaking the wire protocol over a plain socket

    // what the service sends on one of the app's local channels
    private List<Intent> listen(String channel) {
        List<Intent> received = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(channel));
        return received;
    }

    @Test
    public void smsGoesOutThroughTheSwitchAndIsStored() {
        command(new Intent().putExtra("sendsms", "").putExtra("to1", new String[]{"+44 7000 111222"}).putExtra("compose", "hello"));
        waitFor(() -> server.sentTo("447000111222").contains("hello"));
        waitFor(() -> DataHelper.getInstance(context).getSmsLogsByNumber("447000111222").getCount() == 1);
    }

    @Test
    public void rateOfATypedNumberReachesTheDialpad() {
        List<Intent> dialpad = listen("com.elvalio.dialer.dialpad_intent_filter");
        command(new Intent().putExtra("get_rate_duration", "8801911000000"));
        waitFor(() -> dialpad.stream().anyMatch(i -> "0.0150".equals(i.getStringExtra("rate_duration"))));
    }

    @Test
    public void validVoucherCreditsTheAccountAndIsReported() {
        List<Intent> recharge = listen("com.elvalio.itelmobiledialer.recharge");
        command(new Intent().putExtra("CHECK_PIN_VALIDITY", "").putExtra("PIN", "111122223333").putExtra("pass", "4321"));
        waitFor(() -> recharge.stream().anyMatch(i -> i.getBooleanExtra("CHECK_PIN_VALIDITY", false)));
        assertEquals("35.50", server.balance(ME));
    }
}
