/*
 * Takes call events from a CallStatusReceiver registered on a local broadcast action, and sends
 * user actions back as local broadcasts. Each broadcast carries one command extra, such as
 * from_call with accept, reject, mute, speaker or bluetooth values, or send_dtmf with a key. Each
 * launch or new intent resets the display for the number it carries, then checks SIPProvider's
 * live call status and closes at once when there is no call. The static call state moves from
 * INITIATING to _200_OK on connect and to READY on close, and it decides whether the in-call
 * controls are enabled.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

// The in-call screen: shows the call's status and duration and sends the in-call commands to the service
public class CallFrameGUIActivity extends BaseActivity {
    /**
     * This is true from onCreate until onDestroy.
     */
    public static boolean isRunning = false;
    /**
     * Being static, the state outlives the activity. onCreate resets it, onCallConnected sets
     * _200_OK, and closeCallScreen sets READY.
     */
    static CallState currentCallState = CallState.INITIATING;

    BluetoothAdapter bluetoothAdapter;
    BluetoothHeadset bluetoothHeadset;
    int connectedHeadsetCount;

    TextView nameText;
    TextView statusText;
    TextView durationText;
    View connectedView;
    View acceptButton;
    View dtmfKeypad;
    CompoundButton bluetoothButton;
    /**
     * Reset to zero by handleIntent for each new call.
     */
    int durationTickCount;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private final CallStatusReceiver callStatusReceiver = new CallStatusReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags show the screen over the lock screen and turn the display on, so a call is
        // visible without unlocking. Keeping the screen on lasts until afterDurationThreshold
        // clears it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_call_frame);

        nameText = findViewById(R.id.call_name);
        statusText = findViewById(R.id.call_status);
        durationText = findViewById(R.id.call_duration);
        connectedView = findViewById(R.id.call_controls);
        acceptButton = findViewById(R.id.call_accept);
        dtmfKeypad = findViewById(R.id.dtmf_keypad);
        bluetoothButton = findViewById(R.id.call_bluetooth);
        // A long press goes through checkHeadset with the settings listener, while onBluetooth
        // handles the toggle.
        bluetoothButton.setOnLongClickListener(new BluetoothSettingsLongClickListener(this));

        // This is null on a device without Bluetooth; checkHeadset treats that as no headset.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        isRunning = true;
        // Resetting here keeps a state left from an earlier call from enabling the in-call
        // controls.
        currentCallState = CallState.INITIATING;

        LocalBroadcastManager.getInstance(this).registerReceiver(callStatusReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        // This runs last because it touches every view and may call the receiver directly.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the intent makes later getIntent calls return the newest call, not the one that
        // first created the screen.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callStatusReceiver);
        isRunning = false;
        super.onDestroy();
    }

    /**
     * Works in two independent steps. A from_dialer extra resets the display for a new call. Then
     * an app.intent.incoming_call accept or dismiss, or an app.intent.running_call dismiss, acts
     * as if the matching button were pressed.
     */
    private void handleIntent(Intent intent) {
        String mode = intent.getStringExtra("from_dialer");
        if (mode != null) {
            // Any mode other than "incoming" is shown as an outgoing call.
            boolean incomingCall = mode.equals("incoming");
            String callNumber = intent.getStringExtra("number");
            durationTickCount = 0;
            String name = ContactHelper.getContactName(this, callNumber);
            // A known contact name is shown above the number on a second line; otherwise only the
            // number is shown.
            nameText.setText(name != null ? name + "\n" + callNumber : callNumber);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(incomingCall ? R.string.incoming_call_from : R.string.call_progressing);
            durationText.setText("");
            connectedView.setVisibility(View.GONE);
            dtmfKeypad.setVisibility(View.GONE);
            // The accept button appears only for an incoming call whose intent does not have
            // fromDialogue set to true; a missing extra counts as false.
            acceptButton.setVisibility(incomingCall && !intent.getBooleanExtra("fromDialogue", false)
                    ? View.VISIBLE : View.GONE);
            // Controls are enabled only if the static state is already _200_OK. On first launch
            // onCreate has just set INITIATING, so they start disabled.
            updateCallState(currentCallState);
            // the call may have changed before this screen was up: take its state now
            SIPProvider provider = SIPProvider.getInstance();
            // With no provider or a call status of 0 there is no call, so the screen closes. The
            // return also skips the accept and dismiss extras below.
            if (provider == null || provider.getCallStatus() == 0) {
                closeCallScreen();
                return;
            }
            if (SIPProvider.callState == CallState._200_OK) {
                // The receiver is handed a display_status holding the connected string, so the
                // connected state goes through the receiver's handling rather than being set here.
                callStatusReceiver.onReceive(this, new Intent().putExtra("display_status", getString(R.string.connected)));
            }
        }

        String incomingAction = intent.getStringExtra("app.intent.incoming_call");
        // Putting the constant first makes a missing extra, which is null, simply fail the match.
        if ("accept".equals(incomingAction)) {
            // The button handlers do not read their view, so null stands in for the pressed
            // button.
            onAccept(null);
        } else if ("dismiss".equals(incomingAction)
                || "dismiss".equals(intent.getStringExtra("app.intent.running_call"))) {
            onEndCall(null);
        }
    }

    /**
     * Each command is a separate local broadcast on the dialerguiintent action with a single key
     * and value.
     */
    final void sendCommand(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    final void onCallConnected() {
        // Only the state and the accept button change here; the controls follow when
        // updateCallState is given the new state.
        currentCallState = CallState._200_OK;
        acceptButton.setVisibility(View.GONE);
    }

    final void updateCallState(CallState state) {
        // Mute, speaker, keypad and bluetooth are enabled in _200_OK and disabled in every other
        // state.
        boolean inCall = state == CallState._200_OK;
        findViewById(R.id.call_mute).setEnabled(inCall);
        findViewById(R.id.call_speaker).setEnabled(inCall);
        findViewById(R.id.call_keypad).setEnabled(inCall);
        bluetoothButton.setEnabled(inCall);
    }

    // the status has been read for five duration ticks: the duration alone tells the call goes on
    final void onDurationThreshold() {
        statusText.setVisibility(View.GONE);
    }

    // past the threshold the screen may go dark like any other during a long call
    final void afterDurationThreshold() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    final void onNoHeadsetConnected() {
        // Unchecking shows that no headset route was set up.
        bluetoothButton.setChecked(false);
        Toast.makeText(this, R.string.no_connected_device, Toast.LENGTH_SHORT).show();
    }

    final void closeCallScreen() {
        // READY is set before finishing, so the static state stops reporting a call once the
        // screen closes.
        currentCallState = CallState.READY;
        finish();
    }

    final void checkHeadset(BluetoothProfile.ServiceListener listener) {
        // The button is checked first. onNoHeadsetConnected unchecks it when there is no adapter
        // or getProfileProxy returns false because the proxy request could not be made.
        bluetoothButton.setChecked(true);
        if (bluetoothAdapter == null || !bluetoothAdapter.getProfileProxy(this, listener, BluetoothProfile.HEADSET)) {
            onNoHeadsetConnected();
        }
    }

    /**
     * Has the View signature of a layout click handler; handleIntent calls it with null.
     */
    public void onEndCall(View view) {
        sendCommand("from_call", "reject");
    }

    public void onAccept(View view) {
        // The button is hidden at once so it cannot be tapped again while the command is in
        // flight.
        acceptButton.setVisibility(View.GONE);
        sendCommand("from_call", "accept");
    }

    public void onMute(View view) {
        // The command follows the toggle's new checked state, so the view must be a
        // CompoundButton.
        sendCommand("from_call", ((CompoundButton) view).isChecked() ? "start_mute" : "stop_mute");
    }

    public void onSpeaker(View view) {
        sendCommand("from_call", ((CompoundButton) view).isChecked() ? "start_speaker" : "stop_speaker");
    }

    public void onBluetooth(View view) {
        // When checked, the headset proxy is requested with BluetoothHeadsetListener; when
        // unchecked, the bluetooth route is stopped.
        if (bluetoothButton.isChecked()) {
            checkHeadset(new BluetoothHeadsetListener(this));
        } else {
            sendCommand("from_call", "stop_bluetooth");
        }
    }

    public void onKeypad(View view) {
        dtmfKeypad.setVisibility(dtmfKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void onDtmfKey(View view) {
        // The key's label is what gets sent, for example a key labelled 5 sends send_dtmf with the
        // value 5.
        sendCommand("send_dtmf", ((TextView) view).getText().toString());
    }

    @Override
    public void onBackPressed() {
        // Back moves the task to the background instead of finishing, so the call screen stays
        // alive.
        moveTaskToBack(true);
    }
}
