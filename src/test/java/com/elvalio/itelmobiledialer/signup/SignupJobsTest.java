/*
 * Runs sign-up from the screen the dialer service opens, against an in-process switch. setUp
 * clears the database, starts the switch, points preferences at it with an operator code, sets a
 * SIM operator name and resets registration and auto provisioning. open starts the service, waits
 * for it to launch an activity, checks the class and builds that screen. Tests then request a PIN
 * for a number or sign up by SMS, deliver the PIN through the SMS retriever or the SMS_RECEIVED
 * broadcast, and expect the account saved and registered. The country picker tests go through the
 * same sign-up screen.
 */
package com.elvalio.itelmobiledialer.signup;

import static com.elvalio.itelmobiledialer.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;
import com.android.internal.telephony.GsmAlphabet;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.hbb20.CountryCodePicker;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.switchserver.SwitchServer;

// Sign-up from the screen the service opens, against the in-process switch
@RunWith(RobolectricTestRunner.class)
public class SignupJobsTest {
    /**
     * The full number the switch sends the PIN to: the dial code 880 followed by the national
     * 1711000055 that the tests type.
     */
    private static final String PHONE = "8801711000055";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private SwitchServer server;
    private ServiceController<DialerService> service;
    private SignupActivity signup;
    /**
     * Whichever screen open built last; tearDown destroys it unless the test has already done so.
     */
    private ActivityController<?> screenController;
    /**
     * The intent the sign-up screen started the picker with, needed to hand the picker's result
     * back to it.
     */
    private Intent pickRequest;

    @Before
    public void setUp() throws Exception {
        DataHelper.getInstance(app).close();
        server = new SwitchServer(0, "stubs/data/switch.properties").start();
        prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        prefs.edit().putString("op_code", "1234").putString("config_server_ip", "127.0.0.1")
                .putString("config_server_port", String.valueOf(server.getPort())).commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Demo");
        SIPProvider.registered = false;
        DialerService.Companion.setAutoProvisioned(false);
    }

    // starts the service, which opens the sign-up screen of the operator's config
    private <T extends Activity> T open(Class<T> screen) {
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        // The service opens the screen asynchronously, so the queue is peeked until an activity
        // appears before that activity is taken.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Which screen opens depends on the operator code in preferences: 1234 opens the PIN
        // screen and 5678 the sign-up by SMS.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, opened).setup();
        screenController = controller;
        return controller.get();
    }

    @After
    public void tearDown() {
        if (!screenController.get().isDestroyed()) {
            screenController.destroy();
        }
        service.destroy();
        server.stop();
    }

    // types the national number, confirms, and returns the PIN text the switch sent to the phone
    private String requestPin(String national) {
        signup = open(SignupActivity.class);
        ((EditText) signup.findViewById(R.id.numberfield)).setText(national);
        signup.findViewById(R.id.signup).performClick();
        // Signing up first shows an alert for the number; its positive button is what sends the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The switch keeps the texts it sent to each number; the last one holds the PIN.
        waitFor(() -> !server.sentTo(PHONE).isEmpty());
        List<String> texts = server.sentTo(PHONE);
        return texts.get(texts.size() - 1);
    }

    // the switch's text as the phone hands it to the app: an SMS-DELIVER PDU in the SMS_RECEIVED broadcast
    private static Intent smsReceived(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The fixed header bytes go first, then the text packed in the GSM 7-bit alphabet, which
        // stringToGsm7BitPacked starts with its septet count.
        pdu.write(new byte[]{0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00});
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        // The format extra tells the platform to parse the PDU as a 3GPP message.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    // opens the screen of an operator that signs up by SMS, accepts the terms and sends the phone's SMS
    private SignupActivityWithSMS signupBySms() {
        // Operator code 5678 makes the service open the sign-up by SMS screen instead.
        prefs.edit().putString("op_code", "5678").commit();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM is made ready and given a device id before the screen opens, since the SMS it
        // sends carries that id.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setDeviceId("356000000000066");
        SignupActivityWithSMS bySms = open(SignupActivityWithSMS.class);
        ((CheckBox) bySms.findViewById(R.id.terms_checkbox)).setChecked(true);
        bySms.findViewById(R.id.signup).performClick();
        return bySms;
    }

    @Test
    public void aPinDeliveredBySmsSavesTheAccountAndRegisters() {
        String sms = requestPin("1711000055");
        // The PIN is the SMS text with every non-digit removed.
        String pin = sms.replaceAll("\\D", "");
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms);
        // The receiver is called directly with a success status and the message, in the form the
        // SMS retriever delivers them.
        new SignUpSMSBroadcastReceiver().onReceive(signup, retrieved);
        // the wait for the SMS ends with the activation: its end does not turn the screen back to the PIN
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Sign-up is complete only when the service has registered and the screen is finishing.
        waitFor(() -> SIPProvider.registered && signup.isFinishing());
        assertEquals(PHONE, prefs.getString("username", ""));
        assertEquals(pin, prefs.getString("password", ""));
        // The PIN field stays hidden because the screen never fell back to asking for the PIN.
        assertEquals(View.GONE, signup.findViewById(R.id.passfield).getVisibility());
    }

