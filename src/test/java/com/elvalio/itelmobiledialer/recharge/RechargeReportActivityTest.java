package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.BroadcastCatcher;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RechargeReportActivityTest {

    @Test
    public void thePinGoesToTheServiceAndTheAnswerIsShown() {
        RechargeReportActivity activity = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
        BroadcastCatcher gui = BroadcastCatcher.on(activity, "com.elvalio.itelmobiledialer.dialerguiintent");
        ((EditText) activity.findViewById(R.id.recharge_pin)).setText("123456789");
        ((EditText) activity.findViewById(R.id.recharge_pass)).setText("4321");
        activity.findViewById(R.id.recharge_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent check = gui.with("CHECK_PIN_VALIDITY");
        assertEquals("123456789", check.getStringExtra("PIN"));
        assertEquals("4321", check.getStringExtra("pass"));

        TextView result = activity.findViewById(R.id.recharge_result);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.recharge").putExtra("CHECK_PIN_VALIDITY", false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.recharge_invalid_pin), result.getText().toString());

        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.recharge").putExtra("CHECK_PIN_VALIDITY", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.recharge_done), result.getText().toString());
    }
}
