package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.TopupEntry;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.topup.TopUpServer;

/**
 * The top-up job against the in-process stand-in server, driven through the screens. The screens are looked up by
 * name: the test is skipped while the top-up package is left out of the build.
 */
@RunWith(RobolectricTestRunner.class)
public class TopUpJobTest {
    private static final String USER = "8801711000001";
    private TopUpServer server;
    private Context context;
    private DataHelper dataHelper;

    @Before
    public void setUp() throws Exception {
        // The extra service is written to a temp copy, so the shared data file under stubs is
        // never changed.
        Path data = Files.createTempFile("topup", ".txt");
        // the stand-in's data, with a top-up service that ends one second after it is sent
        String text = new String(Files.readAllBytes(new File("stubs/data/topup.txt").toPath()), "UTF-8")
                + "service|9|102|Night bundle|10|500|0.0092|0.05|1\n";
        Files.write(data, text.getBytes("UTF-8"));
        server = new TopUpServer(data);
        // The port that start returns is written to the preferences below, where the screens look
        // it up.
        int port = server.start(0);
        context = RuntimeEnvironment.getApplication();
        dataHelper = DataHelper.getInstance(context);
        // commit writes synchronously, so the screens see these values as soon as they start.
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", USER).putString("password", "secret1")
                .putString("topup_server_ip", "127.0.0.1").putString("topup_server_port", String.valueOf(port)).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        dataHelper.close();
        Class<?> config;
        try {
            config = Class.forName("com.elvalio.itelmobiledialer.topup.TopUpConfig");
        } catch (ClassNotFoundException e) {
            // With no TopUpConfig in the build there is nothing to reset; the tests themselves are
            // skipped by screen.
            return;
        }
        // the connection and its progress dialog belong to this test's application
        Field instance = config.getDeclaredField("instance");
        // instance is not reachable without reflection; it is closed only when one was made, and
        // is then cleared along with the public progressDialog.
        instance.setAccessible(true);
        Object current = instance.get(null);
        if (current != null) {
            config.getMethod("close").invoke(current);
        }
        instance.set(null, null);
        config.getField("progressDialog").set(null, null);
    }

