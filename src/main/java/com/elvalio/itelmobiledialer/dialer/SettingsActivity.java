/*
 * Settings screen that loads the dialer account and call-through options from the "MobileDialer"
 * preferences and a per-operator STUN_INFO file, shows only the rows that file enables, and writes
 * changes back. Radio buttons are saved the moment they are clicked, but the text fields and
 * spinners are saved only by onOk. onOk also uses local broadcasts to the dialer GUI to either
 * re-register under the same operator code or reset for a new one. Every way out of the screen
 * ends in finishWithResult, which broadcasts a credential prompt when none are stored. Picking a
 * different app language restarts the whole process.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AnalyticsTracker;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.AnalyticsParam;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.io.File;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {
    SharedPreferences preferences;
    /**
     * Public and static, set only by onOk. It is true when the newly entered operator code differs
     * from the previous one. It is false when they match, for example when the code is unchanged
     * but its STUN file is missing.
     */
    public static boolean firstLaunch = false;
    private Toolbar toolbar;
    private EditText usernameField, passwordField, phoneField, networkIdField, operatorCodeField, pinField, callThroughPassField;
    private Spinner accessNumberSpinner, languageSpinner, languageSelectSpinner;
    private TextView changePassText;
    private LinearLayout voipOptions, passwordOptions, callThroughOptions, callThroughOptionalOptions;
    /**
     * Operator options loaded in onCreate. It is never null after onCreate, because a fresh
     * StunInfo replaces an unreadable file. Its lists supply the access-number and language
     * spinners.
     */
    private StunInfo stunInfo;
    /**
     * The started_from extra. When it is non-empty, the action bar gets an up arrow and the
     * clear-data menu item is hidden.
     */
    private String startedFrom;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        Intent intent = getIntent();
        startedFrom = intent.getStringExtra("started_from");
        setContentView(R.layout.activity_settings);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(getString(R.string.title_settings));
            if (!TextUtils.isEmpty(startedFrom)) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        preferences = getApplicationContext()
                .getSharedPreferences("MobileDialer", MODE_PRIVATE);
        stunInfo = null;
        // Reads the serialized StunInfo stored under STUN_INFO_ plus the saved operator code. Any
        // exception, including a missing file, is only printed and leaves stunInfo null for the
        // fallback below.
        try (ObjectInputStream stunInfoInp = new ObjectInputStream(openFileInput("STUN_INFO_" + preferences.getString("op_code", "")))) {
            stunInfo = (StunInfo) stunInfoInp.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stunInfo == null) {
            stunInfo = new StunInfo();
        }
        stunInfo.VOIP = true;
        voipOptions = findViewById(R.id.voip_options);
        callThroughOptions = findViewById(R.id.callthrough_options);
        callThroughOptionalOptions = findViewById(R.id.callthrough_optional_options);
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        phoneField = findViewById(R.id.phone);
        networkIdField = findViewById(R.id.network_id);
        operatorCodeField = findViewById(R.id.operator_code);
        accessNumberSpinner = findViewById(R.id.access_number);
        languageSpinner = findViewById(R.id.language);
        languageSelectSpinner = findViewById(R.id.language_select);
        pinField = findViewById(R.id.pin);
        callThroughPassField = findViewById(R.id.callThrough_pass);
        String oc_code = preferences.getString("op_code", "");
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");

        String mobileno = preferences.getString("phone", "");
        String networkid = preferences.getString("network_id", "");
        usernameField.setText(username);
        passwordField.setText(password);
        phoneField.setText(mobileno);
        operatorCodeField.setText(oc_code);
        networkIdField.setText(networkid);

        // The operator-code row is shown only when the built-in opcode string resource is empty.
        // The two platinum dialer types below hide it regardless of that resource.
        if (this.getString(R.string.opcode).length() == 0) {
            this.findViewById(R.id.operator_code_bar).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
        }
        passwordOptions = findViewById(R.id.password_options);
        changePassText = findViewById(R.id.change_pass_text);
        if (DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM ||
                DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM) {
            findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
        }
        // The UI-language spinner is tied to the resource array by position. Its selection is
        // stored as an index under language_iso_position, defaulting to 0.
        String[] strLanguageCode = getResources().getStringArray(R.array.language_list);
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, strLanguageCode);
        languageAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSelectSpinner.setAdapter(languageAdapter);
        int position = preferences.getInt("language_iso_position", 0);
        languageSelectSpinner.setSelection(position);
        languageSelectSpinner
                .setOnItemSelectedListener(new LanguageSpinnerListener(this));
        if (stunInfo.AUTO_PROVISION == false) {
            passwordOptions.setVisibility(View.GONE);
        }
        if (stunInfo.VOIP == false) {
            callThroughOptionalOptions.setVisibility(View.GONE);
            voipOptions.setVisibility(View.GONE);
        }
        if (stunInfo.CALLTHROUGH == false) {
            callThroughOptions.setVisibility(View.GONE);
            callThroughOptionalOptions.setVisibility(View.GONE);
        } else {
            // callthrough records whether any call-through row stays visible. If none does, the
            // separator is hidden as well.
            boolean callthrough = false;
            /// Build the account access spinner and set values
            if (stunInfo.country.size() > 1) {
                callthrough = true;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, stunInfo.country);
                adapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accessNumberSpinner.setAdapter(adapter);
                // The adapter shows stunInfo.country, but the saved value is looked up in
                // stunInfo.accessNumbers, so the two lists are matched position by position. An
                // unknown saved value falls back to position 0.
                accessNumberSpinner.setSelection(findIndex(stunInfo.accessNumbers, preferences.getString("access", stunInfo.defaultAccessNumber.toString())));
            } else {
                findViewById(R.id.accessnobar).setVisibility(View.GONE);
            }
            /// Build the language spinner
            if (stunInfo.language.size() > 1) {
                callthrough = true;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item, stunInfo.language);
                adapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                languageSpinner.setAdapter(adapter);
                languageSpinner.setSelection(findIndex(stunInfo.languageId, preferences.getString("language", stunInfo.defaultLanguage.toString())));
            } else {
                findViewById(R.id.languagebar).setVisibility(View.GONE);
            }

            // DID_AUTHENTICATION_TYPE picks the credential rows. 0 hides both PIN and password, 2
            // shows both, and any other value, for example 1, shows only the PIN.
            if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
                callthrough = true;
                pinField.setText(preferences.getString("PIN", ""));
            } else {
                findViewById(R.id.pinbar).setVisibility(View.GONE);
            }

            if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
                callthrough = true;
                callThroughPassField.setText(preferences.getString("pass", ""));
            } else {
                findViewById(R.id.passbar).setVisibility(View.GONE);
            }

            if (!callthrough) {
                findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
            }

            /// Set the data saved on shared preferences
            ((RadioGroup) findViewById(R.id.always_ask)).check(preferences.getInt("alwaysask", R.id.always_ask_no));
            ((RadioGroup) findViewById(R.id.wifi_on)).check(preferences.getInt("wifion", R.id.wifi_on_voip));
            ((RadioGroup) findViewById(R.id.g_on)).check(preferences.getInt("gon", R.id.g_on_voip));


            // The groups above are restored by passing the stored int straight to
            // RadioGroup.check, because onRadioButtonClicked stores view ids. Always-ask yes hides
            // the Wi-Fi and mobile-data rows.
            if (preferences.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
                ((ViewGroup) this.findViewById(R.id.wifionbar)).setVisibility(View.GONE);
                ((ViewGroup) this.findViewById(R.id.gonbar)).setVisibility(View.GONE);
            } else {
                ((ViewGroup) this.findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
                ((ViewGroup) this.findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
            }
        }

        ((RadioGroup) this.findViewById(R.id.integrate_native)).check(preferences.getInt("integratewithdialer", R.id.integrate_native_no));
        ((RadioGroup) this.findViewById(R.id.autostart)).check(preferences.getInt("autostart", R.id.auto_start_no));
    }

    /**
     * Each return to the foreground reloads credentials, operator code, PIN, call-through password
     * and language selection from preferences, replacing unsaved edits. Network id and access
     * number are not reloaded here.
     */
    protected void onResume() {
        operatorCodeField.requestFocus();
        super.onResume();
        AppVisibility.activityResumed();
        String oc_code = preferences.getString("op_code", "");
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        String mobileno = preferences.getString("phone", "");


        usernameField.setText(username);
        passwordField.setText(password);
        phoneField.setText(mobileno);
        operatorCodeField.setText(oc_code);
        // Makes onCreateOptionsMenu run again, so the clear-data visibility is re-applied.
        invalidateOptionsMenu();

        pinField.setText(preferences.getString("PIN", ""));
        callThroughPassField.setText(preferences.getString("pass", ""));

        // Uses the same findIndex lookup as onCreate, falling back to position 0 for an unknown
        // language id.
        languageSpinner.setSelection(findIndex(stunInfo.languageId, preferences.getString("language", stunInfo.defaultLanguage.toString())));

    }

    protected void onPause() {
        super.onPause();
        // Hides the soft keyboard using the window token taken from the username field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        AppVisibility.activityPaused();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Save handler, also called from the save menu item with a null view. A blank username,
     * password or operator code shows a toast and saves nothing. A blank phone number is replaced
     * by the username.
     */
    public void onOk(final View view) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String opcode = operatorCodeField.getText().toString();
        String phone = phoneField.getText().toString();
        String networkid = networkIdField.getText().toString();

        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.blank_user_pass_alert,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (opcode.length() == 0) {
            Toast.makeText(this, R.string.blank_operator_code_alert,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (phone.length() == 0) {
            phone = username;
        }

        // Credentials and call-through values are committed before the operator-code branch, so
        // both paths below keep them.
        preferences.edit().putString("username", username).putString("password", password).putString("phone", phone).putString("network_id", networkid).commit();
        saveCallThroughSettings();
        AnalyticsTracker.getInstance(this).logEvent(username);
        // Same operator code and its STUN file already on disk: the dialer GUI is asked to
        // unregister, SIPProvider.registered is cleared, and registration starts again. The
        // operator code and STUN data are left as they are.
        if (preferences.getString("op_code", "").equals(opcode)) {
            String stunFileName = "STUN_INFO_" + preferences.getString("op_code", "");
            File stunFile = getBaseContext().getFileStreamPath(stunFileName);
            if (stunFile.exists()) {
                this.sendUnregister();
                SIPProvider.registered = false;
                this.startRegistration();
                finishWithResult();
                ITelMobileDialerGUI.dialerActive = false;
                preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.dialerActive).commit();
                return;
            }
        }
        // Otherwise the code changed or its file is missing. The old code moves to last_op_code
        // and the new one is stored. apply() updates the in-memory preferences at once, so the
        // reads below see the new values. Example: old 12, entered 34 gives last_op_code 12,
        // op_code 34 and firstLaunch true.
        sendUnregister();
        preferences.edit().putString("last_op_code", preferences.getString("op_code", "")).apply();
        preferences.edit().putString("op_code", opcode).apply();
        firstLaunch = !preferences.getString("last_op_code", "").equals(opcode);
        AnalyticsTracker.getInstance(this).setOpcode("S" + opcode);
        // At this point op_code is already the new code, so the files for both the new and the
        // previous code are deleted.
        resetStunInfo();
        // If there was a previous code and DialerService is running, registration is paused with a
        // STUN request. Otherwise the SIP provider is asked to restart.
        if (!preferences.getString("last_op_code", "").isEmpty() && DialerService.running) {
            pauseRegistration();
        } else {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("restart_sip_provider", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        finishWithResult();
        ITelMobileDialerGUI.dialerActive = false;
        // first_launch receives the dialerActive value just set, so false is stored on both save
        // paths.
        preferences.edit().putBoolean("first_launch", ITelMobileDialerGUI.dialerActive).commit();
    }

    // The call-through PIN, password, access number and language this screen shows
    private void saveCallThroughSettings() {
        // One editor collects all values so they are committed together.
        SharedPreferences.Editor editor = preferences.edit()
                .putString("PIN", pinField.getText().toString())
                .putString("pass", callThroughPassField.getText().toString());
        // A spinner without an adapter was hidden in onCreate, so its stored value is kept.
        // Otherwise the selected position indexes stunInfo.accessNumbers or stunInfo.languageId,
        // which line up with the displayed country and language lists.
        if (accessNumberSpinner.getAdapter() != null) {
            editor.putString("access", stunInfo.accessNumbers.get(accessNumberSpinner.getSelectedItemPosition()));
        }
        if (languageSpinner.getAdapter() != null) {
            editor.putString("language", stunInfo.languageId.get(languageSpinner.getSelectedItemPosition()));
        }
        editor.commit();
    }

    /**
     * Deletes the STUN files for the current and last operator codes and resets the shared
     * StunInfo. It then asks the dialer GUI to pause registration, logs the event and leaves.
     * Username, password and operator code preferences are not cleared.
     */
    public void onClearData(final View view) {
        resetStunInfo();
        pauseRegistration();
        AnalyticsTracker.getInstance(this).logEventWithParams("clear_data", new AnalyticsParam[0]);
        finishWithResult();
    }

    /**
     * Deletes STUN_INFO_ files for op_code and for last_op_code, logging whether each delete
     * returned true, then resets the StunInfo held by SIPProvider. When both codes are equal, the
     * second delete finds nothing and reports false.
     */
    private void resetStunInfo() {
        String stunFileName = "STUN_INFO_" + preferences.getString("op_code", "");
        boolean deleted = deleteFile(stunFileName);
        Log.e("RootActivity", "Changing opcode. deleting old file: " + stunFileName + " Status: " + deleted);
        stunFileName = "STUN_INFO_" + preferences.getString("last_op_code", "");
        deleted = deleteFile(stunFileName);
        Log.e("RootActivity", "Changing opcode. deleting old file Last opcode: " + stunFileName + " Status: " + deleted);
        SIPProvider.getStunInfo().reset();
    }

    public void onCancel(final View view) {
        finishWithResult();
    }

    /**
     * A choice is saved as soon as it is checked, with the clicked button's view id as the stored
     * value; uncheck events are ignored. Always-ask yes hides the Wi-Fi and mobile-data rows, and
     * always-ask no shows them again.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        switch (view.getId()) {
            case R.id.always_ask_yes:
                if (checked) {
                    preferences.edit().putInt("alwaysask", R.id.always_ask_yes).commit();
                    ((ViewGroup) this.findViewById(R.id.wifionbar)).setVisibility(View.GONE);
                    ((ViewGroup) this.findViewById(R.id.gonbar)).setVisibility(View.GONE);
                }
                break;
            case R.id.always_ask_no:
                if (checked) {
                    preferences.edit().putInt("alwaysask", R.id.always_ask_no).commit();
                    ((ViewGroup) this.findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
                    ((ViewGroup) this.findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
                }
                break;
            case R.id.wifi_on_call_through:
                if (checked) {
                    preferences.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
                }
                break;
            case R.id.wifi_on_voip:
                if (checked) {
                    preferences.edit().putInt("wifion", R.id.wifi_on_voip).commit();
                }
                break;
            case R.id.g_on_call_through:
                if (checked) {
                    preferences.edit().putInt("gon", R.id.g_on_call_through).commit();
                }
                break;
            case R.id.g_on_voip:
                if (checked) {
                    preferences.edit().putInt("gon", R.id.g_on_voip).commit();
                }
                break;
            case R.id.integrate_native_yes:
                if (checked) {
                    preferences.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
                }
                break;
            case R.id.integrate_native_no:
                if (checked) {
                    preferences.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
                }
                break;
            case R.id.auto_start_yes:
                if (checked) {
                    preferences.edit().putInt("autostart", R.id.auto_start_yes).commit();
                }
                break;
            case R.id.auto_start_no:
                if (checked) {
                    preferences.edit().putInt("autostart", R.id.auto_start_no).commit();
                }
                break;
        }
    }

    /**
     * Returns the index of the first entry equal to data, or 0 when none matches. Example: list
     * [a, b, c] with data c gives 2, and with data d gives 0, so the first item is selected.
     */
    private static int findIndex(ArrayList<String> list, String data) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(data)) {
                return i;
            }
        }
        return 0;
    }


    /**
     * This and the next two helpers each send a local broadcast to the dialer GUI action. The
     * extra's key names the request and its value is empty.
     */
    private synchronized void sendUnregister() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private synchronized void startRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("start_registration", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private synchronized void pauseRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("pauseRegistrationAndSendStunRequest", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Broadcasts to the splash_intent action, for which SplashScreen registers a receiver.
     */
    private synchronized void showCredentialDialog() {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("showCredentialDialog", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Back, up and cancel all end in finishWithResult rather than the default back handling.
     */
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * If stored username or password is empty, the credential prompt is broadcast first. The
     * result is RESULT_OK on every path. When embedded in a RootActivity parent, the parent shows
     * the dialpad; otherwise this activity finishes.
     */
    private void finishWithResult() {
        if (preferences.getString("username", "").length() == 0
                || preferences.getString("password", "").length() == 0) {
            showCredentialDialog();
        }
        setResult(RESULT_OK);
        RootActivity parent = (RootActivity) getParent();
        if (parent != null) {
            parent.showDialpad();
        } else {
            finish();
        }
    }

    /**
     * The position is committed synchronously because System.exit ends the process right after.
     * RootActivity is scheduled through AlarmManager about 100 ms later so the app starts again.
     * FLAG_CANCEL_CURRENT replaces any pending intent left under the same request code.
     */
    private void restartForLanguage(int position, DialogInterface dialog, int which) {
        preferences.edit().putInt("language_iso_position", position).commit();
        Intent mStartActivity = new Intent(this, RootActivity.class);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getSystemService(this.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Puts the spinner back on the saved position. Because that equals language_iso_position,
     * showLanguageChangeDialog finds no change for it.
     */
    private void onLanguageDialogNegative(DialogInterface dialog, int which) {
        languageSelectSpinner.setSelection(preferences.getInt("language_iso_position", 0));
    }

    private void onLanguageDialogCancel(DialogInterface dialog) {
        languageSelectSpinner.setSelection(preferences.getInt("language_iso_position", 0));
    }

    /**
     * Clear data is hidden when the screen was opened with a started_from extra.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        if (!TextUtils.isEmpty(startedFrom)) {
            menu.findItem(R.id.clearData).setVisible(false);
        }
        return true;
    }

    /**
     * Save, clear data and up are routed to onOk, onClearData and onBackPressed with a null view.
     * False is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clearData) {
            onClearData(null);
        } else if (item.getItemId() == R.id.save) {
            onOk(null);
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    // Asks for an app restart when a language other than the saved one is picked.
    static void showLanguageChangeDialog(SettingsActivity activity, int position) {
        // Static, so it takes the activity explicitly. Nothing happens when position equals the
        // stored language_iso_position (default 0). Otherwise OK restarts through
        // restartForLanguage, and Cancel or a back dismissal restores the spinner.
        if (position != activity.preferences.getInt("language_iso_position", 0)) {
            Log.i("jdoe-test", "different language selected " + position);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.Theme_AppCompat_DayNight_Dialog);
            builder.setMessage(activity.getString(R.string.restart_required_to_change_language));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok_button, (dialog, which) -> activity.restartForLanguage(position, dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> activity.onLanguageDialogNegative(dialog, which));
            builder.setOnCancelListener(dialog -> activity.onLanguageDialogCancel(dialog));
            builder.create().show();
        }
    }
}
