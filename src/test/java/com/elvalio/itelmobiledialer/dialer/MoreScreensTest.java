package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    private static final String GUI = "com.elvalio.itelmobiledialer.dialerguiintent";

    @After
    public void tearDown() {
        SIPProvider.balance = "";
    }

    @Test
    public void aboutShowsTheVersionAndTheYear() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.aboutAppVersion)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.copyrightText)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Test
    public void aTypedNumberAsksForItsRateAndShowsRateAndDuration() {
        SIPProvider.balance = "10";
        RateActivity activity = Robolectric.buildActivity(RateActivity.class).setup().get();
        BroadcastCatcher gui = BroadcastCatcher.on(activity, GUI);
        ((EditText) activity.findViewById(R.id.input)).setText("4412");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4412", gui.with("get_rate_duration").getStringExtra("get_rate_duration"));

        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.elvalio.dialer.dialpad_intent_filter").putExtra("rate_duration", "0.5"));
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((TextView) activity.findViewById(R.id.output)).getText().toString();
        assertTrue(shown, shown.contains("0.5") && shown.contains("20:00 min"));
        assertEquals("4412", ((EditText) activity.findViewById(R.id.input)).getText().toString());
    }

    // the phone's contacts: every query finds one phone row
    public static final class PhoneProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+44 20 7123 4567"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aPickedContactNumberAsksForItsRate() {
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        RateActivity activity = Robolectric.buildActivity(RateActivity.class).setup().get();
        BroadcastCatcher gui = BroadcastCatcher.on(activity, GUI);
        activity.findViewById(R.id.add_contact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("442071234567", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("442071234567", gui.with("get_rate_duration").getStringExtra("get_rate_duration"));
    }

    @Test
    public void aTypedNumberGetsTheSmsInvitation() {
        InviteFriendsActivity activity = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastCatcher gui = BroadcastCatcher.on(activity, GUI);
        activity.findViewById(R.id.invite_by_sms).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText("5559876");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sms = gui.with("sendsms");
        assertEquals("5559876", sms.getStringArrayExtra("to1")[0]);
        assertEquals(activity.getString(R.string.sms_content), sms.getStringExtra("compose"));
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void helpOpens() {
        assertNotNull(Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(R.id.background_image_view));
    }
}