    @Test
    public void historyNewTopUpConfirmAndResult() throws Exception {
        // A logged top-up from one day ago with status 1, stored before the log screen opens.
        dataHelper.insertTopup(new TopupEntry(4001, "8801511000009", "BDT 50.00", 1, System.currentTimeMillis() - 86400000L));
        Activity log = Robolectric.buildActivity(screen("TopUpLogReportActivity")).setup().get();
        ListView history = log.findViewById(R.id.topup_history);
        // The history loads after setup returns, so the row count is polled rather than read at
        // once.
        await(() -> history.getAdapter().getCount() == 2);
        TextView status = history.getAdapter().getView(1, null, history).findViewById(R.id.pcl_type);
        assertEquals(log.getString(R.string.success), status.getText().toString());

        log.findViewById(R.id.new_topup).performClick();
        await(() -> shadowOf(log).peekNextStartedActivity() != null);
        // The intent captured from the log screen is what starts the entry screen, as it would be
        // on a device.
        Activity mobile = Robolectric.buildActivity(screen("MobileTopUpActivity"), shadowOf(log).getNextStartedActivity()).setup().get();
        // Countries and service types arrive separately; both are awaited before the spinners are
        // read.
        await(() -> count(mobile, R.id.topup_country) == 3 && count(mobile, R.id.topup_service_type) > 0);
        assertEquals("Bangladesh", item(mobile, R.id.topup_country, 0));
        assertEquals("Meghna Tel", item(mobile, R.id.topup_operator, 0));
        assertEquals("Padma Mobile", item(mobile, R.id.topup_operator, 1));

        select(mobile, R.id.topup_operator, 1);
        // Picking operator 1 reloads the service types, and index 1 becomes Postpaid once the
        // reload ends.
        await(() -> "Postpaid".equals(item(mobile, R.id.topup_service_type, 1)));
        mobile.findViewById(R.id.button_next).performClick();
        // button_next locks the choices, shown here by the country spinner being disabled.
        assertFalse(((Spinner) mobile.findViewById(R.id.topup_country)).isEnabled());

        mobile.findViewById(R.id.button_continue).performClick();
        // The checks run in order: an empty number is reported before the missing amount.
        assertEquals(mobile.getString(R.string.please_entery_mobile_number), ShadowToast.getTextOfLatestToast());
        ((TextView) mobile.findViewById(R.id.mobile_number)).setText("008801811223344");
        mobile.findViewById(R.id.button_continue).performClick();
        assertEquals(mobile.getString(R.string.please_enter_topup_amount), ShadowToast.getTextOfLatestToast());

        ((TextView) mobile.findViewById(R.id.topup_amount)).setText("100");
        mobile.findViewById(R.id.button_continue).performClick();
        await(() -> shadowOf(mobile).peekNextStartedActivity() != null);
        Intent toConfirm = shadowOf(mobile).getNextStartedActivity();
        // The leading 00 of 008801811223344 is dropped, leaving 8801811223344 in the intent.
        assertEquals("8801811223344", toConfirm.getStringExtra("mobile"));
        Activity confirm = Robolectric.buildActivity(screen("ConfirmTopUpActivity"), toConfirm).setup().get();
        assertEquals("8801811223344", text(confirm, R.id.mobile_number));
        assertEquals("BDT 100.00", text(confirm, R.id.topup_amount));
        assertEquals("Bangladesh", text(confirm, R.id.country));
        assertEquals("Padma Mobile", text(confirm, R.id.operator));
        assertEquals("Prepaid", text(confirm, R.id.service_type));
        assertEquals(confirm.getString(R.string.topup_cost) + " USD 1.01", text(confirm, R.id.cost));

        confirm.findViewById(R.id.confirm_button).performClick();
        await(confirm::isFinishing);
        // Confirming ends the screen with RESULT_OK and a toast that names the top-up id.
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Top-up 5001 done"));
        assertEquals(new BigDecimal("24.49"), server.balance(USER));
        // Status 1 is stored for a done top-up; stored gives -1 when no row matches.
        assertEquals(1, stored("8801811223344", "BDT 100.00"));

        // The confirm result is passed back by hand, which makes the entry screen finish; the
        // history then grows from 2 rows to 4.
        shadowOf(mobile).receiveResult(toConfirm, Activity.RESULT_OK, null);
        assertTrue(mobile.isFinishing());
        await(() -> history.getAdapter().getCount() == 4);
    }

    @Test
    public void aPendingTopUpIsDoneLater() throws Exception {
        Activity mobile = Robolectric.buildActivity(screen("MobileTopUpActivity")).setup().get();
        await(() -> count(mobile, R.id.topup_service_type) == 3);
        select(mobile, R.id.topup_service_type, 2);
        ((TextView) mobile.findViewById(R.id.mobile_number)).setText("8801811000000");
        ((TextView) mobile.findViewById(R.id.topup_amount)).setText("20");
        mobile.findViewById(R.id.button_next).performClick();
        mobile.findViewById(R.id.button_continue).performClick();
        await(() -> shadowOf(mobile).peekNextStartedActivity() != null);
        Activity confirm = Robolectric.buildActivity(screen("ConfirmTopUpActivity"), shadowOf(mobile).getNextStartedActivity()).setup().get();
        assertEquals("Night bundle", text(confirm, R.id.service_type));
        confirm.findViewById(R.id.confirm_button).performClick();
        await(confirm::isFinishing);
        // Status 2 is stored while the top-up is pending, and its id is the only pending one.
        assertEquals(2, stored("8801811000000", "BDT 20.00"));
        assertEquals(1, dataHelper.getPendingTopupIds().length);

        // The wait goes past the service's one second, so the next check finds the top-up
        // finished.
        Thread.sleep(1200);
        Activity log = Robolectric.buildActivity(screen("TopUpLogReportActivity")).setup().get();
        // Opening the log screen checks the pending top-up again, and its status changes to 1.
        await(() -> stored("8801811000000", "BDT 20.00") == 1);
        assertEquals(0, dataHelper.getPendingTopupIds().length);
        ListView history = log.findViewById(R.id.topup_history);
        // the list reloads after the status is stored
        await(() -> history.getAdapter().getCount() == 2 && log.getString(R.string.success).equals(
                ((TextView) history.getAdapter().getView(1, null, history).findViewById(R.id.pcl_type)).getText().toString()));
    }

