/*
 * Checks that the More page's button grid is built from the StunInfo configuration held by
 * SIPProvider, and that entries refuse to open while SIPProvider.registered is false. setUp resets
 * the shared config and enables SMS, rates, a support extension and vouchers. tearDown clears both
 * the flag and the config, because both are static and would otherwise carry into later tests.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MorePageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StunInfo config = SIPProvider.getStunInfo();
        // reset comes first so that flags left by another test don't add or remove grid entries.
        config.reset();
        config.SMS = true;
        config.RATE = true;
        config.SUPPORT_EXTENSION = new ByteArray("100");
        config.isVoucherEnabled = true;
    }

    @After
    public void tearDown() {
        SIPProvider.registered = false;
        SIPProvider.getStunInfo().reset();
    }

    /**
     * Clicks the item view at the given adapter position, then idles the main looper so that
     * posted toasts and activity starts run; findViewHolderForAdapterPosition finds only holders
     * that exist after layout.
     */
    private static void click(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theGridFollowsTheConfigAndRefusesEntriesWhileUnregistered() {
        SIPProvider.registered = false;
        MorePageActivity activity = Robolectric.buildActivity(MorePageActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid_buttons);
        // The grid is measured and laid out by hand at 480 by 800 so that view holders exist for
        // click to use.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        // SMS, support, rates, recharge, about
        assertEquals(5, grid.getAdapter().getItemCount());

        click(grid, 0);
        assertEquals(activity.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());
        // While unregistered, tapping SMS shows the not-registered toast and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        SIPProvider.registered = true;
        click(grid, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SMSHistoryFragmentActivity.class.getName(), started.getComponent().getClassName());

        // Support is expected to send a callsupport broadcast on the dialer GUI action rather than
        // start a screen.
        BroadcastCatcher gui = BroadcastCatcher.on(activity, "com.elvalio.itelmobiledialer.dialerguiintent");
        click(grid, 1);
        assertNotNull(gui.with("callsupport"));

        // Position 4 is About, the last of the five entries.
        click(grid, 4);
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
