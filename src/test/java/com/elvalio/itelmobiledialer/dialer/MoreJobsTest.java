/*
 * Drives the More tab's screens (voucher recharge, rates, invitations and SMS) against a
 * SwitchServer run inside the test, with a DialerService built by Robolectric that registers to
 * it. setUp resets the DataHelper store and writes the account and the server's port into the
 * MobileDialer preferences. It then starts the service and blocks until SIPProvider.registered is
 * true, so every test begins registered. Tests act through views and then poll with waitFor, since
 * answers come from the switch asynchronously. They check both the screen and the switch's own
 * record: the balance, or the messages sent to a number.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.Waiting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.recharge.RechargeReportActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;


import com.elvalio.itelmobiledialer.database.DataHelper;

import standin.switchserver.SwitchServer;

// The More tab's jobs against the in-process switch, through the running DialerService
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {
    /**
     * The Robolectric application used for the preferences, the telephony shadow, the local
     * broadcasts and the started-activity checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built anew in each setUp; its port reaches the service only through the config_server_port
     * preference.
     */
    private SwitchServer server;
    /**
     * Kept so that tearDown can destroy the service and the rate test can send it a second start
     * command.
     */
    private ServiceController<DialerService> service;

    @Before
    public void setUp() throws Exception {
        // Closing whatever store an earlier test left open comes before the getInstance call
        // below.
        DataHelper.getInstance(app).close();
        // bind the store to this test's application: the service's MessageDatabase keeps the first service it saw
        DataHelper.getInstance(app);
        // The server is given port 0 and the real port is read back with getPort, so the
        // preferences can only be written after start.
        server = new SwitchServer(0, "stubs/data/switch.properties").start();
        // commit writes synchronously, unlike apply, so the service created a few lines below
        // already finds these values.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("op_code", "1234")
                .putString("username", "8801711000001")
                .putString("password", "secret1")
                .putString("config_server_ip", "127.0.0.1")
                .putString("config_server_port", String.valueOf(server.getPort()))
                .commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Demo");
        // startCommand(0, 1) delivers the first start with start id 1; the rate test later sends a
        // second command with id 2 to the same controller.
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        // Setup blocks on the static flag, not on the switch's record, before any test runs.
        waitFor(() -> SIPProvider.registered);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the switch stops, the reverse of the order in which they
        // were started.
        service.destroy();
        server.stop();
    }

    @Test
    public void aVoucherPinRechargesAndTheAnswerIsShown() {
        // setup() runs create, start and resume, so the views looked up below exist.
        RechargeReportActivity recharge = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
        TextView result = recharge.findViewById(R.id.recharge_result);
        ((EditText) recharge.findViewById(R.id.recharge_pin)).setText("111122223333");
        ((EditText) recharge.findViewById(R.id.recharge_pass)).setText("1111");
        recharge.findViewById(R.id.recharge_button).performClick();
        // The first attempt pairs the PIN with a wrong password: the test waits for the
        // invalid-PIN text and then checks that the switch balance is still 25.50.
        waitFor(() -> recharge.getString(R.string.recharge_invalid_pin).equals(result.getText().toString()));
        assertEquals("25.50", server.balance("8801711000001"));

        ((EditText) recharge.findViewById(R.id.recharge_pass)).setText("4321");
        // With password 4321 the same PIN is accepted, and the switch balance goes from 25.50 to
        // 35.50, a credit of 10.00.
        recharge.findViewById(R.id.recharge_button).performClick();
        waitFor(() -> recharge.getString(R.string.recharge_done).equals(result.getText().toString()));
        assertEquals("35.50", server.balance("8801711000001"));
    }

    @Test
    public void aTypedNumberGetsItsRateAndDurationFromTheSwitch() {
        RateActivity rates = Robolectric.buildActivity(RateActivity.class).setup().get();
        EditText input = rates.findViewById(R.id.input);
        input.setText("442071234567");
        TextView output = rates.findViewById(R.id.output);
        // The answer arrives asynchronously, so the test polls for the rate 0.0300 and only then
        // checks the same text for the duration 850:00 min.
        waitFor(() -> output.getText().toString().contains("0.0300"));
        assertTrue(output.getText().toString(), output.getText().toString().contains("850:00 min"));

        // a push registers the account again while the screen is open: its broadcasts leave the number as typed
        BroadcastCatcher dialpad = BroadcastCatcher.on(app, "com.elvalio.dialer.dialpad_intent_filter");
        // withIntent replaces the controller's intent, and startCommand(0, 2) delivers the
        // got_push extra to the service that is already running.
        service.withIntent(new Intent(app, DialerService.class).putExtra("got_push", true)).startCommand(0, 2);
        // The update_registration_image broadcast on the dialpad action marks that the new
        // registration has reached the screens, so the field is checked only after it.
        waitFor(() -> dialpad.with("com.elvalio.itelmobiledialer.message.update_registration_image") != null);
        // The field must still hold the typed digits, so no registration broadcast may clear or
        // overwrite the input.
        assertEquals("442071234567", input.getText().toString());
    }

    @Test
    public void anInvitationToATypedNumberReachesTheSwitch() {
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        // Idling the main looper lets any work the screen posted during setup run before the
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        invite.findViewById(R.id.invite_by_sms).performClick();
        // The invite-by-SMS click is expected to show a platform AlertDialog; the cast fails for
        // any other dialog type.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The number field is found by walking the dialog's decor view with findEditText, not by
        // id.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("8801711000003");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success is judged by the switch: the messages received for the typed number must contain
        // the app's sms_content string.
        waitFor(() -> server.sentTo("8801711000003").contains(invite.getString(R.string.sms_content)));
    }

    // after a rotation only the new screen takes the dialpad broadcasts
    @Test
    public void aRotatedInvitationScreenLeavesTheOldOneOutOfTheBroadcasts() {
        ActivityController<InviteFriendsActivity> controller = Robolectric.buildActivity(InviteFriendsActivity.class).setup();
        // The old screen's status view is kept so it can still be checked after recreate has
        // replaced the activity.
        TextView oldStatus = controller.get().findViewById(R.id.status_text);
        // recreate destroys this activity and builds a new one under the same controller, which is
        // how a rotation is simulated.
        controller.recreate();
        TextView status = controller.get().findViewById(R.id.status_text);
        // The broadcast goes through LocalBroadcastManager, so only receivers registered with it
        // see it; the extra carries the update_balance key with the display text as its value.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter")
                .putExtra("com.elvalio.itelmobiledialer.message.update_balance", "Balance: 9.99 USD"));
        // LocalBroadcastManager delivers through a handler on the main looper, so idling the
        // looper is what runs the receivers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Balance: 9.99 USD", status.getText().toString());
        // The destroyed screen's view must not have taken the text, which means its receiver was
        // unregistered.
        assertNotEquals("Balance: 9.99 USD", oldStatus.getText().toString());
    }

    @Test
    public void anInvitationToATypedAddressOpensTheMailComposer() {
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        invite.findViewById(R.id.invite_by_email).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = findEditText(dialog.getWindow().getDecorView());
        // what the keyboard is asked for
        EditorInfo keyboard = new EditorInfo();
        // onCreateInputConnection fills the EditorInfo with the field's input type, as the input
        // method would receive it.
        input.onCreateInputConnection(keyboard);
        // Masking with the class and variation masks drops flag bits such as multi-line or
        // auto-correct, so only the text class with the email-address variation is compared.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                keyboard.inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
        input.setText("ann@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mail intent is read from the activity's shadow, not the application's.
        Intent mail = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Under the ACTION_SEND convention, EXTRA_EMAIL is a String array; here it must hold just
        // the typed address.
        assertArrayEquals(new String[]{"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void anSmsWrittenFromTheHistoryReachesTheSwitchAndIsListed() {
        SMSHistoryFragmentActivity history = Robolectric.buildActivity(SMSHistoryFragmentActivity.class).setup().get();
        // compose clicks the new-SMS button and builds a NewSMSActivity from the intent that the
        // click started.
        NewSMSActivity newSms = compose(history);
        ((EditText) newSms.findViewById(R.id.sms_to)).setText("+880 1711-000002");
        ((EditText) newSms.findViewById(R.id.sms_compose)).setText("see you at 8");
        // The recipient is typed with a plus, spaces and a dash, but the switch is polled for
        // 8801711000002, so the number must be reduced to digits before it is sent.
        newSms.findViewById(R.id.sms_send).performClick();
        // isFinishing is checked right after the click, so the compose screen must close without
        // waiting for the switch.
        assertTrue(newSms.isFinishing());
        waitFor(() -> server.sentTo("8801711000002").contains("see you at 8"));
        ListView list = history.findViewById(R.id.sms_list);
        // Once the sent message is stored, the history list must hold exactly one entry.
        waitFor(() -> list.getAdapter().getCount() == 1);

        // a new SMS from the number's conversation is addressed to it
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        // compose runs a second time after the row click, and its To field must hold the
        // conversation's number in digits only.
        assertEquals("8801711000002", ((EditText) compose(history).findViewById(R.id.sms_to)).getText().toString());
    }

    // the compose screen that the service opens for the history's new-SMS button
    private NewSMSActivity compose(SMSHistoryFragmentActivity history) {
        history.findViewById(R.id.new_sms).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent is read from the application's shadow, because the start does not
        // come through the history activity.
        Intent compose = shadowOf(app).getNextStartedActivity();
        assertEquals(NewSMSActivity.class.getName(), compose.getComponent().getClassName());
        // The compose activity is built with that intent, so whatever extras it carries reach the
        // new screen.
        return Robolectric.buildActivity(NewSMSActivity.class, compose).setup().get();
    }

    /**
     * A depth-first search that returns the first EditText in child order, or null when the tree
     * holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
