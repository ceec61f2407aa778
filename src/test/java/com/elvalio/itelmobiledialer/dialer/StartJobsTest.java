/*
 * Exercises the launcher, the root tab screen and the dialpad against a SwitchServer run inside
 * the test. setUp sets back the static state that other tests leave behind and writes the account
 * into preferences, but starts nothing. Each test calls startRoot, which builds RootActivity first
 * and then DialerService. dialpad() builds ITelMobileDialerGUI with the root as its parent. Every
 * wait here goes through Waiting.waitWithClock with the limit 30000.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.Waiting;
import com.elvalio.itelmobiledialer.database.DataHelper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.switchserver.SwitchServer;

// The launcher, the root screen and the dialpad against the in-process switch
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * The account's user name, written to the preferences and looked up on the switch.
     */
    private static final String ME = "8801711000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    private SwitchServer server;
    private ServiceController<DialerService> service;
    private ActivityController<RootActivity> rootController;
    private RootActivity root;

    @Before
    public void setUp() throws Exception {
        DataHelper.getInstance(app).close();
        // These statics outlive a single test, so each is set back to its starting value before
        // anything is built.
        SIPProvider.registered = false;
        SIPProvider.balance = "";
        SIPProvider.callState = CallState.READY;
        RootActivity.splashFlag = true;
        SettingsActivity.firstLaunch = false;
        server = new SwitchServer(0, "stubs/data/switch.properties").start();
        prefs.edit().putString("op_code", "1234").putString("username", ME).putString("password", "secret1")
                .putString("config_server_ip", "127.0.0.1")
                .putString("config_server_port", String.valueOf(server.getPort())).commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Demo");
    }

    // The root screen goes too: its splash receiver would take the next test's splash broadcasts
    @After
    public void tearDown() {
        // Both controllers are still null when a test fails before startRoot, so the guards keep
        // teardown from throwing before server.stop runs.
        if (rootController != null) {
            rootController.destroy();
        }
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /**
     * Every wait in this class passes the limit 30000 to waitWithClock.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        Waiting.waitWithClock(condition, 30000);
    }

    // The root screen first, then the service, whose splash broadcasts go to the root
    private void startRoot(Intent intent) {
        // The controller is built with the given intent, so in the launch test the intent that the
        // launcher started reaches the root.
        rootController = Robolectric.buildActivity(RootActivity.class, intent).setup();
        root = rootController.get();
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
    }

    private ITelMobileDialerGUI dialpad() {
        ActivityController<ITelMobileDialerGUI> controller = Robolectric.buildActivity(ITelMobileDialerGUI.class);
        // setParent is applied to the shadow before setup, so the dialpad's create step already
        // sees the root as its parent.
        shadowOf(controller.get()).setParent(root);
        return controller.setup().get();
    }

    @Test
    public void launchReachesTheTabsWithRegistrationAndBalance() throws Exception {
        // The permissions are granted on the application shadow before the launcher is built.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
        StartUpActivtiy start = Robolectric.buildActivity(StartUpActivtiy.class).setup().get();
        Intent next = null;
        // Runs at most 100 rounds, idling the main looper and taking the next started intent from
        // the application and then from the launcher, until RootActivity is started.
        for (int i = 0; i < 100 && (next == null || !next.getComponent().getClassName().equals(RootActivity.class.getName())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(start).getNextStartedActivity();
            }
            // Any started activity whose class is under the com.karumi.dexter package is loaded by
            // name and set up from its intent, so its part of the launch runs before the next
            // round.
            if (next != null && next.getComponent().getClassName().startsWith("com.karumi.dexter")) {
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
        }
        // If the 100 rounds end without RootActivity, next holds another intent or null and this
        // assertion fails.
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        startRoot(next);
        waitFor(() -> server.isRegistered(ME) && root.findViewById(R.id.registration_status) != null);
        // The root is expected to open on the tab tagged tid3.
        assertEquals("tid3", ((android.widget.TabHost) root.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        waitFor(() -> SIPProvider.balance.length() > 0);
        // A dialpad is attached to the root before the status icon and the balance line are read.
        dialpad();
        assertEquals(R.drawable.active, shadowOf(root.findViewById(R.id.registration_status).getBackground()).getCreatedFromResId());
        // The balance line is the balance_colon string followed by the switch's 25.50 and the
        // currency USD.
        assertEquals(root.getString(R.string.balance_colon) + "25.50 USD", ((TextView) root.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void anUnknownOperatorCodeIsAskedAgainAndTheNewCodeRegisters() throws Exception {
        // 9999 replaces the valid code, so the root is expected to ask for an operator code in a
        // dialog.
        prefs.edit().putString("op_code", "9999").commit();
        startRoot(new Intent(app, RootActivity.class));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // This dialog is the AppCompat AlertDialog type, unlike the platform dialogs in the
        // invitation tests.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.opcode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK with the field empty gives the toast and leaves the dialog showing.
        assertEquals("Please enter operator code first.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        code.setText("1234");
        // A real 600 ms pause separates the empty press from the second press.
        Thread.sleep(600);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("1234", prefs.getString("op_code", ""));
        // The new code must both produce the STUN_INFO_1234 file and lead to registration on the
        // switch.
        waitFor(() -> app.getFileStreamPath("STUN_INFO_1234").exists() && server.isRegistered(ME));
    }

    @Test
    public void pasteOverPartOfTheNumberReplacesItAndPutsTheCursorAfterIt() throws Exception {
        startRoot(new Intent(app, RootActivity.class));
        ITelMobileDialerGUI gui = dialpad();
        gui.numberView.setText("12345");
        // Selection 1 to 4 covers 234 in 12345, so pasting 9 over it gives 1, 9, 5, that is 195,
        // with the cursor at 2, just after the pasted digit.
        gui.numberView.setSelection(1, 4);
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("n", "9"));
        gui.numberView.performLongClick();
        gui.pasteButton.performClick();
        assertEquals("195", gui.numberView.getText().toString());
        assertEquals(2, gui.numberView.getSelectionStart());
    }

    // a selection dragged from right to left starts after its end
    @Test
    public void copyAndPasteTakeASelectionMadeBackwards() throws Exception {
        startRoot(new Intent(app, RootActivity.class));
        ITelMobileDialerGUI gui = dialpad();
        gui.numberView.setText("12345");
        // The selection runs backwards from 4 to 1, yet the copy must still take 234, the
        // characters between offsets 1 and 4.
        gui.numberView.setSelection(4, 1);
        gui.numberView.performLongClick();
        gui.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The selection 5 to 4 is again backwards and covers the final 5; pasting 234 over it
        // gives 1234 plus 234, that is 1234234, with the cursor at 7, the end of the text.
        gui.numberView.setSelection(5, 4);
        gui.numberView.performLongClick();
        gui.pasteButton.performClick();
        assertEquals("1234234", gui.numberView.getText().toString());
        assertEquals(7, gui.numberView.getSelectionStart());
    }

    @Test
    public void typedNumberIsCalledThroughTheSwitch() throws Exception {
        startRoot(new Intent(app, RootActivity.class));
        waitFor(() -> SIPProvider.registered);
        ITelMobileDialerGUI gui = dialpad();
        android.widget.LinearLayout keys = gui.findViewById(R.id.tableLayout);
        for (int digit : new int[] {4, 4, 1, 2, 3, 4, 5, 6, 7}) {
            // The keys sit in rows of three, with digit d at position d minus 1 and 0 at position
            // 10. So 4 is row 1, column 0, and 0 is row 3, column 1.
            int pos = digit == 0 ? 10 : digit - 1;
            ((android.view.ViewGroup) keys.getChildAt(pos / 3)).getChildAt(pos % 3).performClick();
        }
        // The nine key presses must produce 441234567 as the dialed number.
        assertEquals("441234567", gui.getDialedNumber());
        gui.findViewById(R.id.call).performClick();
        // The call is awaited until SIPProvider reports _200_OK; by then the dialed number must be
        // cleared.
        waitFor(() -> SIPProvider.callState == CallState._200_OK);
        assertEquals("", gui.getDialedNumber());
        // rejectCall ends the call, and the test waits for READY so that no call is left active
        // for teardown.
        SIPProvider.getInstance().rejectCall();
        waitFor(() -> SIPProvider.callState == CallState.READY);
    }
}
