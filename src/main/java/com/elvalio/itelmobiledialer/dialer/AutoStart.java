/*
 * Starts RootActivity as a launcher entry whenever this receiver fires and the stored "autostart"
 * choice is the yes option.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,android.content.Intent intent) {
        // Kept if the stored value is not an int: the ClassCastException is swallowed, so a
        // wrongly typed stored value leads to a launch.
        int autoStart = R.id.auto_start_yes;

        try {
            SharedPreferences shared_pref = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            // With no stored value the default is the no option, so nothing launches.
            autoStart = shared_pref.getInt("autostart", R.id.auto_start_no);
        } catch (ClassCastException e) {
        }

        if (R.id.auto_start_yes == autoStart) {
            Intent main = new Intent(context,RootActivity.class);
            main.setAction("android.intent.action.MAIN");
            main.addCategory("android.intent.category.LAUNCHER");
            // Starting an activity from a receiver's context needs a new task.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        }
    }
}
