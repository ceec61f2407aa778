/*
 * Tests that build the Recents and phone-book activities on their own under Robolectric and check
 * what their list adapters render. The call records come from the app's database helper and the
 * contacts come from three entries added in setUp. Each test starts with no call records and a
 * fresh contact set. Helpers build an activity, wait on the main looper until the adapter reaches
 * an expected row count, and collect one text view's contents row by row. The checks cover day
 * headers, deleting selected rows, a really drawn avatar, search narrowing and the favourites
 * page.
 */
package com.elvalio.itelmobiledialer.calllog;

import static com.elvalio.itelmobiledialer.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elvalio.itelmobiledialer.PhoneContacts;
import com.elvalio.itelmobiledialer.database.CallRecord;
import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.phonebook.ContactsFragment;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

// The Recents and Contacts screens over call records and contacts made here
@RunWith(RobolectricTestRunner.class)
public class RecentsContactsTest {
    /**
     * The Robolectric application that every helper and screen in these tests is built against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by recents() so that a test can click menu items on the Recents screen it just built.
     */
    private FragmentActivity recents;

    @Before
    public void setUp() {
        // Closing and then clearing means every test starts with no call records, whatever an
        // earlier test inserted.
        DataHelper.getInstance(app).close();
        DataHelper.getInstance(app).clearLogs();
        PhoneContacts.install();
        // Only Bob is added with 1 as the last argument, and the favourites test expects Bob alone
        // on that page.
        PhoneContacts.add(app, "Alice Adams", "5551001", 0);
        PhoneContacts.add(app, "Bob Brown", "5551002", 1);
        PhoneContacts.add(app, "Bella Stone", "5551003", 0);
    }

    /**
     * Inserts a type 0 record with a 30 s duration. Only the date varies, and it drives both the
     * row order and the day each row falls under.
     */
    private void log(String number, long date) {
        CallRecord record = new CallRecord();
        record.number = number;
        record.type = 0;
        record.date = date;
        record.duration = "30";
        DataHelper.getInstance(app).insertLog(record);
    }

    /**
     * setup() runs the activity through create, start and resume, standalone rather than inside
     * the root screen's tabs.
     */
    private FragmentActivity tab(Class<? extends FragmentActivity> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * For each adapter position, a new row is inflated because convertView is null. The text of
     * the view with the given id is returned, or "" when that view or any parent up to the row is
     * not VISIBLE. The row's own visibility is not checked. For example, a second row on the same
     * day as the first has its header hidden and yields "".
     */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            boolean shown = true;
            for (View view = row.findViewById(id); view != row; view = (View) view.getParent()) {
                shown &= view.getVisibility() == View.VISIBLE;
            }
            texts.add(shown ? ((TextView) row.findViewById(id)).getText().toString() : "");
        }
        return texts;
    }

    /**
     * The count is polled because the rows only appear after the looper has run what the screen
     * starts on creation. A wrong expected count ends in the 15 s timeout.
     */
    private ListView recents(int rows) {
        recents = tab(CallLogActivity.class);
        ListView list = recents.findViewById(R.id.list_call_logs);
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void theLogGroupsByDay() {
        // Rows come back newest first: now gets "Today", now - 1000 shares that day so its header
        // is hidden (""), and now - 86400000 gets "Yesterday".
        long now = System.currentTimeMillis();
        log("8801711000005", now - 86400000L);
        log("8801711000002", now - 1000);
        log("8801711000003", now);
        ListView list = recents(3);
        assertEquals(List.of("Today", "", "Yesterday"), texts(list, R.id.header));
    }

    @Test
    public void deletingSelectedRowsRemovesJustThose() {
        long now = System.currentTimeMillis();
        log("111", now - 2000);
        log("222", now - 1000);
        log("333", now);
        ListView list = recents(3);
        // The delete item puts the list into selection mode, where each row shows the item_select
        // check box.
        shadowOf(recents).clickMenuItem(R.id.delete);
        // Newest first, rows 0 and 2 are "333" and "111", so only "222" should remain after
        // deleteOK.
        for (int row : new int[]{0, 2}) {
            ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.item_select)).setChecked(true);
        }
        shadowOf(recents).clickMenuItem(R.id.deleteOK);
        // Deletion reloads the list asynchronously, so the test waits for the single remaining
        // row.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("222"), texts(list, R.id.pcl_name));
    }

    // the row drawn for real: the initials avatar fills its view
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowShowsTheInitialsAvatar() {
        // NATIVE graphics mode makes draw() produce real pixels, which a fake canvas would not.
        log("8801711000002", System.currentTimeMillis());
        ListView list = recents(1);
        View row = list.getAdapter().getView(0, null, list);
        // The width is fixed at 480 px and the height is left unspecified, so the row takes the
        // height its content needs.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(drawn));
        View image = row.findViewById(R.id.contact_image);
        Rect box = new Rect();
        // The image's rectangle is mapped from its own coordinates into the row's, which are the
        // bitmap's coordinates. The sampled point is its horizontal centre, a quarter of the way
        // down, and alpha 255 there means an opaque pixel was drawn.
        image.getDrawingRect(box);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(image, box);
        assertEquals(255, Color.alpha(drawn.getPixel(box.centerX(), box.top + box.height() / 4)));
    }

    /**
     * Page 0 of the phone book's fragments is the full list and page 1 is the favourites. The wait
     * needs both a non-null adapter and at least one row.
     */
    private ContactsFragment contacts(int page) {
        ContactsFragment fragment = (ContactsFragment) tab(PhoneBookActivity.class).getSupportFragmentManager().getFragments().get(page);
        waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0);
        return fragment;
    }

    @Test
    public void aSearchNarrowsTheContacts() {
        ContactsFragment all = contacts(0);
        ListView list = all.getListView();
        // The list is sorted by display name. After typing "B", Alice Adams is the only name
        // without a B and the only one dropped.
        assertEquals(List.of("Alice Adams", "Bella Stone", "Bob Brown"), texts(list, R.id.tvName));
        ((EditText) all.getView().findViewById(R.id.searchText)).setText("B");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Bella Stone", "Bob Brown"), texts(list, R.id.tvName));
    }

    @Test
    public void theFavouritesPageShowsOnlyStarredContacts() {
        // Of the three contacts, only Bob was added as starred.
        assertEquals(List.of("Bob Brown"), texts(contacts(1).getListView(), R.id.tvName));
    }
}
