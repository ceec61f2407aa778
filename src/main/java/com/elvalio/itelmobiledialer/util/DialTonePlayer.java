package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

// Plays the key tones of the dialpad: 0-9 for the digits, 10 for '*' and 11 for '#' (ToneGenerator.TONE_DTMF_0..9, S, P)
public final class DialTonePlayer {
    private static final int TONE_LENGTH_MS = 150;
    private ToneGenerator toneGenerator;

    public DialTonePlayer() {
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
        } catch (RuntimeException e) {
            Log.e("DialTonePlayer", "No tone generator: " + e);
        }
    }

    public void play(int tone) {
        if (toneGenerator != null) {
            toneGenerator.startTone(tone, TONE_LENGTH_MS);
        }
    }
}
