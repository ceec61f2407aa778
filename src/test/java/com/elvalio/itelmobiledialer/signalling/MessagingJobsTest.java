/*
 * Exercises instant messages, groups and presence through the dialer service and an in-process
 * switch server. setUp clears the database and the notification helper singleton, starts the
 * switch on a free port, writes the account and switch port to preferences, creates the service,
 * waits until it has registered, then connects a second peer as OTHER. Tests drive the service
 * either with local broadcasts as the screens send them or with switch messages sent by the peer.
 * They observe the results in the peer's replies, the database and the posted notifications,
 * polling with waitFor where the change is asynchronous.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.Waiting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.PhoneContacts;
import com.elvalio.itelmobiledialer.SwitchPeer;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NotificationHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.switchserver.SwitchServer;

// IM, groups and presence: the screens' commands to the service, through the stand-in switch and back
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    /**
     * ME is the account the service registers with; OTHER is the account the peer connects as.
     */
    private static final String ME = "8801711000001";
    private static final String OTHER = "8801711000002";
    private SwitchServer server;
    private ServiceController<DialerService> controller;
    private SwitchPeer peer;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        DataHelper.getInstance(context).close();
        // the notifications and their channel belong to this test's application
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        // Port 0 asks for a free port; getPort reads the chosen one back for the preferences and
        // the peer.
        server = new SwitchServer(0, "stubs/data/switch.properties").start();
        // The static registration flag is cleared so the wait below sees this test's service
        // registering, not a value left from an earlier test.
        SIPProvider.registered = false;
        SIPProvider.balance = "";
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("op_code", "1234").putString("username", ME).putString("password", "secret1")
                .putString("config_server_port", String.valueOf(server.getPort())).commit();
        controller = Robolectric.buildService(DialerService.class).create();
        waitFor(() -> SIPProvider.registered);
        // The peer connects only after the service is registered, so the switch already knows ME
        // when the peer sends to it.
        peer = new SwitchPeer(server.getPort(), OTHER, "secret2");
    }

    @After
    public void tearDown() throws Exception {
        // The peer socket and service close before the switch stops, so the switch outlives both
        // of its clients.
        peer.socket.close();
        controller.destroy();
        server.stop();
    }

    // a command as the screens send it to the service
    private void command(Intent extras) {
        // Every command goes out with the action the service listens for; what the command is
        // comes only from its extras.
        LocalBroadcastManager.getInstance(context).sendBroadcast(extras.setAction("com.elvalio.itelmobiledialer.dialerguiintent"));
        // Idling the main looper delivers the broadcast before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // a notification with this text, on a channel that lets it be seen
    private boolean notified(String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Matches on the notification's body text, and a notification on a channel with
            // IMPORTANCE_NONE does not count, since it would not be seen.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    && manager.getNotificationChannel(n.getChannelId()).getImportance() != NotificationManager.IMPORTANCE_NONE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createdGroupHoldsItsMembersAndItsMessagesNotify() throws Exception {
        command(new Intent().putExtra("creategroup", new String[]{"Friends", OTHER}));
        // The switch answers the creation with GROUP_CREATED, listing the members with the creator
        // first and giving the new group's id in GID.
        List<String> created = peer.readUntil("GROUP_CREATED");
        assertTrue(created.contains("MEM=" + ME + "," + OTHER));
        String gid = SwitchPeer.field(created, "GID");
        DataHelper data = DataHelper.getInstance(context);
        // The group reaches the database only after the switch's reply is handled, so its
        // existence is polled for before the name and members are read.
        waitFor(() -> data.groupExists(gid));
        assertEquals("Friends", data.getGroupName(gid));
        assertArrayEquals(new String[]{ME, OTHER}, data.getGroupMembers(gid));

        // The unread count is taken before the group message arrives, so the check below expects
        // exactly one more.
        int unread = data.getUnreadCount();
        // Switch messages are a type line followed by KEY=value lines; GRP=1 marks TO as a group
        // id.
        peer.send("IM\nTO=" + gid + "\nGRP=1\nTXT=hello group\nCI=g-1\n");
        waitFor(() -> notified("hello group"));
        assertEquals(unread + 1, data.getUnreadCount());
    }

    @Test
    public void groupChangesByAnotherMemberNotify() throws Exception {
        // Each change made by the peer must produce a notification naming the peer and the change;
        // every step waits for its notification before the next is sent, so the texts arrive in
        // order.
        peer.send("GROUP_CREATE\nNAME=Team\nMEM=" + ME + "\n");
        String gid = SwitchPeer.field(peer.readUntil("GROUP_CREATED"), "GID");
        waitFor(() -> notified(OTHER + " added you to the group Team"));
        peer.send("GROUP_ADD\nGID=" + gid + "\nMEM=8801711000003\n");
        waitFor(() -> notified(OTHER + " added 8801711000003 to the group"));
        peer.send("GROUP_RENAME\nGID=" + gid + "\nNAME=Crew\n");
        waitFor(() -> notified(OTHER + " changed the group name to Crew"));
        peer.send("GROUP_REMOVE\nGID=" + gid + "\nMEM=8801711000003\n");
        waitFor(() -> notified(OTHER + " removed 8801711000003 from the group"));
        // The peer removing itself is reported as leaving, and the text uses the name given by the
        // earlier rename.
        peer.send("GROUP_REMOVE\nGID=" + gid + "\nMEM=" + OTHER + "\n");
        waitFor(() -> notified(OTHER + " left the group Crew"));
        // A second group is needed to check removal of ME, which is reported as the peer removing
        // you.
        peer.send("GROUP_CREATE\nNAME=Two\nMEM=" + ME + "\n");
        String two = SwitchPeer.field(peer.readUntil("GROUP_CREATED"), "GID");
        peer.send("GROUP_REMOVE\nGID=" + two + "\nMEM=" + ME + "\n");
        waitFor(() -> notified(OTHER + " removed you from the group Two"));
    }

    @Test
    public void directMessagesGoOutAndComeIn() throws Exception {
        // The command carries the recipient and the text; the peer must receive an IM whose TXT is
        // that text.
        command(new Intent().putExtra("outgoingmessage", new String[]{OTHER, "hi there"}));
        assertTrue(peer.readUntil("IM").contains("TXT=hi there"));

        int unread = DataHelper.getInstance(context).getUnreadCount();
        // GRP=0 marks TO as a direct recipient, here ME.
        peer.send("IM\nTO=" + ME + "\nGRP=0\nTXT=hi back\nCI=d-1\n");
        waitFor(() -> notified("hi back"));
        assertEquals(unread + 1, DataHelper.getInstance(context).getUnreadCount());
        // the running service's notification still opens the app, not the messages
        Notification running = shadowOf(controller.get()).getLastForegroundNotification();
        assertFalse(shadowOf(running.contentIntent).getSavedIntent().hasExtra("hi"));
    }

    @Test
    public void changedStatusIsPublishedToWatchers() throws Exception {
        // The peer subscribes to ME and consumes the first NOTIFY, so the later reads wait for
        // notices sent after the subscription.
        peer.send("SUBSCRIBE\nU=" + ME + "\n");
        peer.readUntil("NOTIFY");
        // The command itself carries no status; the service reads the status and note from these
        // preferences, so they are written first.
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("presence_status", "busy").putString("presence_note", "In a meeting").commit();
        command(new Intent().putExtra("changestatus", true));
        List<String> notify = peer.readUntil("NOTIFY");
        // the publish that follows the registration may reach the switch after the subscription
        while (!notify.contains("ST=busy")) {
            notify = peer.readUntil("NOTIFY");
        }
        // Only the NOTIFY carrying ST=busy is checked for the note.
        assertTrue(notify.contains("NOTE=In a meeting"));
    }

    @Test
    public void contactsAreSubscribedAndTheirPresenceIsStored() throws Exception {
        // saved in national form: subscribed in the international form of the account's country
        PhoneContacts.install();
        // The contact is saved with a dash in national form; the subscription must use OTHER, its
        // international form.
        PhoneContacts.add(context, "Bob", "01711-000002", 0);
        command(new Intent().putExtra("send_subscription", ""));
        // Once subscribed, the stored row reads state 4 with an empty note.
        waitFor(() -> presence(OTHER).equals("4/"));
        peer.send("PUBLISH\nST=away\nNOTE=Driving\nEXP=60\n");
        // The peer's publish of away with a note must update the same row to state 2 and that
        // note.
        waitFor(() -> presence(OTHER).equals("2/Driving"));
    }

    // state/note of a subscriber as the contact list reads them
    private String presence(String number) {
        // Columns are read by position, 1 being the number, 4 the state and 5 the note; the cursor
        // is closed by try-with-resources.
        try (Cursor c = DataHelper.getInstance(context).getSubscribers()) {
            while (c.moveToNext()) {
                if (number.equals(c.getString(1))) {
                    return c.getInt(4) + "/" + c.getString(5);
                }
            }
        }
        // An empty string means no row for that number yet, which keeps the callers' waits
        // polling.
        return "";
    }
}
