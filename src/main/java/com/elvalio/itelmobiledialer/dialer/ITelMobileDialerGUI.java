/*
 * Runs the dialer screen that sits inside a parent RootActivity: it wires a twelve-key keypad,
 * hardware keys and a NumberView, then turns the entered number into a call request. Calls go out
 * as local broadcasts or through the parent's call-through path, chosen by a stored preference or
 * the routing dialog. Balance, registration, operator and website labels come from SIPProvider's
 * static state and are mirrored to the parent through getParent(), so the activity only works
 * while hosted by a RootActivity. A local receiver and helper listener classes call back into the
 * package-private methods here.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.InputType;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.ContactsCacheRefresher;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactPicker;
import com.elvalio.itelmobiledialer.util.DialTonePlayer;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.List;

public class ITelMobileDialerGUI extends BaseActivity implements View.OnLongClickListener {
    private final String logTag = "iTelMobileDialerGUI";
    /**
     * Static, so this value outlives any one instance of the screen.
     */
    public static boolean dialerActive = true;
    /**
     * Static, so the last balance label is shared by every instance; resetDisplay overwrites it
     * from SIPProvider on each onCreate.
     */
    public static String balanceTitle;
    public Handler mainHandler;
    public NumberView numberView;
    private TextView statusView;
    private TextView operatorView;
    private View callView;
    private TextView balanceView;
    private RelativeLayout durationHolder;
    Button copyButton;
    Button selectAllButton;
    Button pasteButton;
    TextView websiteView;
    TextView rateView;
    TextView durationView;
    /**
     * Only reset to an empty builder; the text actually shown is held by numberView.
     */
    private StringBuilder numberBuilder;
    private String statusText;
    private String operatorText;
    private String registrationText;
    PopupWindow popupWindow;

    /**
     * Plays the key tone for an index from 0 to 11, as used by onKeyDown.
     */
    DialTonePlayer toneGenerator;

    /**
     * Set by closeDialer just before the parent restarts the dialer service and the activity
     * finishes.
     */
    boolean finishing;
    /**
     * Set by requestParentRefresh and consumed by onResume, so a parent refresh asked for while
     * paused runs once on return.
     */
    boolean pendingRefresh = false;
    public SharedPreferences preferences;
    /**
     * Number held while the routing dialog (id 14) is open, since the field itself is cleared once
     * a call starts.
     */
    String lastNumber;

    /**
     * Consumed by dialog id 4: the first entry is removed and used as the title, and the rest
     * become the list items.
     */
    List<String> routingOptions;

    private BroadcastReceiver dialpadReceiver = new DialpadReceiver(this);
    Runnable websiteCycler = new WebsiteCycler(this);

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        // Steps run in order: theme and helpers first, the dialpad receiver next, then layout
        // inflation, after which the views are looked up and filled.
        super.onCreate(icicle);
        ThemeHelper.applyTheme(this);
        mainHandler = new Handler(this.getMainLooper());
        toneGenerator = new DialTonePlayer();
        ContactsCacheRefresher.init(this, getSupportLoaderManager());
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        Thread.currentThread().setName("GUI Thread");
        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        setContentView(R.layout.activity_mobile_dialer_gui);
        GlideImageLoader.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);

        View deleteBtn = findViewById(R.id.delete);
        deleteBtn.setOnLongClickListener(this);


        // A hardware keyboard in landscape hides the on-screen keypad; KEYBOARD_NOKEYS means no
        // physical keys, so the keypad stays visible on touch-only devices.
        int orientation = getResources().getConfiguration().orientation;
        boolean softKeyboard = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS;
        if (!softKeyboard && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View keypad = findViewById(R.id.keypad);
            keypad.setVisibility(View.GONE);
        }

        callView = findViewById(R.id.call);

        operatorView = findViewById(R.id.operator);
        statusView = findViewById(R.id.status);
        balanceView = findViewById(R.id.info);

        numberView = findViewById(R.id.number);
        setupKeypad();
        // The custom selection callback is only set from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            numberView.setCustomSelectionActionModeCallback(new NumberSelectionCallback(this));
        }

        numberView.setOnLongClickListener(new TextContextMenuListener(this));
        numberView.addTextChangedListener(new NumberTextWatcher(this));

        websiteView = findViewById(R.id.website);
        rateView = findViewById(R.id.rate);
        durationView = findViewById(R.id.duration);
        durationHolder = findViewById(R.id.durationHolder);
        numberView.requestFocus();

        // resetDisplay recomputes balanceTitle and registrationText from SIPProvider, and the next
        // lines push those values to this screen and to the parent.
        resetDisplay();
        // Throws ClassCastException if the hosting parent is not a RootActivity; every parent call
        // below has the same requirement.
        setOperatorText(((RootActivity) getParent()).getLabel());
        updateWebsite();
        updateBalanceTitle(balanceTitle);
        setStatusText(registrationText);
    }

    /**
     * Synchronized on the activity, like the number accessors, so calls from other threads are
     * serialized.
     */
    final synchronized void refreshParent() {
        ((RootActivity) getParent()).notifyStateChange();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that onCreate registered, so it is not kept after the activity
        // is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
    }

    /**
     * Builds the balance label only when SIPProvider reports a non-empty balance: the
     * balance_colon string, the balance, a space and the currency. It also clears the rate,
     * duration and number fields. Any exception is printed and ignored, so a partial reset can
     * happen if a view is missing.
     */
    public final void resetDisplay(){
        try{
            if (SIPProvider.balance != null && SIPProvider.balance.length()>0) {
                balanceTitle = getString(R.string.balance_colon) + SIPProvider.balance + " "+ SIPProvider.currency;
            } else {
                balanceTitle = "";
            }
            if (SIPProvider.registered) {
                registrationText = getString(R.string.registered);
            } else {
                registrationText = "";
            }
            rateView.setText("");
            durationView.setText("");

            numberBuilder = new StringBuilder();
            numberView.setText(numberBuilder.toString());

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final synchronized String getDialedNumber() {
        return numberView.getText().toString();
    }

    public final synchronized void setNumber(String number) {
        numberView.setText(number);
        // Moves the cursor to the end so further typing appends.
        numberView.setSelection(number.length());
    }

    /**
     * Updates the local label if it exists and always forwards the new title to the parent, so the
     * parent's balance stays in step even before views are bound.
     */
    public final void updateBalanceTitle(String newTitle) {
        balanceTitle = newTitle;
        if (balanceView != null)
            balanceView.setText(balanceTitle);
        setBalanceText( newTitle );
        Log.d(logTag, "called updateBalanceTitle: "+ newTitle);
    }

    /**
     * Shows the text as the status line and re-sends the current balance to the parent; dial also
     * uses this to show the too-long message.
     */
    public final void updateRegistration(String newTitle) {
        registrationText = newTitle;
        setStatusText(registrationText);
        setBalanceText( balanceTitle);
    }

    public final void showStatus(String status){
        setStatusText(status);
    }

    private void setStatusText(String statusText){
        this.statusText = statusText;
        if(statusView != null)
            statusView.setText(this.statusText);
    }

    public final void setOperatorText(String operatorText){
        this.operatorText = operatorText;
        if(operatorView != null)
            operatorView.setText(this.operatorText);
    }

    /**
     * With exactly one website it shows it directly. With more than one, any queued cycler is
     * removed before posting, so only one cycling runnable is active. With none, nothing changes.
     */
    public final void updateWebsite() {
        StunInfo stunInfo = SIPProvider.getStunInfo();
        if (stunInfo.operatorWebsite.size() == 1) {
            if (websiteView != null) {
                websiteView.setText(stunInfo.operatorWebsite.get(0));
            }
        } else if (stunInfo.operatorWebsite.size() > 1) {
            mainHandler.removeCallbacks(websiteCycler);
            mainHandler.post(websiteCycler);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppVisibility.activityResumed();
        // Runs a refresh that was asked for while the screen was away, then clears the flag so it
        // does not repeat.
        if (pendingRefresh == true) {
            refreshParent();
            pendingRefresh = false;
        }
        setRegistrationState(SIPProvider.registered);
        // Replaces any earlier status text with either the registered or the registering string
        // each time the screen resumes.
        setStatusText(getString(SIPProvider.registered?R.string.registered:R.string.registering));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Called for the call, delete and add-contact views; focus returns to the number field
     * afterwards so key input keeps landing there.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.call:
                dial(getDialedNumber());
                break;
            case R.id.delete:
                deleteDigit();
                break;
            case R.id.add_contact:
                // Build the intent
                Intent addContactIntent;
                // Above API 7, ContactsContract insert-or-edit is used with the number as the
                // phone extra; older versions fall back to the legacy People URI with a "number"
                // extra.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                    addContactIntent = new Intent( Intent.ACTION_INSERT_OR_EDIT);
                    addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, getDialedNumber());
                } else {
                    addContactIntent = new Intent(Intent.ACTION_INSERT);
                    addContactIntent.setData(Contacts.People.CONTENT_URI);
                    addContactIntent.putExtra("number", getDialedNumber());
                }
                startActivity(addContactIntent);
                break;
        }
        numberView.requestFocus();
    }

    final void playKeyTone(int tone) {
        toneGenerator.play(tone);
    }

    final void onKeyPressed() {
        numberView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * More than 22 characters shows a message and stops. An empty field is filled with the last
     * caller's number without dialing, so a second press places the call. If the stored preference
     * equals always_ask_yes, the routing dialog (id 14) is shown instead. Otherwise a type 1 call
     * starts.
     */
    final void dial(String number) {
        if (number.length( ) > 22) {
            updateRegistration(getString(R.string.dialed_number_too_long));
            return;
        }

        if(number.length() == 0) {
            number = DataHelper.getInstance(this).getLastCallerNumber();
            if (number.length() != 0) {
                setNumber(number);
            }
            return;
        }
        // The preference holds a radio-button id; when it is missing the default always_ask_no
        // makes the call go straight out.
        if (preferences.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
            lastNumber = number;
            showDialog(14);
            return;
        }

        startCallOfType(number, 1);
    }

    /**
     * Type 1 broadcasts "startcall", 14 asks the parent for a call-through, and 15 broadcasts
     * "startvideocall". Any other type starts nothing, but the number is still cleared.
     */
    final void startCallOfType(String number, int callType){
        if(callType == 1){
            sendDialerBroadcast("startcall", number);
        }else if(callType == 14){
            ((RootActivity) getParent()).startCallThrough(number);
        }else if(callType == 15){
            sendDialerBroadcast("startvideocall", number);
        }

        setNumber("");
    }

    //Dialer broadcast
    private void sendDialerBroadcast(String action, String parameter){
        Intent dialerGUI = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The action name is the extra key and the number its value; for example, dialing 12345
        // sends an intent with extra startcall=12345.
        dialerGUI.putExtra(action,parameter);
        // Local broadcasts stay inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(dialerGUI);
    }

    private synchronized void deleteDigit() {
        numberView.deleteAtCursor();
    }

    final synchronized void appendDigit(String c) {
        numberView.insertAtCursor(c);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Only RESULT_OK results are handled; request 1 is accepted and ignored.
        if (resultCode == Activity.RESULT_OK) {
            String number;
            switch (reqCode) {
                case 0:
                    number = ContactPicker.getInstance().getNumber(getApplicationContext(), data.getData());
                    if (number != null){
                        // Every non-digit is stripped, so "+1 (555) 010-2" becomes "15550102",
                        // which drops the plus sign as well.
                        setNumber(number.replaceAll("\\D",""));
                    } else {
                        Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 1:
                    break;
                case 2:
                    Object numObj = data.getExtras().get("number");
                    // A result without a "number" extra leaves the field unchanged.
                    if(numObj == null) return;
                    setNumber(numObj.toString());
                    break;
                case 15:
                    closeDialer();
                    break;
            }
        }
    }

    /**
     * Managed dialogs are built once per id by the Activity and then reused, so values read here,
     * such as routingOptions for id 4, are taken only the first time that id is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(GlideImageLoader.getInstance(this).getIcon()).setTitle(R.string.operator_code);
                final EditText input = new EditText(this);
                // Numeric input only, padded by 10 pixels on each side when attached below.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok,
                        new OperatorCodeListener(this, input));
                builder.setOnCancelListener(new DialerCancelListener(this));
                AlertDialog operatorDialog = builder.create();
                operatorDialog.setView(input, 10, 10, 10, 10);
                dialog = operatorDialog;
                break;
            case 7:
                AlertDialog.Builder exitBuilder =
                        new AlertDialog.Builder(this).setIcon(GlideImageLoader.getInstance(this).getIcon())
                                .setMessage(R.string.exit_confirmation)
                                .setTitle(R.string.exit_title)
                                .setPositiveButton(R.string.yes_button, new DialerClickListener(this));
                exitBuilder.setNegativeButton(R.string.no_button, null);
                dialog = exitBuilder.create();
                break;
            case 12:
                dialog = new AlertDialog.Builder(this).setIcon(GlideImageLoader.getInstance(this).getIcon())
                        .setMessage(R.string.no_network_alert)
                        .setTitle(R.string.no_network_title).setCancelable(false)
                        .setPositiveButton(R.string.connect_button, new NoNetworkConnectListener(this))
                        .setNegativeButton(R.string.exit_button, new DialerNegativeClickListener(this)).create();
                break;
            case 13:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title)
                        .setIcon(GlideImageLoader.getInstance(this).getIcon())
                        .setMessage(R.string.empty_credential_alert)
                        .setPositiveButton(R.string.yes_button, new EmptyCredentialYesListener((RootActivity) getParent()))
                        .setNegativeButton(R.string.no_button, new DialerNegativeClickListener(this))
                        .setOnCancelListener(new DialerCancelListener(this)).create();
                break;
            case 14:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.call_routing_title)
                        .setIcon(GlideImageLoader.getInstance(this).getIcon())
                        .setMessage(R.string.call_routing_message)
                        .setPositiveButton(R.string.call_routing_voip, new VoipRouteListener(this))
                        .setNegativeButton(R.string.call_routing_callthrough, new CallthroughRouteListener(this))
                        .setOnCancelListener(new RoutingCancelListener(this)).create();
                break;
            case 4:
                // Removes the title from the shared list, so the remaining entries are the
                // selectable options.
                String titleText = routingOptions.remove(0);
                dialog = new AlertDialog.Builder(this).setTitle(titleText)
                        .setIcon(GlideImageLoader.getInstance(this).getIcon())
                        .setItems(routingOptions.toArray(new String[]{}),
                                new RoutingOptionListener(this)).create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    public boolean onLongClick(View v) {
        setNumber("");
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The key character map turns the key code into the character printed on the key, so
        // letter keys that carry a digit still dial that digit.
        char res = (char) KeyCharacterMap.load(keyEvent.getDeviceId())
                .getNumber(keyCode);
        if (res >= '0' && res <= '9') {
            // Digits use their own value as tone index (for example '7' gives tone 7), '*' uses 10
            // and '#' uses 11.
            playKeyTone(res - '0');
            appendDigit(Character.toString(res));
            return true;
        }
        if (res == '*') {
            playKeyTone(10);
            appendDigit(Character.toString(res));
            return true;
        }
        if (res == '#') {
            playKeyTone(11);
            appendDigit(Character.toString(res));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteDigit();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            dial(getDialedNumber());
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENDCALL) {
            sendDialerBroadcast("rejectcall","");
            return true;
        }
        // Back shows the exit confirmation (id 7) instead of leaving directly.
        if (keyCode ==  KeyEvent.KEYCODE_BACK){
            showDialog(7);
            return true;
        }
        // Unhandled keys return false without calling the superclass.
        return false;
    }

    /**
     * The flag is set first, then the parent restarts the dialer service before this activity
     * finishes.
     */
    final void closeDialer() {
        finishing = true;
        ((RootActivity) getParent()).restartDialerService();
        finish();
    }

    public final void setCallEnabled(boolean enabled){
        callView.setEnabled(enabled);
    }


    public final void setRegistrationState(boolean enabled) {
        ((RootActivity) getParent()).setRegistrationStatus(enabled);
    }

    private void setBalanceText(String balance) {
        ((RootActivity) getParent()).setBalance(balance);
    }

    /**
     * Estimates talk time as balance divided by rate. Balance 10 and rate 4 give 2.5, so min is 2
     * and sec is 30, shown as "2:30 min". Balance 9 and rate 8 give 1.125, so sec is 7.5,
     * zero-padded and truncated to "1:07 min". A rate equal to the undefined string clears both
     * fields.
     */
    public final void updateDuration(final String rate){

        if(rate.equalsIgnoreCase(getString(R.string.undefined))){
            rateView.setText("");
            durationView.setText("");
            return;
        }


        float duration = Float.NaN;
        float min = 0;
        float sec = 0;
        try {
            duration = Float.parseFloat(SIPProvider.balance) / Float.parseFloat(rate);
            Log.i("Rate", "Balance: " + SIPProvider.balance + " Rate: " + rate + " Duration: " + duration);
            min = (int) duration;
            sec = (duration - min) * 60.0f;
            Log.i("Rate", "Duration: " + duration + " Min: " + min + " Sec: " + sec);
        } catch (NumberFormatException nfe) {
        }
        final String ratedDuration =  Float.isNaN(duration) ? "" : (int) min + ":" + (sec<10?"0"+(int)sec:(int)sec) + " min";

        Log.i("Rate", "Duration: " + ratedDuration);

        // The update is posted to the main looper, and only while a number is entered, so an empty
        // field shows no rate.
        if(numberView.getText().length() != 0) {
            mainHandler.post(new RateDurationUpdater(this, ratedDuration, rate));
        }
    }


    /**
     * Labels keys by walking rows and then columns in order, counting positions from 1: 1 to 9 are
     * digits with their letters, 10 is '*', 11 is '0' with '+', and 12 is '#'. The layout must
     * therefore list the keys in that reading order. Each column gets fresh click and long-click
     * listeners whatever its position.
     */
    private void setupKeypad() {
        int pos = 0;
        LinearLayout tableLayout = findViewById(R.id.tableLayout);
        for (int x = 0; x < tableLayout.getChildCount(); x++) {
            LinearLayout row = (LinearLayout) tableLayout.getChildAt(x);
            for (int y = 0; y < row.getChildCount(); y++) {
                View column = row.getChildAt(y);
                TextView numberText = column.findViewById(R.id.textNumber);
                TextView letterText = column.findViewById(R.id.textLetter);
                pos++;
                switch (pos) {
                    case 1:
                        numberText.setText("1");
                        letterText.setText("");
                        break;
                    case 2:
                        numberText.setText("2");
                        letterText.setText("ABC");
                        break;
                    case 3:
                        numberText.setText("3");
                        letterText.setText("DEF");
                        break;
                    case 4:
                        numberText.setText("4");
                        letterText.setText("GHI");
                        break;
                    case 5:
                        numberText.setText("5");
                        letterText.setText("JKL");
                        break;
                    case 6:
                        numberText.setText("6");
                        letterText.setText("MNO");
                        break;
                    case 7:
                        numberText.setText("7");
                        letterText.setText("PQRS");
                        break;
                    case 8:
                        numberText.setText("8");
                        letterText.setText("TUV");
                        break;
                    case 9:
                        numberText.setText("9");
                        letterText.setText("WXYZ");
                        break;
                    case 10:
                        numberText.setText("*");
                        letterText.setText("");
                        break;
                    case 11:
                        numberText.setText("0");
                        letterText.setText("+");
                        break;
                    case 12:
                        numberText.setText("#");
                        letterText.setText("");
                        break;
                }
                column.setOnClickListener(new DialpadClickListener(this));
                column.setOnLongClickListener(new DialpadLongClickListener(this));
            }
        }
    }

    /**
     * Always returns true, so a caller can use it directly as a handled-event result.
     */
    final boolean requestParentRefresh() {
        pendingRefresh = true;
        return true;
    }

    final void showParentStatus(String status) {
        ((RootActivity) getParent()).setStatus(status);
    }

    // Clears the number when its whole text is selected
    final void clearIfAllSelected() {
        int length = numberView.getText().length();
        int selectionStart = numberView.getSelectionStart();
        int selectionEnd = numberView.getSelectionEnd();
        // The start != end check keeps an empty field from counting as fully selected. For
        // example, text "12345" with selection 0 to 5 is cleared, but a cursor at 0 in an empty
        // field is not.
        if (selectionStart == 0 && selectionEnd == length && selectionStart != selectionEnd) {
            numberView.setText("");
        }
    }
}
