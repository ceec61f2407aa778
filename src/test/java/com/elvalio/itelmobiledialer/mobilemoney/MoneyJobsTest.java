/*
 * Runs the mobile money transfer screens end to end against an in-process money server that reads
 * its data from a file and listens on a free port. setUp closes the shared database helper, starts
 * the server, stores the account password, resets the activity's and connection manager's static
 * state, connects, then builds the activity. tearDown runs the activity down before stopping the
 * server. Tests move through the report, input and confirm fragments by clicking buttons, then
 * poll with waitFor until the expected fragment is resumed, a spinner fills or an alert shows,
 * because the screens change only after the server has replied.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static com.elvalio.itelmobiledialer.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import standin.money.MoneyServer;

// The mobile money jobs against the in-process money-transfer server
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MoneyServer server;
    private ActivityController<MoneyTransferActivity> controller;
    private MoneyTransferActivity activity;

    @Before
    public void setUp() throws Exception {
        // Closes any connection a previous test left open on the shared helper, so later
        // getInstance calls open it again for this test.
        DataHelper.getInstance(app).close();
        server = new MoneyServer(Paths.get("stubs/data/money.txt"));
        // Port 0 lets the server pick a free port; the port it returns is the one passed to
        // connect below.
        int port = server.start(0);
        // The same value is typed later as the correct password in the confirmation dialog.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("password", "secret1").commit();
        // These static fields outlive a single test, so they are reset before connecting and
        // building the activity.
        MoneyTransferActivity.isActive = false;
        ConnectionManager.progressDialog = null;
        ConnectionManager.connect("8801711000001", "secret1", "127.0.0.1", port);
        controller = Robolectric.buildActivity(MoneyTransferActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity goes through its full teardown before the server it talks to is stopped.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * True only when a fragment with this tag exists and is resumed, not merely added or on the
     * back stack.
     */
    private boolean shown(String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isResumed();
    }

    // New: log in, load the countries, then the services of the first country
    private void openInputAndQuote(String amount) {
        activity.findViewById(R.id.new_money_transfer).performClick();
        // The input fragment appears only after the click is handled, so the test waits for it
        // instead of asserting at once.
        waitFor(() -> shown("MoneyTransferInputFragment"));
        Spinner services = activity.findViewById(R.id.transaction_type);
        // An empty service spinner means the countries and services have not loaded yet; the
        // number and amount are typed only once it has items.
        waitFor(() -> services.getCount() > 0);
        ((EditText) activity.findViewById(R.id.transaction_number)).setText("01711000009");
        ((EditText) activity.findViewById(R.id.amount)).setText(amount);
        activity.findViewById(R.id.submit_button).performClick();
    }

    /**
     * The latest alert may be the progress dialog shown while waiting, or one already dismissed;
     * both count as no quote alert, so callers keep polling.
     */
    private static AlertDialog quoteAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || alert instanceof ProgressDialog || !alert.isShowing() ? null : alert;
    }

    private String alertAfterQuote() {
        // Polls until a real, showing alert exists, then returns its message text.
        waitFor(() -> quoteAlert() != null);
        return shadowOf(quoteAlert()).getMessage().toString();
    }

    @Test
    public void aQuotedTransferIsConfirmedWithThePasswordAndStored() {
        // The report fragment is the first screen after setup, so it must be resumed before the
        // new transfer button is used.
        waitFor(() -> shown("MoneyTransferReportFragment"));
        openInputAndQuote("1000");
        waitFor(() -> shown("MoneyTransferConfirmFragment"));
        // The server's quote for an amount of 1000 is shown as the total cost, 9.60 USD.
        assertEquals("9.60 USD", ((TextView) activity.findViewById(R.id.total_cost)).getText().toString());

        activity.findViewById(R.id.confirm_button).performClick();
        // The confirm click opens a password dialog, which is the most recent dialog shown.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.confirmation_password)).setText("wrong");
        // A wrong password leaves the dialog open with the error text, checked right after the
        // click without any waiting.
        password.findViewById(R.id.ok_button).performClick();
        assertEquals(activity.getString(R.string.password_is_not_correct),
                ((TextView) password.findViewById(R.id.error_message_holder)).getText().toString());

        ((EditText) password.findViewById(R.id.confirmation_password)).setText("secret1");
        password.findViewById(R.id.ok_button).performClick();
        // Success shows only in the database: the first mobile money log row must reach status 1.
        // The cursor is closed on every poll, not just the last.
        waitFor(() -> {
            Cursor logs = DataHelper.getInstance(app).getMobileMoneyLogs();
            boolean stored = logs.moveToFirst() && logs.getInt(logs.getColumnIndex("status")) == 1;
            logs.close();
            return stored;
        });
    }

    @Test
    public void backFromTheConfirmationAnotherCountryGetsItsOwnServices() {
        waitFor(() -> shown("MoneyTransferReportFragment"));
        activity.findViewById(R.id.new_money_transfer).performClick();
        waitFor(() -> shown("MoneyTransferInputFragment"));
        Spinner services = activity.findViewById(R.id.transaction_type);
        // The first country offers two services; selecting the second loads its account types, and
        // the test waits until Savings is selected.
        waitFor(() -> services.getCount() == 2);
        services.setSelection(1);
        Spinner accounts = activity.findViewById(R.id.account_type);
        waitFor(() -> "Savings".equals(accounts.getSelectedItem()));
        ((EditText) activity.findViewById(R.id.transaction_number)).setText("01711000009");
        ((EditText) activity.findViewById(R.id.amount)).setText("1000");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> shown("MoneyTransferConfirmFragment"));

        // Back from the confirmation must return to the input with the same two services still
        // loaded.
        activity.findViewById(R.id.back_button).performClick();
        waitFor(() -> shown("MoneyTransferInputFragment"));
        Spinner servicesAgain = activity.findViewById(R.id.transaction_type);
        waitFor(() -> servicesAgain.getCount() == 2);
        ((Spinner) activity.findViewById(R.id.country_name)).setSelection(1);
        Spinner accountsAgain = activity.findViewById(R.id.account_type);
        waitFor(() -> servicesAgain.getCount() == 1 && "Personal".equals(accountsAgain.getSelectedItem()));
        assertEquals("Mobile wallet", servicesAgain.getSelectedItem());
    }

    @Test
    public void anAmountOutsideTheServiceLimitsGetsItsMessage() {
        // An amount of 30000 is above the service's upper limit and must produce the too-high
        // message.
        openInputAndQuote("30000");
        assertEquals(activity.getString(R.string.amount_is_too_high), alertAfterQuote());
        // The alert is dismissed so the next poll sees the new alert rather than this one, which
        // would still be showing.
        quoteAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ((EditText) activity.findViewById(R.id.amount)).setText("10");
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(activity.getString(R.string.amount_is_too_low), alertAfterQuote());
    }
}
