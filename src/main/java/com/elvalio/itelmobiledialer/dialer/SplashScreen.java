/*
 * Splash activity that starts DialerService, loads the background image and listens on the local
 * splash_intent action, which SettingsActivity broadcasts when credentials are missing. The
 * receiver is registered in onCreate and removed in onDestroy. scheduleDialog posts
 * ShowDialogTask, which opens managed dialog 100, a numeric operator-code prompt whose OK and
 * cancel go to separate listener classes. sendRestartIntent asks the dialer GUI to restart the SIP
 * provider, and LaunchRootTask opens RootActivity without animation and closes the splash.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppVisibility;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class SplashScreen extends BaseActivity {
    SharedPreferences preferences;
    private SplashScreen.ShowDialogTask showDialogTask;
    SplashScreen.LaunchRootTask launchRootTask = new SplashScreen.LaunchRootTask();
    /**
     * Bound to the looper of the thread that constructs the activity; posted tasks run there.
     */
    Handler handler = new Handler();

    /**
     * Kept as a field so onDestroy unregisters the same instance that onCreate registered.
     */
    BroadcastReceiver receiver = new SplashIntentReceiver(this);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        startService(new Intent(this, DialerService.class));
        setContentView(R.layout.splash);

        ImageView imageView = findViewById(R.id.background_image_view);
        GlideImageLoader.getInstance(this).loadBackground(this, imageView, getString(R.string.background_file_name));

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));
        // scheduleDialog posts this task, so it needs onCreate to have run first.
        showDialogTask = new SplashScreen.ShowDialogTask();
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppVisibility.activityPaused();
    }

    /**
     * showDialog runs later, when the handler's thread processes the posted task, not inside the
     * caller.
     */
    public final void scheduleDialog() {
        handler.post(showDialogTask);
    }

    final synchronized void sendRestartIntent() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only id 100 is built; other ids return null. The numeric field is set as the dialog view
     * with 10 pixels of spacing on each side and is passed to OperatorCodeOkListener to read.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 100:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(GlideImageLoader.getInstance(this).getIcon());
                builder.setTitle(R.string.operator_code);
                final EditText field = new EditText(this);
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
                field.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new OperatorCodeOkListener(this, field));
                builder.setOnCancelListener(new OperatorCodeCancelListener(this));
                final AlertDialog dialog = builder.create();
                dialog.setView(field, 10, 10, 10, 10);
                return dialog;
        }
        return null;
    }


    private final class ShowDialogTask implements Runnable {
        public final void run() {
            SplashScreen.this.showDialog(100);
        }
    }

    private final class LaunchRootTask implements Runnable {
        public final void run() {
            Intent intent = new Intent(SplashScreen.this, RootActivity.class);
            // Opens RootActivity without a transition, and finish removes the splash from the back
            // stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            SplashScreen.this.startActivity(intent);
            SplashScreen.this.finish();
        }
    }


}
