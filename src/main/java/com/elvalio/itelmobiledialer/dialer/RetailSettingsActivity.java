/*
 * Shows and edits the dialer's connection settings (switch IP and port, username, password, caller
 * ID, IVR extension and auto-start) as preferences built from an XML resource. When the screen
 * opens, each text entry's summary is filled from the private "MobileDialer" preferences file.
 * While editing, onPreferenceChange checks IP entries and refreshes summaries, and IpKeyListener
 * blocks keystrokes that would make an octet unparseable or larger than 255. onOk checks the IP
 * and port again, copies every field into "MobileDialer" and finishes with RESULT_OK. onCancel
 * finishes with RESULT_CANCELED without writing anything.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetailSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    /**
     * Handle to the "MobileDialer" file, which is separate from the preference screen's own
     * storage; onCreate reads summaries from it and onOk writes the accepted values to it.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        addPreferencesFromResource(R.xml.settings_preferences);

        // The custom layout replaces the default list layout, so the screen is shown inside
        // options_layout.
        setContentView(R.layout.options_layout);

        preferences = this.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // The edit field gets the shared IpKeyListener, so only digits and dots reach it and
        // octets above 255 are refused as the user types.
        EditTextPreference switchIP = (EditTextPreference) findPreference("switch_ip");
        String ip = preferences.getString("switch_ip", "0.0.0.0");
        switchIP.getEditText().setKeyListener(IpKeyListener.getInstance());
        if (switchIP != null) {
            if (switchIP.getText() == null || switchIP.getText().equals("0.0.0.0") || switchIP.getText().equals("")) {
                switchIP.setSummary("No IP Specified.");
            } else {
                switchIP.setSummary(ip);
            }
        }
        switchIP.setOnPreferenceChangeListener(this);

        String port = preferences.getString("switch_port", "0");
        EditTextPreference switchPort = (EditTextPreference) findPreference("switch_port");
        if (switchPort != null) {
            if (switchPort.getText() == null || switchPort.getText().equals("")) {
                switchPort.setSummary("No Port Specified.");
            } else {
                switchPort.setSummary(port);
            }
        }
        switchPort.setOnPreferenceChangeListener(this);

        // The "MobileDialer" keys differ from the preference keys here: "username" feeds
        // "user_name", "phone" feeds "caller_id", and "ivr" feeds "ivr_extension".
        String username = preferences.getString("username", "");
        EditTextPreference userName = (EditTextPreference) findPreference("user_name");
        if (userName != null) {
            if (userName.getText() == null || userName.getText().equals("")) {
                userName.setSummary("No Username Specified.");
            } else {
                userName.setSummary(username);
            }
        }
        userName.setOnPreferenceChangeListener(this);

        String callerID = preferences.getString("phone", "");
        EditTextPreference callerId = (EditTextPreference) findPreference("caller_id");
        if (callerId != null) {
            if (callerId.getText() == null || callerId.getText().equals("")) {
                callerId.setSummary("No Caller ID Specified.");
            } else {
                callerId.setSummary(callerID);
            }
        }
        callerId.setOnPreferenceChangeListener(this);

        String ivrExt = preferences.getString("ivr", "");
        EditTextPreference ivrExtension = (EditTextPreference) findPreference("ivr_extension");
        if (ivrExtension != null) {
            if (ivrExtension.getText() == null || ivrExtension.getText().equals("")) {
                ivrExtension.setSummary("No IVR Extension Specified.");
            } else {
                ivrExtension.setSummary(ivrExt);
            }
        }
        ivrExtension.setOnPreferenceChangeListener(this);

        CheckBoxPreference autoStartState = (CheckBoxPreference) findPreference("auto_start_state");
        autoStartState.setOnPreferenceChangeListener(this);

        // Also registers the screen itself, so changes reported for the screen reach the same
        // handler and fall through to the final true.
        getPreferenceScreen().setOnPreferenceChangeListener(this);

    }

    /**
     * Returning false rejects the new value so it is not stored, and the summary keeps its old
     * text; every other key, including the auto-start checkbox, is accepted unchanged.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {

        if (preference.getKey().equals("switch_ip")) {
            if (value.toString().equals("") || value.toString().equals("0.0.0.0")) {
                preference.setSummary("No IP Specified.");
            } else {
                String ipTemp = value.toString();
                String[] temp = ipTemp.split("\\.");

                // Requires exactly four dot-separated parts, so "10.0.0" is rejected here.
                // String.split drops trailing empty parts, so "1.2.3.4." still yields four.
                if (temp.length != 4) {
                    Toast.makeText(this, R.string.invalid_ip_address, Toast.LENGTH_LONG).show();
                    return false;
                }

                for (int k = 0; k < temp.length; k++) {
                    boolean invalidOctet = false;
                    try {
                        invalidOctet = (Integer.valueOf(temp[k]) > 255) || (Integer.valueOf(temp[k]) < 0);
                    } catch (Exception ex) { invalidOctet = true; }
                    if (invalidOctet) {
                        Toast.makeText(this, R.string.invaid_ip_address, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

                preference.setSummary(value.toString());
            }

        } else if (preference.getKey().equals("switch_port")) {
            if (value.toString().equals("")) {
                preference.setSummary("No Port Specified.");
            } else {
                preference.setSummary(value.toString());
            }

        } else if (preference.getKey().equals("user_name")) {
            if (value.toString().equals("")) {
                preference.setSummary("No Username Specified.");
            } else {
                preference.setSummary(value.toString());
            }

        } else if (preference.getKey().equals("caller_id")) {
            if (value.toString().equals("")) {
                preference.setSummary("No Caller ID Specified.");
            } else {
                preference.setSummary(value.toString());
            }

        } else if (preference.getKey().equals("ivr_extension")) {
            if (value.toString().equals("")) {
                preference.setSummary("No IVR Extension Specified.");
            } else {
                preference.setSummary(value.toString());
            }

        }

        return true;
    }

    /**
     * Reads the current text of every preference and saves it only if the IP matches the
     * dotted-quad pattern and the port is not "0"; otherwise it shows a toast and the screen stays
     * open.
     */
    public void onOk(View view) {

        EditTextPreference switchIP = (EditTextPreference) findPreference("switch_ip");
        String ip = switchIP.getText();

        EditTextPreference switchPort = (EditTextPreference) findPreference("switch_port");
        String port = switchPort.getText();

        EditTextPreference userName = (EditTextPreference) findPreference("user_name");
        String username = userName.getText();

        EditTextPreference password = (EditTextPreference) findPreference("password");
        String pass = password.getText();

        EditTextPreference callerId = (EditTextPreference) findPreference("caller_id");
        String cId = callerId.getText();

        EditTextPreference ivrExtension = (EditTextPreference) findPreference("ivr_extension");
        String ivr = ivrExtension.getText();

        CheckBoxPreference autoStartState = (CheckBoxPreference) findPreference("auto_start_state");
        boolean autoStart = autoStartState.isChecked();

        Pattern pattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        Matcher matcher = pattern.matcher(ip);
        boolean validIp = matcher.matches();
        if (validIp == false) {
            Toast.makeText(this, R.string.enter_valid_ip, Toast.LENGTH_LONG).show();
        } else if (port.equalsIgnoreCase("0")) {
            Toast.makeText(this, R.string.enter_valid_port, Toast.LENGTH_LONG).show();
        } else {
            preferences.edit()
                    .putString("switch_ip", ip)
                    .putString("switch_port", port)
                    .putString("ivr", ivr)
                    .putString("username", username)
                    .putString("password", pass)
                    .putString("phone", cId)
                    .putInt("autostart", autoStart ? R.id.auto_start_yes : R.id.auto_start_no)
                    .commit();

            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    public void onCancel(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    // Accepts digits and dots only, and rejects any octet above 255.
    static final class IpKeyListener extends NumberKeyListener {
        /**
         * The character set the base NumberKeyListener filter allows; anything else typed or
         * pasted is stripped before the octet checks run.
         */
        private static final char CHARACTERS[] = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.'};
        private static IpKeyListener instance;
        private char[] acceptedChars = CHARACTERS;

        private IpKeyListener() {
        }

        /**
         * The base filter runs first and returns null if the whole input was allowed, or a
         * stripped copy if not. The method then builds the text the edit would produce and checks
         * each dot-separated octet. Returning "" drops the whole edit, and returning the base
         * result applies it.
         */
        @Override
        public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);

            int dlen = dest.length();
            // When the base filter changed the input, later steps use its stripped copy instead of
            // the original range.
            if (filtered != null) {
                start = 0;
                end = filtered.length();
                source = filtered;
            }

            int stopDot = -1;
            if (dstart > 0 && dest.charAt(dstart - 1) == '.') {
                stopDot = dstart - 1;
            }
            if (dend < dlen && dest.charAt(dend) == '.') {
                stopDot = dend;
            }
            if (stopDot == -1) {
                for (int i = 0; i < dstart; i++) {
                    char c = dest.charAt(i);
                }
                for (int i = dend; i < dlen; i++) {
                    char c = dest.charAt(i);
                }
            }

            for (int i = end - 1; i >= start; i--) {
                char c = source.charAt(i);
            }

            String currentText = dest.toString();
            String afterChange = currentText.substring(0, dstart) + source.subSequence(start, end) + currentText.substring(dend);

            String[] temp = afterChange.split("\\.");

            for (int k = 0; k < temp.length; k++) {
                try {
                    // Empty parts, produced while a dot has just been typed, are allowed.
                    // Continuing the example, "256" exceeds 255 and the keystroke is dropped.
                    if ((temp[k].length() != 0)
                            && ((Integer.valueOf(temp[k]) > 255)
                            || (Integer.valueOf(temp[k]) < 0))) {
                        return "";
                    }

                } catch (Exception ex) {
                    return "";
                }
            }

            return filtered;
        }

        @Override
        protected final char[] getAcceptedChars() {
            return acceptedChars;
        }

        @Override
        public final int getInputType() {
            // Requests a numeric keyboard with the decimal flag, so the dot key is available.
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        /**
         * Creates the listener on the first call and returns that same instance afterwards; it
         * holds no per-field state, so all fields can share it.
         */
        public static IpKeyListener getInstance() {
            if (instance != null) {
                return instance;

            } else {
                instance = new IpKeyListener();
                return instance;
            }
        }
    }
}
