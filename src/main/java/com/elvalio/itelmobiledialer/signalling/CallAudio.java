/*
 * Mutes or unmutes the phone microphone through AudioManager and tells the switch with a MUTE
 * control, and sends DTMF digits the same way. SIPProvider drops each control when no call exists;
 * mute() also returns early, leaving the microphone alone, when getCallStatus() reports no call.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.media.AudioManager;

// In-call audio controls: microphone mute and DTMF digits, both told to the switch
public final class CallAudio {

    private final SIPProvider provider;
    private final AudioManager audioManager;

    CallAudio(SIPProvider provider, Context context) {
        this.provider = provider;
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void mute() {
        if (provider.getCallStatus() == 0) {
            return;
        }
        audioManager.setMicrophoneMute(true);
        provider.sendCallControl("MUTE", "ON", "1");
    }

    public void unmute() {
        audioManager.setMicrophoneMute(false);
        provider.sendCallControl("MUTE", "ON", "0");
    }

    public void sendDtmf(char digit) {
        provider.sendCallControl("DTMF", "D", String.valueOf(digit));
    }
}
