/*
 * Serves as the app's root screen: it starts and binds the dialer service, shows a splash layout
 * until leaveSplash swaps in five tabs, and passes user choices on as messages to the bound
 * service or as local broadcasts. onCreate reads the "MobileDialer" preferences, seeds default
 * keys, starts two services and registers splashReceiver, then shows either the splash or the
 * tabs, depending on the static splashFlag. setupTabs checks the stored credentials and may open
 * settings for a result; that result then leads either to the first-launch dialog or to
 * registration message 11. Managed dialogs come from onCreateDialog. The operator code dialog is
 * built separately and saves "op_code" before broadcasting a SIP provider restart.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.database.NotificationEntry;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.Calendar;
import java.util.Set;

public class RootActivity extends TabActivity {

    /**
     * Static, so it survives recreation of the activity within the process; once leaveSplash
     * clears it, every later onCreate goes straight to setupTabs.
     */
    public static boolean splashFlag = true;
    public static boolean serviceDestroyed = false;

    private Intent dialerServiceIntent;
    private DialerServiceHelper dialerServiceHelper = null;
    /**
     * Static copy assigned in setupTabs and read by checkCredentials, which setupTabs calls only
     * after the assignment.
     */
    static StunInfo stunInfo;

    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread; the tasks, dialogs and the delayed finish all rely on that.
     */
    Handler uiHandler = new Handler();
    private ImageView registrationStatusView;
    TextView notificationView;
    private TextView balanceView;
    private OperatorCodeTask operatorCodeTask;
    private Dialog operatorDialog;

    /**
     * One instance is kept in operatorCodeTask and reposted by showOperatorCodeDialog, so the
     * dialog is always built on the UI thread.
     */
    private final class OperatorCodeTask implements Runnable {

        @Override
        public final void run() {
            createOperatorCodeDialog();
        }
    }

    /**
     * Posted by showNetworkDialog; it asks the framework for managed dialog 12, which
     * onCreateDialog builds on first use.
     */
    private final class ShowDialogTask implements Runnable {

        @Override
        public final void run() {
            RootActivity.this.showDialog(12);
        }
    }

    private TabHost tabHost;
    ShowDialogTask showDialogTask = new ShowDialogTask();
    private int currentTab = 2;
    String label;
    ProgressDialog progressDialog = null;
    /**
     * Registered for "splash_intent" in onCreate and unregistered first thing in onDestroy, so it
     * only lives as long as this activity.
     */
    BroadcastReceiver splashReceiver = new SplashReceiver(this);
    SharedPreferences prefs;
    /**
     * When true, the next onResume broadcasts a SIP provider restart and then clears the flag, so
     * one request gives one restart.
     */
    boolean restartPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ThemeHelper.applyTheme(this);
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // A missing "first_launch" key counts as true, so a fresh install starts with dialerActive
        // set.
        ITelMobileDialerGUI.dialerActive = prefs.getBoolean("first_launch", true);

        dialerServiceIntent = new Intent(this, DialerService.class);
        startService(dialerServiceIntent);
        Intent commonDataLoaderIntent = new Intent(this, CommonDataLoaderService.class);
        startService(commonDataLoaderIntent);
        // The helper returned by bind() is kept because every message method below reaches the
        // service through getService().
        dialerServiceHelper = new DialerServiceHelper(this).bind();

        GlideImageLoader.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.splashReceiver, new IntentFilter("splash_intent"));

        // setting default opCode
        if (prefs.getString("op_code", "").length() == 0) {
            // The resource value only fills a missing or empty code, so a code the user entered is
            // never overwritten here.
            prefs.edit().putString("op_code", getString(R.string.opcode)).apply();
        }

        // Reading each value and writing it back makes sure both keys exist afterwards, with the
        // "no" radio ids as defaults on first run.
        int autoStart=prefs.getInt("autostart",R.id.auto_start_no);
        int integrateWithDialer=prefs.getInt("integratewithdialer",R.id.integrate_native_no);
        prefs.edit().putInt("autostart", autoStart).putInt("integratewithdialer",integrateWithDialer).apply();
        operatorCodeTask = new OperatorCodeTask();

        if (RootActivity.splashFlag) {

            Log.d("RootActivity", "Splash Flag == True");
            setContentView(R.layout.splash);
            ImageView splashImageView = (ImageView) findViewById(R.id.splash_bg_image_view);
            String opCode = prefs.getString("op_code", "");
            // The parts are joined with nothing in between except the underscore resource, so
            // imageDownloadURL must already end with whatever separator comes before the op code.
            String splashFileName = "https://" + SIPProvider.getStunInfo().imageDownloadURL
                    + opCode + getString(R.string.under_score) + getString(R.string.splash_file_name);
            GlideImageLoader.loadSplash(this,  splashImageView, splashFileName, SIPProvider.getStunInfo().enableCustomization);

        } else {
            Log.d("RootActivity", "Splash Flag == False");
            setupTabs();
        }

        // Asks whoever listens on the GUI action to report the current registration status, so the
        // status icon can be refreshed.
        Intent getStatusIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        getStatusIntent.putExtra("GET_REGISTRATION_STATUS", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(getStatusIntent);


        Intent intent = getIntent();
        // Launches from a push notification carry title, body and link extras, which are stored
        // and shown below.
        handleLaunchIntent(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.splashReceiver);
        // The service is unbound before it is stopped, the same order restartDialerService uses.
        dialerServiceHelper.unbind();
        stopService(dialerServiceIntent);


        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (restartPending) {
            restartSipProvider();
            restartPending = false;
        }
        // This keeps showing dialog 100012 on every resume until continueRegistration clears
        // firstLaunch.
        if (SettingsActivity.firstLaunch) {
            showDialog(100012);
        }
        setRegistrationStatus(SIPProvider.registered);
        String balanceString = "";
        // An empty or null balance leaves the balance view as it was instead of blanking it.
        if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
            balanceString = getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;
            setBalance(balanceString);
        }
    }

    /**
     * Must run before any method that switches tabs, since tabHost is assigned only here; while
     * the splash is showing it is null.
     */
    final void setupTabs() {
        setContentView(R.layout.activity_root);
        this.registrationStatusView = (ImageView) findViewById(R.id.registration_status);


            // Without VOIP the status icon stays in the layout but is hidden, so
            // setRegistrationStatus can still set its background without effect.
            if (!SIPProvider.getStunInfo().VOIP)
                registrationStatusView.setVisibility(View.INVISIBLE);

        this.balanceView = (TextView) findViewById(R.id.info);

        stunInfo = SIPProvider.getStunInfo();

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        TabHost.TabSpec recentTabSpec = tabHost.newTabSpec("tide1");
        TabHost.TabSpec contactsTabSpec = tabHost.newTabSpec("tid2");
        TabHost.TabSpec dialpadTabSpec = tabHost.newTabSpec("tid3");
        TabHost.TabSpec settingsTabSpec = tabHost.newTabSpec("tid4");
        TabHost.TabSpec moreTabSpec = tabHost.newTabSpec("tid5");

        // The order fixes the indexes used elsewhere: 0 recents, 1 contacts, 2 dialpad, 3
        // settings, 4 more. All five calls pass an empty label, not "im", so addTab does not
        // assign notificationView here.
        addTab(recentTabSpec, "", getResources().getDrawable(R.drawable.tab_selector_recents), new Intent(this, CallLogActivity.class));

        addTab(contactsTabSpec, "", getResources().getDrawable(R.drawable.tab_selector_contacts), new Intent(this, PhoneBookActivity.class));

        addTab(dialpadTabSpec, "", getResources().getDrawable(R.drawable.tab_selector_dialpad), new Intent(this, ITelMobileDialerGUI.class));

        addTab(settingsTabSpec, "", getResources().getDrawable(R.drawable.tab_selector_settings), new Intent(this, SettingsActivity.class));
        addTab(moreTabSpec, "", getResources().getDrawable(R.drawable.tab_selector_more), new Intent(this, MorePageActivity.class));

        showDialpad();
        checkCredentials();
        updateNotificationBadge();

        // Runs only when an update is flagged and the user hasn't turned off automatic checks; the
        // preference defaults to on.
        if (ThemeHelper.isUpdateAvailable() && prefs.getBoolean("check_update_automatically", true))
            ThemeHelper.checkForUpdate(this, 0);


    }

    // Opens the settings screen when the required credentials are missing
    private void checkCredentials() {
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String pin = prefs.getString("PIN", "");
        String pass = prefs.getString("pass", "");
        // SIP providers
        boolean openSettings = stunInfo.AUTO_PROVISION ? false : username.length() == 0 || password.length() == 0;
        // Calling number (DID)
        if (stunInfo.CALLTHROUGH && ((stunInfo.DID_AUTHENTICATION_TYPE == 1 && pin.length() == 0) || (stunInfo.DID_AUTHENTICATION_TYPE == 2 && (pin.length() == 0 || pass.length() == 0))))
            openSettings = true;

        if (openSettings) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.putExtra("started_from", "root_check_for_settings");
            // Request code 100010 is what onActivityResult matches to resume registration.
            startActivityForResult(settingsIntent, 100010);
        }
    }

    // Leaves the splash screen for the tabs, once
    final void leaveSplash() {
        // The check makes the call idempotent, so repeated splash broadcasts build the tabs only
        // once.
        if (RootActivity.splashFlag) {
            RootActivity.splashFlag = false;
            setupTabs();
        }
    }

    /**
     * Clearing firstLaunch stops onResume and showDialpad from showing dialog 100012 again before
     * message 11 asks the service to go on with registration.
     */
    final void continueRegistration() {
        SettingsActivity.firstLaunch = false;
        Message message = dialerServiceHelper.getService().obtainMessage();
        message.what = 11;
        dialerServiceHelper.getService().sendMessage(message);
    }

    /**
     * The number travels as the message object under code 14 for the service to read back.
     */
    final void startCallThrough(String number) {
        Message message = dialerServiceHelper.getService().obtainMessage();
        message.what = 14;
        message.obj = number;
        dialerServiceHelper.getService().sendMessage(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; only a username and password that are both present in preferences
        // after settings closes lead on. The first launch then goes through dialog 100012, and any
        // other launch sends message 11 directly.
        if (requestCode == 100010
                && !TextUtils.isEmpty(prefs.getString("username", "")) && !TextUtils.isEmpty(prefs.getString("password", ""))) {
            if (SettingsActivity.firstLaunch) {
                showDialog(100012);
            } else {
                Message message = dialerServiceHelper.getService().obtainMessage();
                message.what = 11;
                dialerServiceHelper.getService().sendMessage(message);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppVisibility.activityPaused();
    }


    public final void showDialpad() {
        tabHost.setCurrentTab(2);

        if (SettingsActivity.firstLaunch) {
            showDialog(100012);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // A contact entry opened from the system contacts arrives as ACTION_VIEW; ContactHelper
        // resolves the URI, and the row's mime type picks a call or an IM broadcast. Other mime
        // types are ignored.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Log.d("DATA", intent.getDataString());
            Uri data = intent.getData();
            ContactHelper.ContactInfo contactInfo = ContactHelper.fromUri(this, data);
            if (contactInfo != null) {
                Log.d("DATA", "name: " + contactInfo.name
                        + "number: " + contactInfo.number
                        + "mimetype: " + contactInfo.mimeType
                        + "summery: " + contactInfo.summary
                        + "details: " + contactInfo.details);
                if (contactInfo.mimeType != null) {
                    if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call"))
                        broadcastExtra("startcall", contactInfo.number);
                    else if (contactInfo.mimeType.equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im"))
                        broadcastExtra("startims", contactInfo.number);
                }
            }
        }
        // "hi" wins over "missed" when both are present, selecting settings (3) instead of recents
        // (0).
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("hi")) {
                tabHost.setCurrentTab(3);
            } else if (bundle.containsKey("missed")) {
                tabHost.setCurrentTab(0);
            }
        }

        // During an active call, meaning the state is neither INITIATING nor READY, an already
        // running call screen is brought back to the front instead of leaving the user on the
        // tabs.
        if (SIPProvider.callState != CallState.INITIATING && SIPProvider.callState != CallState.READY) {
            if (com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.isRunning) {
                Intent callFrameIntent = new Intent(this, CallFrameGUIActivity.class);
                callFrameIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(callFrameIntent);
            }
        }
    }

    /**
     * Returns to the dialpad first, which may show the first-launch dialog, then sends message 12
     * to the service.
     */
    public final void notifyStateChange() {
        showDialpad();
        Message message = dialerServiceHelper.getService().obtainMessage();
        message.what = 12;
        dialerServiceHelper.getService().sendMessage(message);
    }

    /**
     * showDialpad runs first for its first-launch check, and the final setCurrentTab(4) leaves the
     * More tab selected after the service reset.
     */
    public final void showMoreTab() {
        showDialpad();
        dialerServiceHelper.getService().reset();
        tabHost.setCurrentTab(4);
    }


    /**
     * The indicator is inflated against the tab widget for its layout params but not attached,
     * because addTab on the host attaches it.
     */
    private void addTab(TabHost.TabSpec spec, String text, Drawable icon, Intent content) {
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.icon);
        iconView.setImageDrawable(icon);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Only a tab labelled "im" exposes its badge view; tabs with other labels keep no
        // reference to their badge.
        if (text.equals("im"))
            notificationView = (TextView) tabIndicator.findViewById(R.id.notification);

        spec.setIndicator(tabIndicator);
        spec.setContent(content);
        tabHost.addTab(spec);
    }

    /**
     * A count of zero, or no badge view, hides the badge; for example, 3 unread entries show "3".
     */
    public final void updateNotificationBadge() {
        int notificationCount = DataHelper.getInstance(this).getUnreadCount();

        if (notificationView != null && notificationCount != 0) {
            notificationView.setVisibility(View.VISIBLE);

            notificationView.setText(String.valueOf(notificationCount));
        } else {
            hideNotificationBadge();
        }
    }

    private void hideNotificationBadge() {
        if (notificationView != null) {
            notificationView.setVisibility(View.GONE);
        }
    }

    public final void setRegistrationStatus(boolean registered) {
        int resource;
        if( registered ) {
            resource = R.drawable.active;
        } else {
            resource = R.drawable.inactive;
        }
        // The null check covers calls made while the splash layout is showing, before setupTabs
        // has found the icon.
        if (registrationStatusView != null) {
            registrationStatusView.setBackgroundResource(resource);
        }
    }

    public final void setStatus(String status) {
        // Looked up on each call because the view exists only in whichever layout is current;
        // while it is missing the status text is dropped.
        TextView statusView = (TextView) findViewById(R.id.status);
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    public final void setBalance(String balance) {
        Log.d("RootActivity", "called setBalance: " + balance + " Registartion status: " + SIPProvider.registered);
        // balanceView is null until setupTabs runs, so balances reported during the splash are
        // dropped.
        if (balanceView != null) {
            balanceView.setText(balance);
        }
    }


    /**
     * Unbinds and stops the service, then finishes the activity after one second through
     * uiHandler, on the main thread.
     */
    public final void restartDialerService() {
        dialerServiceHelper.unbind();
        stopService(dialerServiceIntent);

        uiHandler.postDelayed(() -> finishActivity(), 1000);
    }

    private void finishActivity() {
        finish();
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Every broadcast to the dialer GUI action carries a single string extra whose key names the
     * command.
     */
    private void broadcastExtra(String name, String extra) {
        Intent broadcastIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        broadcastIntent.putExtra(name, extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Posting lets callers on any thread request the dialog while it is still built on the UI
     * thread.
     */
    public final void showOperatorCodeDialog() {
        uiHandler.post(operatorCodeTask);
    }

    /**
     * Sends the same restart command that onResume sends for restartPending and that
     * saveOperatorCode sends after storing a new code.
     */
    final synchronized void restartSipProvider() {
        final Intent restartSipProviderIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        restartSipProviderIntent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(RootActivity.this).sendBroadcast(restartSipProviderIntent);
    }

    public final void forwardToSip(String destination) {
        // When not registered the destination is dropped without notice.
        if (SIPProvider.registered) {
            dialerServiceHelper.getService().sendRequest(destination);
        }
    }

    private void handleLaunchIntent(Intent intent) {

        // Every extra is logged first, whatever its type.
        if (intent.getExtras() != null) {
            Set<String> keys = intent.getExtras().keySet();

            for (String key : keys) {
                Log.d("RootActivity", "IntentExtra: " + key + " -> " + intent.getExtras().get(key));
            }
        }
        String messageTitle = intent.getStringExtra("title");
        String messageBody = intent.getStringExtra("body");
        String messageLink = intent.getStringExtra("link");
        // Both a title and a body are needed; the title is stored in the number field and a
        // non-empty link makes messageType 1 instead of 0.
        if (!TextUtils.isEmpty(messageBody) && !TextUtils.isEmpty(messageTitle)) {
            Log.i("RootActivity", "Going to create message entry!!");
            NotificationEntry notificationEntry = new NotificationEntry();
            notificationEntry.messageContent = messageBody;
            notificationEntry.number = messageTitle;
            notificationEntry.date = Calendar.getInstance().getTimeInMillis();
            // The entry is stored with notification 0 and timestamped with the current time in
            // milliseconds.
            notificationEntry.notification = 0;
            if (!TextUtils.isEmpty(messageLink)) {
                notificationEntry.messageType = 1;
            } else {
                notificationEntry.messageType = 0;
            }
            DataHelper.getInstance(this).insertNotification(notificationEntry);
            Log.i("RootActivity", "message entry created");

            Log.i("RootActivity", "Going to create alert dialog");
            final Intent inappnotificationIntent = new Intent(this, DialogActivity.class);
            // NEW_TASK together with REORDER_TO_FRONT reuses an existing DialogActivity instance
            // instead of stacking a second one.
            inappnotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            inappnotificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            inappnotificationIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
            inappnotificationIntent.putExtra("KEY_DIALOG_MESSAGE", messageBody);
            inappnotificationIntent.putExtra("KEY_DIALOG_TITLE", messageTitle);
            if (!TextUtils.isEmpty(messageLink)) {
                inappnotificationIntent.putExtra("KEY_DIALOG_LINK", messageLink);
            }

            RootActivity.this.startActivity(inappnotificationIntent);
            Log.i("RootActivity", "alert dialog created");

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {

            case 100011: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.empty_credential_title)
                        .setIcon(GlideImageLoader.getInstance(this).getIcon())
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button, new EmptyCredentialYesListener(this))
                        .setNegativeButton(R.string.no_button, new EmptyCredentialNoListener(this))
                        .setOnCancelListener(new EmptyCredentialCancelListener(this))
                        .create();
                break;
            }

            case 12: {
                dialog = new AlertDialog.Builder(this)
                        .setIcon(GlideImageLoader.getInstance(this).getIcon())
                        .setMessage(R.string.network_dialog_content)
                        .setTitle(R.string.network_dialog_title)
                        .setPositiveButton(R.string.network_dialog_connect, new NetworkDialogConnectListener(this))
                        .setNegativeButton(R.string.network_dialog_work_offlie, new NetworkDialogOfflineListener(this))
                        .setOnCancelListener(new NetworkDialogCancelListener(this))
                        .create();
                break;
            }

            // Not cancelable and with only an OK button, so the user has to confirm the changed
            // operator code before going on.
            case 100012: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.opcode_changed_title)
                        .setIcon(GlideImageLoader.getInstance(this).getIcon())
                        .setMessage(R.string.opcode_changed_alert)
                        .setPositiveButton(R.string.ok_button, new OpcodeChangedOkListener(this))
                        .setCancelable(false)
                        .create();
                break;
            }

            default:
                dialog = null;
                break;

        }
        return dialog;
    }

    /**
     * Used as the operator dialog's cancel handler: backing out without a code restarts the dialer
     * service, and the activity finishes one second later.
     */
    private void dismissAndRestart(final DialogInterface dialog) {
        dialog.dismiss();
        restartDialerService();
    }

    /**
     * Replacing the positive button's listener after the dialog is shown stops AlertDialog's
     * automatic dismissal, so an empty code keeps the dialog open; getButton only returns the
     * button once the dialog is showing, which is why this runs from the show listener.
     */
    private void bindOperatorCodeOk(final EditText opCodeEditText, final DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> saveOperatorCode(opCodeEditText, dialog, v));
    }

    private void saveOperatorCode(EditText editText, DialogInterface dialog, View v) {
        // Whitespace-only input is rejected, but the untrimmed text is what gets saved; for
        // example "  " shows the toast, while " 42 " is stored as " 42 ".
        if (editText.getText().toString().trim().length() > 0) {
            dialog.dismiss();

            String opcode = editText.getText().toString();
            // commit() writes the code synchronously, so the new value is in preferences before
            // the restart broadcast goes out.
            prefs.edit().putString("op_code", opcode).commit();

            restartSipProvider();
        } else {
            Toast.makeText(this, "Please enter operator code first.", Toast.LENGTH_LONG).show();
        }
    }

    // Shows the network dialog from the UI thread
    void showNetworkDialog() {
        // Lets code on other threads request dialog 12, since showDialog must run on the UI
        // thread.
        uiHandler.post(showDialogTask);
    }

    // Asks for the operator code unless the dialog is already showing
    void createOperatorCodeDialog() {
        Dialog dialog = operatorDialog;
        // A dialog that is still showing is kept, so repeated requests don't stack operator
        // prompts; a dismissed one is rebuilt from scratch.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Operator Code").setMessage(R.string.opcode_message);
            View view = getLayoutInflater().inflate(R.layout.edittext_operatorcode, null);
            EditText opCodeEditText = (EditText) view.findViewById(R.id.opcode);
            builder.setView(view);
            // The null listener here is only a placeholder; bindOperatorCodeOk installs the real
            // handler once the dialog is shown.
            builder.setPositiveButton(R.string.ok, null);
            builder.setOnCancelListener(di -> dismissAndRestart(di));
            operatorDialog = builder.create();
            operatorDialog.setOnShowListener(di -> bindOperatorCodeOk(opCodeEditText, di));
            operatorDialog.show();
        }
    }
}
