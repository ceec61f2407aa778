/*
 * Receives call-progress broadcasts for the call screen and mirrors them into its views. Each
 * intent is handled by the first extra found, checked in order. "display_duration" updates the
 * timer text. "display_status" updates the status line and drives connect and end handling.
 * Otherwise "call_finish" or "stop_dialogue" close the screen. Status strings are matched
 * case-insensitively against the app's localized resources, so the sender must use those same
 * strings.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvalio.itelmobiledialer.media.MediaHandler;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

final class CallStatusReceiver extends BroadcastReceiver {
    final CallFrameGUIActivity activity;

    CallStatusReceiver(CallFrameGUIActivity callFrameGUIActivity) {
        this.activity = callFrameGUIActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String duration = intent.getStringExtra("display_duration");
        // Repeated identical durations are ignored, so durationTickCount counts only changes of
        // the shown text.
        if (duration != null) {
            if (!duration.equals(this.activity.durationText.getText().toString())) {
                this.activity.durationText.setText(duration);
                // The check comes before the increment, so both threshold calls run on the change
                // that finds the count at 5; counting from 0, that is the sixth change.
                if (this.activity.durationTickCount == 5) {
                    this.activity.onDurationThreshold();
                    this.activity.afterDurationThreshold();
                }
                this.activity.durationTickCount++;
            }
            return;
        }
        String status = intent.getStringExtra("display_status");
        if (status != null) {
            this.activity.statusText.setText(status);
            if (status.equalsIgnoreCase(this.activity.getString(R.string.connected))) {
                this.activity.onCallConnected();
            } else if (status.equalsIgnoreCase(this.activity.getString(R.string.call_end))) {
                this.activity.closeCallScreen();
            }
            // A "connected" status reaches both onCallConnected above and this block, in that
            // order.
            if (status.equalsIgnoreCase(this.activity.getString(R.string.connected))) {
                MediaHandler.handleConnected();
                this.activity.connectedView.setVisibility(View.VISIBLE);
                this.activity.updateCallState(CallFrameGUIActivity.currentCallState);
            }
            if (status.equalsIgnoreCase(this.activity.getString(R.string.call_progressing))) {
                this.activity.updateCallState(CallFrameGUIActivity.currentCallState);
            }
            return;
        }
        // Both extras are checked independently, so if both are present closeCallScreen runs
        // twice.
        if (intent.getStringExtra("call_finish") != null) {
            this.activity.closeCallScreen();
        }
        if (intent.getStringExtra("stop_dialogue") != null) {
            this.activity.closeCallScreen();
        }
    }
}
