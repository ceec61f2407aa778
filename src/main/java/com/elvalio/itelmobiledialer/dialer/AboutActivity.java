package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.BuildInfo;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.Calendar;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private SharedPreferences preferences;
    /**
     * Created with the activity itself; the same instance is passed to both register and
     * unregister so the one registered is the one removed.
     */
    private BroadcastReceiver receiver = new DialpadReceiver(this);
    private Handler handler;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // The theme is applied before setContentView so the inflated views pick it up.
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_about);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(getString(R.string.title_about));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        handler = new Handler();
        TextView versionText = (TextView) findViewById(R.id.aboutAppVersion);

        String ver = getString(R.string.version_number, BuildInfo.versionName);

        // Test dialers get a "_Test" suffix after the formatted version string.
        if(DialerService.dialerType == DialerService.DialerType.TEST)
            versionText.setText(ver+"_Test");
        else
            versionText.setText(ver);


        TextView tvCopyright = (TextView) findViewById(R.id.copyrightText);
        tvCopyright.setText(getString(R.string.copyright_text, Calendar.getInstance().get(Calendar.YEAR)));

        ImageButton faceBookPageButton = (ImageButton) findViewById(R.id.facebookpagelink_button);
        faceBookPageButton.setOnClickListener(this);

        ImageButton twitterPageButton = (ImageButton) findViewById(R.id.twitterpagelink_button);
        twitterPageButton.setOnClickListener(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // When the STUN info reports VOIP off, the registration status view is hidden but still
        // keeps its space in the layout.
        if (!SIPProvider.getStunInfo().VOIP) {
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver from onCreate so the local broadcast manager does not keep it
        // after the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.facebookpagelink_button) {

            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.facebook_page_link)));
            startActivity(intent);

        } else if (id == R.id.twitterpagelink_button) {

            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.twitter_page_link)));
            startActivity(intent);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves like the back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Takes a View so it can act as a click handler; the "splash_intent" broadcast carries a
     * "check_for_update" extra holding an empty string.
     */
    public void onUpdate(View view) {
        if (ThemeHelper.isUpdateAvailable()) {
            Intent checkForUpdate = new Intent("splash_intent");
            checkForUpdate.putExtra("check_for_update", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(checkForUpdate);
        } else {
            Toast.makeText(this, R.string.no_update_available, Toast.LENGTH_LONG).show();
        }
    }
}
