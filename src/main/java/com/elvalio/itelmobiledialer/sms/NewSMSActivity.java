/*
 * onCreate fills the recipient field from the intent and moves focus to the text when a recipient
 * was given. onClick checks both fields and shows a toast and stays if either is blank. Otherwise
 * it broadcasts the message locally to the service and closes.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

/*
 * Composes an SMS. The service starts it with the recipient in "to1" (it may be empty); the text
 * goes out through the service's "sendsms" command, to one or more numbers separated by commas.
 */
public class NewSMSActivity extends BaseActivity implements View.OnClickListener {

    private EditText toView;
    private EditText composeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sms);
        toView = findViewById(R.id.sms_to);
        composeView = findViewById(R.id.sms_compose);
        findViewById(R.id.sms_send).setOnClickListener(this);
        // When the extra is absent, the field stays empty and focus stays on the recipient.
        String to = getIntent().getStringExtra("to1");
        if (to != null) {
            toView.setText(to);
            composeView.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        String to = toView.getText().toString().trim();
        String text = composeView.getText().toString();
        if (to.length() == 0) {
            Toast.makeText(this, R.string.sms_enter_number, Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.trim().length() == 0) {
            Toast.makeText(this, R.string.sms_enter_text, Toast.LENGTH_SHORT).show();
            return;
        }
        // The recipients were trimmed above, so only inner separators matter: "123 , 456;789"
        // gives three numbers. The text itself is sent untrimmed.
        String[] numbers = to.split("\\s*[,;]\\s*");
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("sendsms", "");
        // Unlike the incoming "to1", which is a single string, this extra carries the array of
        // numbers.
        intent.putExtra("to1", numbers);
        intent.putExtra("compose", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Toast.makeText(this, R.string.sms_sending, Toast.LENGTH_SHORT).show();
        finish();
    }
}
