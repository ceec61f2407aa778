/*
 * onCreate binds the views, sends button clicks to onClick and registers the receiver for the
 * reply action. onClick checks the PIN and broadcasts the request, and the receiver then calls
 * showResult. Unregistering in onDestroy means replies are shown only while this activity exists.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

/*
 * Recharge by PIN: the PIN and its password go to the service's CHECK_PIN_VALIDITY command; the
 * switch's answer comes back on com.elvalio.itelmobiledialer.recharge and is shown here.
 */
public class RechargeReportActivity extends BaseActivity implements View.OnClickListener {

    private EditText pinView;
    private EditText passView;
    private TextView resultView;
    /**
     * Created with the activity, so it holds a reference to this screen; it exists before onCreate
     * but is registered only there.
     */
    private final RechargeReceiver receiver = new RechargeReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        pinView = findViewById(R.id.recharge_pin);
        passView = findViewById(R.id.recharge_pass);
        resultView = findViewById(R.id.recharge_result);
        findViewById(R.id.recharge_button).setOnClickListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.recharge"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // A PIN of only whitespace counts as empty, so the toast is shown and nothing is sent.
        String pin = pinView.getText().toString().trim();
        if (pin.length() == 0) {
            Toast.makeText(this, R.string.recharge_enter_pin, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The presence of this key names the command; its value is left empty.
        intent.putExtra("CHECK_PIN_VALIDITY", "");
        intent.putExtra("PIN", pin);
        intent.putExtra("pass", passView.getText().toString().trim());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Set right after sending and kept until a reply arrives; this screen has no timeout.
        resultView.setText(R.string.recharge_checking);
    }

    final void showResult(boolean validPin) {
        resultView.setText(validPin ? R.string.recharge_done : R.string.recharge_invalid_pin);
        // The fields are cleared only on success, so a mistyped PIN stays on screen to be
        // corrected.
        if (validPin) {
            pinView.setText("");
            passView.setText("");
        }
    }
}
