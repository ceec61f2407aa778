/*
 * Checks three plain More screens with no service or switch: the About text, the rate screen's
 * contact pick and the Help background. The contact test installs PhoneContacts, adds a contact
 * and feeds its row back as the picker result. It then follows that result into the number field
 * and into a rate request broadcast on the GUI action.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.PhoneContacts;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    /**
     * The action on which the rate screen's get_rate_duration request is caught.
     */
    private static final String GUI = "com.elvalio.itelmobiledialer.dialerguiintent";

    @Test
    public void aboutShowsTheVersionAndTheYear() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.aboutAppVersion)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.copyrightText)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Test
    public void aPickedContactNumberAsksForItsRate() {
        PhoneContacts.install();
        long id = PhoneContacts.add(RuntimeEnvironment.getApplication(), "Ann", "+44 20 7123 4567", 0);
        RateActivity activity = Robolectric.buildActivity(RateActivity.class).setup().get();
        BroadcastCatcher gui = BroadcastCatcher.on(activity, GUI);
        activity.findViewById(R.id.add_contact).performClick();
        // The add-contact click must start an ACTION_PICK for a result; that intent is then
        // answered with receiveResult.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(id))));
        // The stored +44 20 7123 4567 becomes 442071234567: the plus and the spaces are dropped.
        assertEquals("442071234567", ((EditText) activity.findViewById(R.id.input)).getText().toString());
        // Idling the main looper runs pending work before the caught broadcast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("442071234567", gui.with("get_rate_duration").getStringExtra("get_rate_duration"));
    }

    @Test
    public void helpShowsItsBackground() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertNotNull(((ImageView) help.findViewById(R.id.background_image_view)).getDrawable());
    }
}
