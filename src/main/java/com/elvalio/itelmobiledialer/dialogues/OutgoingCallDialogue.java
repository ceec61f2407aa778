/*
 * Asks whether an outgoing number should be called through this app or left to the system dialer.
 * Yes brings RootActivity forward and broadcasts a "startcall" command carrying the number's
 * digits on the dialer GUI action. No sets DialerService.skipOutgoingCall and reissues the call as
 * a system ACTION_CALL intent. Back behaves like No, so dismissing the prompt still places the
 * call through the system.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OutgoingCallDialogue extends BaseActivity {

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.dialogue_outgoing);
        setTitle(R.string.app_name);

        TextView messageView = findViewById(R.id.msg);
        phoneNumber = getIntent().getStringExtra("phonenumber");
        messageView.setText(String.format("%s%s", getString(R.string.do_you_want_to_call_using), getString(R.string.app_name)));
        getWindow().setFeatureDrawable(
            Window.FEATURE_LEFT_ICON,
            GlideImageLoader.getInstance(this).getIcon()
        );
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
        AppVisibility.activityPaused();
    }

    public void onYes(View view) {
        Intent rootIntent = new Intent(this, RootActivity.class);

        //  For BackStack
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // SINGLE_TOP reuses a RootActivity that is already on top instead of stacking a new one.
        startActivity(rootIntent);

        // Only digits are sent, so "+44 20 7946 0000" becomes "442079460000" and the plus sign is
        // dropped.
        String number = phoneNumber.replaceAll("\\D","");
        Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        i.putExtra("startcall", number);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        finish();
    }

    public void onNo(View view) {
        // Set before the new call intent goes out; the flag is a static on DialerService and so is
        // shared across the app.
        DialerService.skipOutgoingCall = true;
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + urlEncode(phoneNumber)));
        startActivity(intent);
        finish();
    }

    /**
     * Form-encodes the number for the tel: URI: spaces become + and + becomes %2B, so "+1 555"
     * turns into "%2B1+555". Returns null if UTF-8 is reported as unsupported.
     */
    private static String urlEncode(CharSequence input) {
        String output = null;
        try {
            output = URLEncoder.encode(input.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return output;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onNo(null);
                return true;
            default:
                return false;
        }
    }
}
