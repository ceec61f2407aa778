/*
 * Each new instance replaces the static current one, which handleConnected uses to switch to
 * communication mode; the instance methods toggle speaker and Bluetooth SCO, and reset undoes
 * them.
 */
package com.elvalio.itelmobiledialer.media;

import android.content.Context;
import android.media.AudioManager;

// Audio routes of the call (speaker, Bluetooth headset) through the AudioManager
public final class MediaHandler {
    /**
     * Null until a MediaHandler is built, and handleConnected does nothing then.
     */
    private static MediaHandler current;
    private final AudioManager audioManager;

    public MediaHandler(Context context) {
        // The application context is used, so the audio manager is not tied to the screen that
        // made this handler.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        current = this;
    }

    public static void handleConnected() {
        if (current != null) {
            current.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    // the call is over: speaker and headset off, microphone on, the normal mode
    public void reset() {
        stopSpeaker();
        stopBluetooth();
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void startSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }

    public void stopSpeaker() {
        audioManager.setSpeakerphoneOn(false);
    }

    public void startBluetooth() {
        // SCO is started before routing is switched on; stopBluetooth undoes the two steps in
        // reverse order.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public void stopBluetooth() {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }
}