    @Test
    public void aRefusedLoginClosesTheScreen() throws Exception {
        // Only the password is changed, so the server refuses the login and the entry screen
        // finishes with login_failed.
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", "wrong").commit();
        Activity mobile = Robolectric.buildActivity(screen("MobileTopUpActivity")).setup().get();
        await(mobile::isFinishing);
        assertEquals(mobile.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheServerNoNewTopUpStarts() throws Exception {
        // With the server stopped before any screen opens, the log screen shows
        // connection_closed_alert and starts nothing, and the entry screen finishes with
        // not_connected_to_server.
        server.stop();
        Activity log = Robolectric.buildActivity(screen("TopUpLogReportActivity")).setup().get();
        log.findViewById(R.id.new_topup).performClick();
        await(() -> log.getString(R.string.connection_closed_alert).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(log).peekNextStartedActivity());

        Activity mobile = Robolectric.buildActivity(screen("MobileTopUpActivity")).setup().get();
        await(() -> mobile.isFinishing() && mobile.getString(R.string.not_connected_to_server).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theServersRefusalOfAnAmountIsShown() throws Exception {
        Activity mobile = Robolectric.buildActivity(screen("MobileTopUpActivity")).setup().get();
        await(() -> count(mobile, R.id.topup_service_type) > 0);
        ((TextView) mobile.findViewById(R.id.mobile_number)).setText("8801811000000");
        ((TextView) mobile.findViewById(R.id.topup_amount)).setText("5");
        mobile.findViewById(R.id.button_next).performClick();
        mobile.findViewById(R.id.button_continue).performClick();
        // An amount of 5 is under the lowest amount for Prepaid, so the server's message is shown
        // and no confirm screen starts.
        await(() -> "The lowest amount for Prepaid is 10 BDT".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(mobile).peekNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> screen(String name) {
        try {
            return (Class<T>) Class.forName("com.elvalio.itelmobiledialer.topup." + name);
        } catch (ClassNotFoundException e) {
            assumeTrue("top-up is not in the build", false);
            return null;
        }
    }

    /**
     * The main looper is idled before each check, so posted work runs. The condition is tested
     * before the 10 second deadline, so one that turns true at the last pass still succeeds. The
     * 20 ms sleep lets background work go on between passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static int count(Activity activity, int spinner) {
        Adapter adapter = ((Spinner) activity.findViewById(spinner)).getAdapter();
        // A spinner with no adapter yet counts as 0 items.
        return adapter == null ? 0 : adapter.getCount();
    }

    private static String item(Activity activity, int spinner, int position) {
        // Gives null for a position that is not loaded yet, so await conditions built on it read
        // false instead of throwing.
        return count(activity, spinner) > position ? ((Spinner) activity.findViewById(spinner)).getAdapter().getItem(position).toString() : null;
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection listener run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // the status of the stored top-up to the number, -1 if none
    private int stored(String number, String amount) {
        // The first row that matches both number and amount wins, and the cursor is closed in
        // finally on every return path.
        Cursor cursor = dataHelper.getTopupLogs();
        try {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("number")).equals(number)
                        && cursor.getString(cursor.getColumnIndex("amount")).equals(amount)) {
                    return cursor.getInt(cursor.getColumnIndex("status"));
                }
            }
            return -1;
        } finally {
            cursor.close();
        }
    }
}
