/*
 * Base for the app's activities. On create it reads a saved language position from the
 * "MobileDialer" preferences and sets the base resources' locale to the country_array entry at
 * that position. It starts an update check when one is available and the server marks auto-update
 * as mandatory. Its static methods play key tones through one lazily created DialTonePlayer shared
 * by every screen.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    static {
        // Set once when the class loads, so vector drawables from resources work in every
        // subclass.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static DialTonePlayer tonePlayer;
    private SharedPreferences preferences;

    // The key tones of the screens that type numbers: a DTMF digit, and a beep for a deleted one
    public static void playDTMFSound(int digit) {
        tonePlayer().play(digit);
    }

    public static void playBackspaceSound() {
        tonePlayer().play(ToneGenerator.TONE_PROP_BEEP);
    }

    /**
     * synchronized so that two first calls at the same time still create a single player.
     */
    private static synchronized DialTonePlayer tonePlayer() {
        if (tonePlayer == null) {
            tonePlayer = new DialTonePlayer();
        }
        return tonePlayer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        //-------------init language--------------------------------
        try {
            Log.e("RootActivity", "Init Language is called");

            // Position 0 is used when nothing is saved; a position past the end of country_array
            // throws and is caught below, leaving the locale as it was.
            int iso = preferences.getInt("language_iso_position", 0);
            Log.e("RootActivity", "iso:" + iso);
            //-----------------update app language-------------------------
            Resources resources = getBaseContext().getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = new Locale(getResources().getStringArray(R.array.country_array)[iso]);
            resources.updateConfiguration(configuration, displayMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //--------------init language-------------------


        if (ThemeHelper.isUpdateAvailable() && SIPProvider.getStunInfo().mandatoryAutoUpdate) {
            ThemeHelper.checkForUpdate(this, 0);
        }
    }
}
