/*
 * Tests that run RootActivity with its TabHost and attach the tab activities by hand, checking
 * that Recents and Contacts switch the current tab to the dialpad's tag. setUp clears the logs,
 * installs contacts, writes the account to preferences, sets the SIM operator name and builds the
 * root. Each tab activity gets the root as its parent and is mapped by tag, so the tab-change
 * listener can make it the root's current activity. Every activity controller is kept and
 * destroyed in tearDown.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.PhoneContacts;
import com.elvalio.itelmobiledialer.database.CallRecord;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The Recents and Contacts tabs inside the root screen, which they hand back to the dialpad
@RunWith(RobolectricTestRunner.class)
public class RecentsRootTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controllers in build order (root first, then the tabs), so tearDown can destroy
     * them in reverse.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    /**
     * Maps a tab tag to its activity and is read by the tab-change listener set in setUp.
     */
    private final Map<String, Activity> tabActivities = new HashMap<>();
    private RootActivity root;
    private TabHost tabs;

    @Before
    public void setUp() {
        DataHelper.getInstance(app).close();
        DataHelper.getInstance(app).clearLogs();
        PhoneContacts.install();
        // Both flags are static, so each test sets them again before the root is built instead of
        // inheriting what an earlier test left.
        RootActivity.splashFlag = false;
        SettingsActivity.firstLaunch = false;
        // commit() writes synchronously, so the account is stored before the root activity is
        // created.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("op_code", "1234")
                .putString("username", "8801711000001").putString("password", "secret1").commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("Demo");
        root = build(RootActivity.class).setup().get();
        tabs = root.findViewById(android.R.id.tabhost);
        // The TabHost shadow starts no tab activities: the root's current activity follows the tab as its LocalActivityManager would
        tabs.setOnTabChangedListener(tag -> ((ShadowActivityGroup) Shadow.extract(root)).setCurrentActivity(tabActivities.get(tag)));
    }

    @After
    public void tearDown() {
        // Walking backwards destroys the tab activities before the root that is their parent.
        for (int i = built.size() - 1; i >= 0; i--) {
            built.get(i).destroy();
        }
    }

    private <T extends Activity> ActivityController<T> build(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen);
        built.add(controller);
        return controller;
    }

    /**
     * The parent is set before setup(), so the tab activity already has the root as its parent
     * when it is created. It is stored under its tag only once it has been set up.
     */
    private <T extends Activity> T tab(String tag, Class<T> screen) {
        ActivityController<T> controller = build(screen);
        shadowOf(controller.get()).setParent(root);
        tabActivities.put(tag, controller.setup().get());
        return controller.get();
    }

    @Test
    public void tappingACallOpensTheDialpadWithItsNumber() throws InterruptedException {
        CallRecord record = new CallRecord();
        record.number = "8801711000005";
        record.date = System.currentTimeMillis();
        record.duration = "30";
        DataHelper.getInstance(app).insertLog(record);
        // The record is inserted before the Recents tab is built, so its first load already
        // contains the row.
        CallLogActivity recents = tab("tide1", CallLogActivity.class);
        ITelMobileDialerGUI dialpad = tab("tid3", ITelMobileDialerGUI.class);
        // Selecting tab 0 fires the listener, which makes the Recents activity the root's current
        // one.
        tabs.setCurrentTab(0);
        ListView list = recents.findViewById(R.id.list_call_logs);
        // This polls for at most 500 turns of 10 ms, about 5 s. If the list is still empty,
        // getView(0) below fails.
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The row's click is expected to switch the root to the "tid3" tab and put the row's
        // number into that tab's dialpad.
        list.getAdapter().getView(0, null, list).findViewById(R.id.log_item).performClick();
        assertEquals("tid3", tabs.getCurrentTabTag());
        assertEquals("8801711000005", dialpad.getDialedNumber());
    }

    @Test
    public void backOnContactsReturnsToTheDialpad() {
        PhoneBookActivity contacts = tab("tid2", PhoneBookActivity.class);
        tab("tid3", ITelMobileDialerGUI.class);
        // Index 1 is the Contacts tab, so the listener makes the phone book the root's current
        // activity before Back is pressed.
        tabs.setCurrentTab(1);
        // The key down must be consumed (true). The key up completes the Back press, after which
        // the dialpad tab is expected to be current.
        assertTrue(contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        contacts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("tid3", tabs.getCurrentTabTag());
    }
}
