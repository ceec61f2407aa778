/*
 * Tests that run the call jobs end to end against an in-process SwitchServer. start() points the
 * app's preferences at the server, starts DialerService, waits until SIPProvider reports
 * registration, and then registers a SwitchPeer as the other party. The test drives the app
 * through local broadcasts on the dialer GUI action, or by tapping the screens the service starts,
 * and watches the switch side by reading and sending the peer's text messages. The static call
 * state in SIPProvider and DialerService is reset in setUp. tearDown closes the peer's socket,
 * destroys the service and stops the server.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.SwitchPeer;
import com.elvalio.itelmobiledialer.Waiting;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.IncomingCallDialogue;
import com.elvalio.itelmobiledialer.dialogues.OutgoingCallDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.switchserver.SwitchServer;

// The call jobs through the service and the real call screen, against the in-process switch
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * ME is the account the app registers with in most tests, and PEER is the account the
     * SwitchPeer registers with "secret2".
     */
    private static final String ME = "8801711000001";
    private static final String PEER = "8801711000002";
    private final Application app = RuntimeEnvironment.getApplication();
    private SwitchServer server;
    private ServiceController<DialerService> service;
    private SwitchPeer peer;

    @Before
    public void setUp() throws Exception {
        DataHelper.getInstance(app).close();
        DataHelper.getInstance(app);
        // These fields are static, so each test resets them to not registered, READY and outgoing
        // calls allowed.
        SIPProvider.registered = false;
        SIPProvider.callState = CallState.READY;
        DialerService.Companion.setAllowOutgoingCall(true);
        DialerService.skipOutgoingCall = false;
        // The server is given port 0 here. The port it actually reports through getPort is what
        // the preferences and the peer use.
        server = new SwitchServer(0, "stubs/data/switch.properties").start();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Demo");
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.socket.close();
        }
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /**
     * commit() writes the account and server address before the service is created. The peer only
     * connects once the app is registered, and its constructor fails unless the switch answers
     * REGISTER_OK.
     */
    private void start(String op, String user, String pass) throws Exception {
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("op_code", op).putString("username", user).putString("password", pass)
                .putString("config_server_ip", "127.0.0.1")
                .putString("config_server_port", String.valueOf(server.getPort())).commit();
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        waitFor(() -> SIPProvider.registered);
        peer = new SwitchPeer(server.getPort(), PEER, "secret2");
    }

    /**
     * This is the clock-advancing wait, so work the app posts with a delay still runs while the
     * test waits, for up to 15 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Waiting.waitWithClock(condition, 15000);
    }

    /**
     * Sends one extra on the action the dialer listens to, then idles the main looper so the
     * receivers have run before the next step.
     */
    private void gui(String key, String value) throws Exception {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each turn drains the shadow application's started-activity queue. A null type matches an
     * ACTION_CALL intent, and any other type matches the component's class name. The last match is
     * kept, and the one-element array lets the lambda store it.
     */
    private Intent started(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (type == null ? Intent.ACTION_CALL.equals(next.getAction())
                        : next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The call screen is built with the very intent the service started it with, so it sees the
     * same extras.
     */
    private CallFrameGUIActivity callScreen() throws Exception {
        return Robolectric.buildActivity(CallFrameGUIActivity.class, started(CallFrameGUIActivity.class)).setup().get();
    }

    private static String status(CallFrameGUIActivity screen) {
        return screen.statusText.getText().toString();
    }

    @Test
    public void outgoingCallConnectsHangsUpAndIsLogged() throws Exception {
        start("1234", ME, "secret1");
        gui("startcall", PEER);
        // The INVITE is read before the screen is built, so the test knows the app has already
        // sent it.
        List<String> invite = peer.read();
        CallFrameGUIActivity screen = callScreen();
        assertEquals(app.getString(R.string.call_progressing), status(screen));
        assertEquals("INVITE", invite.get(0));
        assertTrue(invite.contains("INVFR=" + ME));
        // The peer answers with the same CI the INVITE carried. RINGING and then ACCEPT bring the
        // call to the connected state.
        String ci = SwitchPeer.field(invite, "CI");
        peer.send("RINGING\nCI=" + ci + "\n");
        peer.send("ACCEPT\nCI=" + ci + "\n");
        waitFor(() -> app.getString(R.string.connected).equals(status(screen)));
        assertEquals(View.VISIBLE, screen.connectedView.getVisibility());
        waitFor(() -> screen.durationText.getText().length() > 0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        screen.findViewById(R.id.call_speaker).performClick();
        screen.findViewById(R.id.call_mute).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute());
        // Turning mute on is expected to reach the peer as a MUTE message. In-call audio uses
        // MODE_IN_COMMUNICATION.
        assertEquals("MUTE", peer.read().get(0));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        screen.findViewById(R.id.call_end_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BYE", peer.read().get(0));
        waitFor(screen::isFinishing);
        // After hangup, speaker, mute and audio mode are all expected back to their defaults.
        assertFalse(audio.isSpeakerphoneOn() || audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // A mute request that arrives after the call has ended must leave the microphone unmuted.
        gui("from_call", "start_mute");
        assertFalse(audio.isMicrophoneMute());
        try (Cursor log = DataHelper.getInstance(app).getAllLogs(10)) {
            assertTrue(log.moveToFirst());
            assertEquals(PEER, log.getString(log.getColumnIndexOrThrow("number")));
            // The logged duration is expected to be a whole number string here, since parseLong
            // fails on anything else.
            assertTrue(Long.parseLong(log.getString(log.getColumnIndexOrThrow("duration"))) >= 0);
        }
    }

    @Test
    public void aCallRefusedBeforeTheScreenIsUpClosesIt() throws Exception {
        // With this operator code and account the switch refuses the call, so the call status
        // drops to 0 before the screen is built, and the screen finishes at once.
        start("5678", "8801711000005", "secret5");
        gui("startcall", PEER);
        waitFor(() -> SIPProvider.getInstance().getCallStatus() == 0);
        CallFrameGUIActivity screen = callScreen();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void acceptedFromTheDialogueTheScreenShowsTheCallConnected() throws Exception {
        start("1234", ME, "secret1");
        // The INVITE's CI, in3, is the one the closing BYE must carry.
        peer.send("INVITE\nINVFR=" + PEER + "\nTO=" + ME + "\nP=secret2\nCI=in3\n");
        assertEquals("RINGING", peer.read().get(0));
        // The call screen's start is drained from the queue here, so the later callScreen() does
        // not find this start.
        started(CallFrameGUIActivity.class);
        IncomingCallDialogue dialogue = Robolectric.buildActivity(IncomingCallDialogue.class,
                new Intent(app, IncomingCallDialogue.class).putExtra("phonenumber", PEER)).setup().get();
        // Answering from the dialogue sends ANSWER. The call screen built afterwards must open
        // already connected, with the accept button gone.
        dialogue.onYes(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ANSWER", peer.read().get(0));
        CallFrameGUIActivity screen = callScreen();
        assertEquals(app.getString(R.string.connected), status(screen));
        assertEquals(View.VISIBLE, screen.connectedView.getVisibility());
        assertEquals(View.GONE, screen.acceptButton.getVisibility());
        peer.send("BYE\nCI=in3\n");
        waitFor(screen::isFinishing);
    }

    @Test
    public void incomingCallRejectedEndsAtTheCaller() throws Exception {
        start("1234", ME, "secret1");
        peer.send("INVITE\nINVFR=" + PEER + "\nTO=" + ME + "\nP=secret2\nCI=in1\n");
        CallFrameGUIActivity screen = callScreen();
        assertEquals(app.getString(R.string.incoming_call_from), status(screen));
        assertEquals(View.VISIBLE, screen.acceptButton.getVisibility());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 40006 is expected while the call rings, and it must be gone once
        // the call is rejected.
        assertNotNull(shadowOf(notifications).getNotification(40006));
        assertEquals("RINGING", peer.read().get(0));

        gui("rejectcall", "");
        List<String> bye = peer.read();
        assertEquals("BYE", bye.get(0));
        // Rejecting hangs up toward the caller with a BYE that carries the reason line RSN=Call
        // rejected.
        assertTrue(bye.contains("RSN=Call rejected"));
        waitFor(screen::isFinishing);
        assertEquals(null, shadowOf(notifications).getNotification(40006));
    }

    @Test
    public void muteAndDigitFromTheScreenReachThePeer() throws Exception {
        start("1234", ME, "secret1");
        peer.send("INVITE\nINVFR=" + PEER + "\nTO=" + ME + "\nP=secret2\nCI=in2\n");
        CallFrameGUIActivity screen = callScreen();
        assertEquals("RINGING", peer.read().get(0));
        screen.acceptButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ANSWER", peer.read().get(0));
        waitFor(() -> app.getString(R.string.connected).equals(status(screen)));

        screen.findViewById(R.id.call_mute).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> mute = peer.read();
        assertEquals("MUTE", mute.get(0));
        // ON=1 marks that the mute was switched on.
        assertTrue(mute.contains("ON=1"));
        screen.findViewById(R.id.call_keypad).performClick();
        ViewGroup keypad = (ViewGroup) screen.dtmfKeypad;
        assertEquals(View.VISIBLE, keypad.getVisibility());
        // Child index 6 of the DTMF keypad is the key expected to send D=7.
        keypad.getChildAt(6).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(peer.read().contains("D=7"));

        peer.send("BYE\nCI=in2\n");
        waitFor(screen::isFinishing);
        // After the peer's BYE the provider's static state must go back to READY, or the next call
        // would start from a stale state.
        waitFor(() -> SIPProvider.callState == CallState.READY);
    }

    @Test
    public void callThroughDialsTheAccessNumberOverGsm() throws Exception {
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putInt("gon", R.id.g_on_call_through).commit();
        // CALL_PHONE is granted so that the app can start the ACTION_CALL intent.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        start("4321", "8801711000004", "secret4");
        gui("startcall", "447000111");
        Intent call = started(null);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString(), call.getData().toString().startsWith("tel:8809610000000"));
        // The tel: URI is expected to start with the given access number and end with the dialled
        // number followed by %23, the URI-encoded #.
        assertTrue(call.getData().toString().endsWith("447000111%23"));
        try (Cursor log = DataHelper.getInstance(app).getAllLogs(10)) {
            assertTrue(log.moveToFirst());
            assertEquals("447000111", log.getString(log.getColumnIndexOrThrow("number")));
            // The call is logged under type 3, the call-through type that clearLogs keeps.
            assertEquals(3, log.getInt(log.getColumnIndexOrThrow("type")));
        }
    }

    @Test
    public void nativeCallIsCaughtAndPlacedOverVoip() throws Exception {
        start("1234", ME, "secret1");
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, PEER);
        // The native outgoing-call broadcast is expected to make the app start
        // OutgoingCallDialogue for that number.
        app.sendOrderedBroadcast(outgoing, null);
        OutgoingCallDialogue dialogue = Robolectric.buildActivity(OutgoingCallDialogue.class,
                started(OutgoingCallDialogue.class)).setup().get();
        // The dialogue's buttons are the second child of msg's parent, and the yes button is the
        // second of those. Its text is checked so that a change in the layout fails here instead
        // of tapping the wrong button.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialogue.findViewById(R.id.msg).getParent()).getChildAt(1);
        Button yes = (Button) buttons.getChildAt(1);
        assertEquals(app.getString(R.string.dialogue_yes), yes.getText().toString());
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> invite = peer.read();
        assertEquals("INVITE", invite.get(0));
        // Tapping yes places the call over the switch to the number the native call was meant for,
        // and closes the dialogue.
        assertTrue(invite.contains("TO=" + PEER));
        assertTrue(dialogue.isFinishing());
    }
}
