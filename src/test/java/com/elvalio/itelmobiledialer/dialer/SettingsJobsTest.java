/*
 * Drives the settings screens against a SwitchServer run inside the test, with a DialerService
 * that setUp starts and waits on until it is registered. The settings helper types credentials
 * into SettingsActivity and presses its save menu item. The tests then wait on the switch's
 * registration record, or on the STUN_INFO file written for an operator code. The password and
 * switch-IP cases check that a refused input leaves the MobileDialer preferences unchanged and the
 * screen open.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.PasswordChangeDialogue;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;


import standin.switchserver.SwitchServer;

// The settings screens against the in-process switch, through the running DialerService
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file that the screens and the service use; tests assert on it directly.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    private SwitchServer server;
    private ServiceController<DialerService> service;

    @Before
    public void setUp() throws Exception {
        DataHelper.getInstance(app).close();
        // The static flag is cleared before the service starts, so the wait below sees this test's
        // registration and not a leftover true.
        SIPProvider.registered = false;
        server = new SwitchServer(0, "stubs/data/switch.properties").start();
        prefs.edit().putString("op_code", "1234").putString("username", "8801711000001")
                .putString("password", "secret1").putString("config_server_ip", "127.0.0.1")
                .putString("config_server_port", String.valueOf(server.getPort())).commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Demo");
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        // Both sides must agree before a test starts: the switch has registered the account and
        // the app's flag is set.
        waitFor(() -> server.isRegistered("8801711000001") && SIPProvider.registered);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.stop();
    }

    /**
     * Fills the user, password and operator-code fields and triggers the save menu item through
     * the activity's shadow, then returns the screen so the caller can check isFinishing.
     */
    private SettingsActivity settings(String user, String pass, String opCode) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.username)).setText(user);
        ((EditText) settings.findViewById(R.id.password)).setText(pass);
        ((EditText) settings.findViewById(R.id.operator_code)).setText(opCode);
        shadowOf(settings).clickMenuItem(R.id.save);
        return settings;
    }

    @Test
    public void savingNewCredentialsRegistersWithThem() {
        // The new user differs from the 8801711000001 that setUp registered, so registration on
        // the switch proves that the saved values were used.
        SettingsActivity settings = settings("8801711000002", "secret2", "1234");
        waitFor(() -> server.isRegistered("8801711000002"));
        assertEquals("8801711000002", prefs.getString("username", ""));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aNewOperatorCodeFetchesItsConfig() {
        // Operator code 4321 differs from the 1234 written in setUp, so saving must fetch that
        // operator's config.
        settings("8801711000004", "secret4", "4321");
        // The config is expected in an app file named after the code, and the operator name from
        // it is expected in SIPProvider's StunInfo.
        waitFor(() -> app.getFileStreamPath("STUN_INFO_4321").exists() && SIPProvider.registered);
        assertEquals("Demo Telecom Call-through", SIPProvider.getStunInfo().operatorName);
        waitFor(() -> server.isRegistered("8801711000004"));
    }

    @Test
    public void aWrongCurrentPasswordIsRefused() {
        // The new and retyped passwords match, so the only reason left for refusal is the wrong
        // current password against the stored secret1.
        SettingsChangeActivity change = Robolectric.buildActivity(SettingsChangeActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.cur_pass)).setText("nope");
        ((EditText) change.findViewById(R.id.new_pass)).setText("secret7");
        ((EditText) change.findViewById(R.id.retype_pass)).setText("secret7");
        change.findViewById(R.id.save_button).performClick();
        assertEquals(change.getString(R.string.current_password_does_not_match), ShadowToast.getTextOfLatestToast());

        // PasswordChangeDialogue is a second screen that changes the password; its handler is
        // called directly with a null View.
        PasswordChangeDialogue dialogue = Robolectric.buildActivity(PasswordChangeDialogue.class).setup().get();
        ((EditText) dialogue.findViewById(R.id.old_password)).setText("nope");
        ((EditText) dialogue.findViewById(R.id.new_password)).setText("secret7");
        dialogue.onChangePassword(null);
        assertEquals(dialogue.getString(R.string.invalid_password_alert), ShadowToast.getTextOfLatestToast());
        // The refusal keeps the dialogue open and leaves secret1 in the preferences.
        assertFalse(dialogue.isFinishing());
        assertEquals("secret1", prefs.getString("password", ""));
    }

    @Test
    public void theRightCurrentPasswordIsStoredAndRegisters() {
        PasswordChangeDialogue dialogue = Robolectric.buildActivity(PasswordChangeDialogue.class).setup().get();
        ((EditText) dialogue.findViewById(R.id.old_password)).setText("secret1");
        ((EditText) dialogue.findViewById(R.id.new_password)).setText("secret7");
        // With the stored password given as the old one, the dialogue closes and secret7 replaces
        // it in the preferences.
        dialogue.onChangePassword(null);
        assertTrue(dialogue.isFinishing());
        assertEquals("secret7", prefs.getString("password", ""));
    }

    @Test
    public void anInvalidSwitchIpIsRefused() {
        RetailSettingsActivity retail = Robolectric.buildActivity(RetailSettingsActivity.class).setup().get();
        // onPreferenceChange is called directly; 10.0.0 has only three parts and must be refused.
        EditTextPreference ip = (EditTextPreference) retail.findPreference("switch_ip");
        assertFalse(retail.onPreferenceChange(ip, "10.0.0"));
        // 300 is above 255, so this address must also fail the check when OK is pressed.
        ip.setText("300.1.2.3");
        ((EditTextPreference) retail.findPreference("switch_port")).setText("5060");
        retail.onOk(null);
        // The invalid address gives the enter_valid_ip toast, keeps the screen open and leaves
        // switch_ip unset, which reads back as the empty default.
        assertEquals(retail.getString(R.string.enter_valid_ip), ShadowToast.getTextOfLatestToast());
        assertFalse(retail.isFinishing());
        assertEquals("", prefs.getString("switch_ip", ""));

        ip.setText("127.0.0.1");
        retail.onOk(null);
        // With a valid address, OK closes the screen and stores the address under switch_ip.
        assertTrue(retail.isFinishing());
        assertEquals("127.0.0.1", prefs.getString("switch_ip", ""));
    }
}
