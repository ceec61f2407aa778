/*
 * Asks the user to accept or reject an incoming call and reports the choice to the dialer as a
 * local broadcast on the dialer GUI action. onCreate names the caller from contacts, falling back
 * to the raw number, registers a receiver for broadcasts from the dialer, and sets window flags so
 * the prompt appears over the lock screen and wakes the display. Accepting opens
 * CallFrameGUIActivity and broadcasts "acceptcall"; rejecting, pressing back, or leaving the
 * screen unanswered broadcasts "rejectcall". onDestroy unregisters the receiver that onCreate
 * registered.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class IncomingCallDialogue extends BaseActivity {

    private String phoneNumber;

    /**
     * Built with this activity; registered in onCreate and unregistered in onDestroy, so those two
     * calls must stay paired.
     */
    private BroadcastReceiver callReceiver = new IncomingCallBroadcastReceiver(this);
    /**
     * Set only in onYes; it keeps onUserLeaveHint from rejecting a call that was already accepted.
     */
    private boolean answered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.dialogue_incoming);
        setTitle(R.string.app_name);

        TextView messageView = (TextView) findViewById(R.id.msg);
        phoneNumber = getIntent().getStringExtra("phonenumber");

        String callerId;
        String callerName;
        callerId = phoneNumber;
        // A null name means no contact matched, so the number itself is shown instead.
        callerName = ContactHelper.getContactName(this, callerId);

        if (callerName == null) {
            callerName = phoneNumber;
        }

        messageView.setText(getString(R.string.incoming_call_from)+" "+callerName);

        getWindow().setFeatureDrawable(
            Window.FEATURE_LEFT_ICON,
            GlideImageLoader.getInstance(this).getIcon()
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver,
                new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        //  POUP ON LOCK SCREEN
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Turning the screen on and keeping it on lets the prompt be seen and answered while the
        // device would otherwise sleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver);

        KeyguardManager keyguardManager =(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock =  keyguardManager.newKeyguardLock("MyApp");
        keyguardLock.reenableKeyguard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppVisibility.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves the screen, for example with Home; an unanswered call is
        // rejected here so the dialer is not left waiting on a prompt that is gone.
        AppVisibility.activityPaused();

        if(!answered){
            onNo(null);
        }
    }

    /**
     * Starts the call screen first, then tells the dialer to accept, and marks the call answered
     * before finishing.
     */
    public void onYes(View view) {
        Intent i = new Intent(this, CallFrameGUIActivity.class);
        i.putExtra("from_dialer","incoming");
        i.putExtra("number", phoneNumber);
        i.putExtra("fromDialogue", true);
        startActivity(i);

        sendDialerBroadcast("acceptcall", phoneNumber);

        answered = true;
        finish();
    }

    public void onNo(View view) {
        sendDialerBroadcast("rejectcall", phoneNumber);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back counts as rejecting the call; other keys return false without calling
                // super.
                onNo(null);
                return true;
            default:
                return false;
        }
    }

    // Send the dialer the incoming call selection
    private void sendDialerBroadcast(String key, String value) {
        // The same action string is used by the outgoing and password dialogs; the extra key names
        // the command and the value carries the number.
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
