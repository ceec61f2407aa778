/*
 * Hosts the mobile-money screens, swapping a report, an input and a confirmation fragment in one
 * container and tracking which tag is shown. The connection manager and the transfer and bank data
 * are static, so fragments and receivers reach the same instances through the class; onCreate
 * replaces them each time the activity is created. Background tasks connect on demand and send
 * login or account requests, and on failure dismiss the shared progress dialog and post an alert.
 * Dialpad and splash receivers live from create to destroy, while the transfer receiver is
 * registered only between resume and pause. Back navigation steps confirm to input to report, then
 * leaves.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.DialpadReceiver;
import com.elvalio.itelmobiledialer.dialer.SplashReceiver;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;

public class MoneyTransferActivity extends BaseActivity {
    private MoneyTransferLogFragment reportFragment;
    private MoneyTransferInputFragment inputFragment;
    private MoneyTransferConfirmationFragment confirmFragment;

    public static boolean isActive;

    /**
     * Each switch method moves the current tag into previousFragmentTag before replacing, so
     * previousFragmentTag names the screen just left.
     */
    public String previousFragmentTag = "";
    public String currentFragmentTag = "";

    /**
     * Form selections; switchToReportFragment resets all three to 0 so a new transfer starts from
     * the first entries.
     */
    public int transactionTypeIndex, countryIndex, accountTypeIndex;
    public ArrayList<CountryItem> itemList;

    Handler handler;
    /**
     * Static so other classes can read them without a reference to the activity, e.g.
     * InputReceiver reading connectionManager.bankInfo.
     */
    public static ConnectionManager connectionManager;
    public static TransferData transferData;
    public static BankData bankData;
    FragmentTransaction transaction;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.money_transfer_container);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null){
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setTitle(getString(R.string.title_mobile_money));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The manager obtained here is closed in onDestroy.
        connectionManager = ConnectionManager.getInstance(this);
        transferData = new TransferData();
        bankData = new BankData();
        handler = new Handler();
        itemList = new ArrayList<CountryItem>();
        reportFragment = new MoneyTransferLogFragment();
        inputFragment = new MoneyTransferInputFragment();
        confirmFragment = new MoneyTransferConfirmationFragment();

        // The report screen comes first; this call also zeroes the selection indexes.
        switchToReportFragment();

        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));

        // The registration status view is hidden whenever the STUN info's VOIP flag is false.
        if (!SIPProvider.getStunInfo().VOIP) {
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Field initializers run during construction, before onCreate's body, so these receivers
     * already exist when onCreate and onResume register them.
     */
    private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);

    BroadcastReceiver splashReceiver = new SplashReceiver(this);

    private BroadcastReceiver filterReceiver = new MoneyTransferReceiver(this);

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on the Context rather than LocalBroadcastManager, so these actions arrive as
        // ordinary broadcasts; the action strings must match what senders use exactly.
        IntentFilter filter = new IntentFilter();
        filter.addAction("counrty_list_action");
        filter.addAction("login_success_action");
        filter.addAction("amount_action");
        filter.addAction("money_transfer_action");

        registerReceiver(filterReceiver, filter);
        Log.v("LogMobileMoney", "onResume-Activity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared connection is closed before the local receivers are removed.
        connectionManager.close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch lets onPause complete in that case.
        try {
            unregisterReceiver(filterReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the container content unless this instance is already added, since adding the same
     * fragment twice is not allowed. Any exception, such as a commit after state has been saved,
     * is printed and swallowed, leaving the current screen in place.
     */
    public final void switchToReportFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferReportFragment: " + reportFragment.isAdded());
        try {
            countryIndex = 0;
            transactionTypeIndex = 0;
            accountTypeIndex = 0;
            if (!reportFragment.isAdded()) {
                previousFragmentTag = currentFragmentTag;
                currentFragmentTag = "MoneyTransferReportFragment";
                transaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, reportFragment, "MoneyTransferReportFragment");
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace-and-tag steps as the report switch, but keeps the selection indexes so
     * returning from confirmation restores the form.
     */
    public final void switchToInputFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferInputFragment: " + inputFragment.isAdded());
        try {
            if (!inputFragment.isAdded()) {
                previousFragmentTag = currentFragmentTag;
                currentFragmentTag = "MoneyTransferInputFragment";
                transaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, inputFragment, "MoneyTransferInputFragment");
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same guard and swallowed-exception behaviour as the other switches.
     */
    public final void switchToConfirmFragment() {
        Log.v("LogMobileMoney", "switchToMoneyTransferConfirmFragment: " + confirmFragment.isAdded());
        try {
            if (!confirmFragment.isAdded()) {
                previousFragmentTag = currentFragmentTag;
                currentFragmentTag = "MoneyTransferConfirmFragment";
                transaction = getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, confirmFragment, "MoneyTransferConfirmFragment");
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private LoginTask loginTask = new LoginTask();
    private AccountTask accountTask = new AccountTask();

    /**
     * A new TransferLoadTask is built on each call because an AsyncTask instance can run only
     * once; a single empty string is passed as the execute argument.
     */
    public final void startRequest(String[] requestParams) {
        new TransferLoadTask(this, requestParams).execute(new String[]{""});
    }

    /**
     * Each call runs a fresh DataTask, which shows the progress dialog before it connects and logs
     * in.
     */
    public final void sendDialerLoginRequest() {
        Log.v("MobileMoneyActivity", "sendDialerLoginRequest");
        new DataTask().execute(new Void[0]);
    }

    /**
     * Connects if needed and then starts the dialer login through sendDialerLoginRequest; if still
     * not connected it closes the progress dialog and posts an alert through handler, which was
     * created in onCreate.
     */
    final class LoginTask extends AsyncTask {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            // connect() is followed by a second isConnected() check because the outcome is read
            // only through that check.
            if (!connectionManager.isConnected())
                connectionManager.connect();
            if (connectionManager.isConnected()) {
                sendDialerLoginRequest();
            } else {
                ConnectionManager.progressDialog.dismiss();
                handler.post(new ConnectionClosedAlertC(this));
            }
            return null;
        }
    }

    /**
     * Like LoginTask, but once connected it sends the account request for the stored user name.
     */
    final class AccountTask extends AsyncTask {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        @Override
        protected final Object doInBackground(Object[] params) {
            if (!connectionManager.isConnected())
                connectionManager.connect();
            if (connectionManager.isConnected()) {
                TransferRequestSender.sendAccountRequest(connectionManager.getConnection(), ConnectionManager.userName);
            } else {
                ConnectionManager.progressDialog.dismiss();
                handler.post(new ConnectionClosedAlertB(this));
            }
            return null;
        }
    }

    AlertDialog.Builder alertBuilder;

    final class DataTask extends AsyncTask {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        /**
         * Runs before doInBackground: any dialog still showing is replaced by a new cancelable one
         * stored in the static field so that receivers such as InputReceiver can dismiss it when
         * data arrives.
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            if (ConnectionManager.progressDialog != null && ConnectionManager.progressDialog.isShowing())
                ConnectionManager.progressDialog.dismiss();
            ConnectionManager.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, getString(R.string.getting_data), getString(R.string.please_wait));
            ConnectionManager.progressDialog.setCancelable(true);
        }

        /**
         * Sends the login with the stored user name and password; on failure the same
         * dismiss-and-alert steps as the other tasks apply.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            if (!connectionManager.isConnected())
                connectionManager.connect();
            if (connectionManager.isConnected()) {
                TransferRequestSender.sendLoginRequest(connectionManager.getConnection(), ConnectionManager.userName, ConnectionManager.password);
            } else {
                ConnectionManager.progressDialog.dismiss();
                handler.post(new ConnectionClosedAlertA(this));
            }
            return null;
        }
    }

    /**
     * Only the visible tagged fragment counts; if none of the three is visible the press is
     * consumed and nothing happens.
     */
    @Override
    public void onBackPressed() {
        Fragment confirm = getSupportFragmentManager().findFragmentByTag("MoneyTransferConfirmFragment");

        if (confirm != null && confirm.isVisible()) {
            switchToInputFragment();
            return;
        }

        Fragment input = getSupportFragmentManager().findFragmentByTag("MoneyTransferInputFragment");
        if (input != null && input.isVisible()) {
            switchToReportFragment();
            return;
        }

        Fragment report = getSupportFragmentManager().findFragmentByTag("MoneyTransferReportFragment");
        if (report != null && report.isVisible()) {
            super.onBackPressed();
        }
    }

    AlertDialog.Builder confirmDialogBuilder;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow follows the same back steps, and the item is still passed on to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // Non-cancelable dialog; finished is handed to the positive button's listener
    static void showConfirmDialog(MoneyTransferActivity activity, String message, boolean finished) {
        // The builder is kept on the activity; the positive button is the only way out because the
        // dialog cannot be cancelled.
        activity.confirmDialogBuilder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.yes, new ConfirmDialogClickListener(activity, finished));
        activity.confirmDialogBuilder.setCancelable(false);
        activity.confirmDialogBuilder.show();
    }

    /**
     * Cancelable alert with one positive button, also kept on the activity.
     */
    static void showAlert(MoneyTransferActivity activity, String message) {
        activity.alertBuilder = new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.yes, new AlertDialogClickListener(activity));
        activity.alertBuilder.show();
    }

}
