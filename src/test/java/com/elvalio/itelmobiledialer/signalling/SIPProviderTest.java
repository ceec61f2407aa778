/*
 * Tests the dialer service's registration, errors and calls against an in-process switch server
 * started on a free port for each test. setUp resets the static registration state and registers a
 * local receiver that records every extra of each dial pad broadcast as a key=value string. Tests
 * search those strings for status and balance updates. start writes the operator code, credentials
 * and switch port to preferences and creates the service, while tearDown destroys it if one was
 * started and stops the switch.
 */
package com.elvalio.itelmobiledialer.signalling;

import static com.elvalio.itelmobiledialer.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.switchserver.SwitchServer;

// The service's signalling against the in-process stand-in switch
@RunWith(RobolectricTestRunner.class)
public class SIPProviderTest {
    private SwitchServer server;
    private ServiceController<DialerService> controller;
    /**
     * Filled by the broadcast receiver and read by polling lambdas, so a copy-on-write list keeps
     * iteration from failing while items are added.
     */
    private final List<String> dialpad = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new SwitchServer(0, "stubs/data/switch.properties").start();
        SIPProvider.registered = false;
        SIPProvider.balance = "";
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Every extra is kept, so one broadcast carrying several extras adds several
                // strings.
                for (String key : intent.getExtras().keySet()) {
                    dialpad.add(key + "=" + intent.getExtras().get(key));
                }
            }
        }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    }

    @After
    public void tearDown() {
        // The controller stays null if a test failed before start was reached.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private DialerService start(String op, String user, String pass) {
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("op_code", op).putString("username", user).putString("password", pass)
                .putString("config_server_port", String.valueOf(server.getPort())).commit();
        // Only create is called, so registration starts from service creation, not from a start
        // command.
        controller = Robolectric.buildService(DialerService.class).create();
        return controller.get();
    }

    @Test
    public void registersAndBroadcastsTheBalance() throws Exception {
        start("1234", "8801711000001", "secret1");
        waitFor(() -> server.isRegistered("8801711000001"));
        // The balance reaches the dial pad as an update_balance extra whose value includes the
        // amount with its currency.
        waitFor(() -> dialpad.stream().anyMatch(s -> s.contains("update_balance=") && s.contains("25.50 USD")));
        assertTrue(SIPProvider.registered);
        // The operator name comes from the switch's configuration, and the info is saved to a file
        // named after the operator code.
        assertEquals("Demo Telecom", SIPProvider.getStunInfo().operatorName);
        assertTrue(context.getFileStreamPath("STUN_INFO_1234").exists());
    }

    @Test
    public void wrongPasswordOpensTheRegistrationErrorDialog() throws Exception {
        start("1234", "8801711000001", "wrong");
        // A wrong password first shows the invalid login status on the dial pad.
        waitFor(() -> dialpad.contains("com.elvalio.itelmobiledialer.message.update_display_status="
                + context.getString(R.string.invalid_login)));
        Intent[] dialog = new Intent[1];
        // Drains started activities until one is the dialog activity; the one-element array lets
        // the lambda keep the match between polls.
        waitFor(() -> {
            Intent started;
            while (dialog[0] == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                dialog[0] = DialogActivity.class.getName().equals(started.getComponent().getClassName()) ? started : null;
            }
            return dialog[0] != null;
        });
        // The dialog shows the switch's own error text, not the app's localised status string.
        assertEquals("Invalid username or password", dialog[0].getStringExtra("KEY_DIALOG_MESSAGE"));
    }

    @Test
    public void unknownOperatorCodeShowsInvalidCode() throws Exception {
        // The switch does not know operator code 99, so the status reads invalid code and no
        // registration happens.
        start("99", "8801711000001", "secret1");
        waitFor(() -> dialpad.contains("com.elvalio.itelmobiledialer.message.update_display_status="
                + context.getString(R.string.invalid_code)));
        assertFalse(server.isRegistered("8801711000001"));
    }

    @Test
    public void pauseUnregistersAtTheSwitch() throws Exception {
        DialerService service = start("1234", "8801711000001", "secret1");
        waitFor(() -> SIPProvider.registered);
        // Pausing through the companion must make the switch drop the registration.
        DialerService.Companion.pauseRegistration(service);
        waitFor(() -> !server.isRegistered("8801711000001"));
    }

    @Test
    public void callToAnOutsideNumberIsAnsweredAndCharged() throws Exception {
        start("1234", "8801711000001", "secret1");
        waitFor(() -> SIPProvider.registered);
        SIPProvider.getInstance().makeCall(new ByteArray("441234567"));
        // The call state is polled on the static field: _200_OK once answered, READY after
        // rejectCall ends it.
        waitFor(() -> SIPProvider.callState == CallState._200_OK);
        SIPProvider.getInstance().rejectCall();
        waitFor(() -> SIPProvider.callState == CallState.READY);
        // The charge shows in the switch's balance: 25.50 before the call and 25.47 after, a
        // charge of 0.03.
        waitFor(() -> "25.47".equals(server.balance("8801711000001")));
    }
}