    // the SMS with the PIN comes only after the screen gave up waiting and asks for the PIN
    @Test
    public void aPinSmsAfterTheWaitSavesTheAccountAndRegisters() throws Exception {
        String sms = requestPin("1711000055");
        // Two minutes of looper time end the screen's wait for the SMS, after which the PIN field
        // is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(View.VISIBLE, signup.findViewById(R.id.passfield).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS); // the system's, which sends it
        // The ordered broadcast reaches the app's SMS receiver, which must read the PIN from the
        // decoded text.
        app.sendOrderedBroadcast(smsReceived(sms), null);
        waitFor(() -> SIPProvider.registered && signup.isFinishing());
        assertEquals(PHONE, prefs.getString("username", ""));
        assertEquals(sms.replaceAll("\\D", ""), prefs.getString("password", ""));
    }

    // the phone's SMS with its IMEI reaches the switch, which answers the sign-up request with the PIN itself
    @Test
    public void aSignupBySmsVerifiesThePinAndRegisters() {
        SignupActivityWithSMS bySms = signupBySms();
        // The shadow SmsManager records the last text sent; its destination is the switch's
        // sign-up number.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("8801700000000", sms.getDestinationAddress());
        // The switch receives that SMS from another number, which becomes the account's username.
        server.receiveSms("8801711000066", sms.getDestinationAddress(), sms.getText());
        // Fifteen seconds of looper time let the screen's delayed sign-up request go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> SIPProvider.registered && bySms.isFinishing());
        assertEquals("8801711000066", prefs.getString("username", ""));
        // The password is the four-digit PIN the switch chose, so only its length is checked.
        assertEquals(4, prefs.getString("password", "").length());
    }

    // the user leaves the screen while it waits to send the sign-up request: the wait and its progress end with it
    @Test
    public void leavingTheSignupBySmsEndsItsWait() {
        signupBySms();
        // The screen's whole lifecycle runs down before its delay elapses.
        screenController.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The progress dialog shown during the wait must be gone once the screen is destroyed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aWrongPinShowsTheFailure() {
        String pin = requestPin("1711000055").replaceAll("\\D", "");
        ((EditText) signup.findViewById(R.id.passfield)).setText(pin.equals("0000") ? "1111" : "0000");
        signup.findViewById(R.id.signup2).performClick();
        waitFor(() -> signup.getString(R.string.signup_failed).equals(ShadowToast.getTextOfLatestToast()));
        // A failed verification saves no password.
        assertEquals("", prefs.getString("password", ""));
    }

    @Test
    public void anInvalidNumberIsRefused() {
        signup = open(SignupActivity.class);
        ((EditText) signup.findViewById(R.id.numberfield)).setText("12");
        signup.findViewById(R.id.signup).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(signup.getString(R.string.entered_number_not_valid), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> signup.getString(R.string.signup_failed).equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was sent to the number the two digits would form after the dial code, 880
        // followed by 12.
        assertTrue(server.sentTo("88012").isEmpty());
    }

    // the country picker as the sign-up screen opens it for its country
    private CountrySelectionActivity pickCountry(Intent request) {
        signup = open(SignupActivity.class);
        // The picker is started from the sign-up screen so its shadow records the request; that
        // same intent then builds the picker.
        signup.startActivityForResult(request.setClass(signup, CountrySelectionActivity.class), 110);
        pickRequest = shadowOf(signup).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CountrySelectionActivity.class, pickRequest).setup().get();
    }

    private static List<String> rows(ListView list) {
        // Each row is built through the adapter and its country name read, so rows that are not on
        // screen are included too.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.country_name_textview)).getText().toString());
        }
        return rows;
    }

    @Test
    public void aCountryFoundByItsDialCodeInThePickerBecomesTheSignupCountry() {
        CountrySelectionActivity picker = pickCountry(new Intent());
        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("1264", false);
        ListView list = picker.findViewById(R.id.country_list);
        assertEquals(List.of("Anguilla (+1264)"), rows(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(picker.isFinishing());
        // The picker's result is fed back by hand to the sign-up screen, which must then select
        // Anguilla by its code, AI.
        shadowOf(signup).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("AI", ((CountryCodePicker) signup.findViewById(R.id.text_country_code)).getSelectedCountryNameCode());
    }

    // the operator's countries given to the picker are the ones it lists
    @Test
    public void thePickerListsTheCountriesItIsGiven() {
        CountrySelectionActivity picker = pickCountry(new Intent()
                .putExtra("country_names", new String[]{"Bangladesh", "United Kingdom"})
                .putExtra("country_codes", new String[]{"BD", "GB"}));
        // Only the given countries are listed, in the given order, each shown with its dial code.
        assertEquals(List.of("Bangladesh (+880)", "United Kingdom (+44)"), rows(picker.findViewById(R.id.country_list)));
    }

    // a touch on the index letter M, drawn one row per letter, brings the first country with M to the top
    @Test
    public void touchingALetterOfThePickersIndexShowsItsCountries() {
        CountrySelectionActivity picker = pickCountry(new Intent());
        ListView index = picker.findViewById(R.id.lvIndex);
        // Position 12 of the index is its thirteenth letter, M.
        View letter = index.getAdapter().getView(12, null, index);
        letter.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals("M", ((TextView) letter).getText().toString());
        // Every index row has the measured height, so a touch 12.5 rows down lands in the middle
        // of row 12.
        float y = letter.getMeasuredHeight() * 12.5f;
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.findViewById(R.id.country_list);
        // After the touch the first visible row must be the first country starting with M.
        assertEquals("Macao (+853)", rows(list).get(list.getFirstVisiblePosition()));
    }
}
