/*
 * Shows phonebook contacts in a list grouped by initial letter, with a touch-driven side index,
 * search filtering and a per-contact call-free icon. Two loaders feed it: loader 0 yields the
 * contact cursor, which goes into ContactCursorAdapter and is also turned into the section entries
 * behind the side index, and loader 1 fills presenceMap, which bindView reads for the icon. Typing
 * in the search field runs updateSearchQuery, which restarts loader 0 only when the query really
 * changes. Drags on the side index add up in the static indexScrollY, which scrollToSection turns
 * into a section and a list position.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.elvalio.itelmobiledialer.database.ContactPresence;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.SectionScrollListener;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class ContactsFragment extends ListFragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    /**
     * Static, so the value and the finger offsets below are shared by every instance, including
     * the all and favourites pages.
     */
    public static boolean sNeedsRefresh = true;
    /**
     * Set in onCreateView; the adapter constructor and gesture detectors read it, so they must be
     * created after the view exists.
     */
    static Context appContext;
    static float indexScrollX;
    static float indexScrollY;
    static float dragOffsetX;
    static float dragOffsetY;
    private static boolean sLoaded;
    public ContactType contactType;
    ContactCursorAdapter cursorAdapter;
    SearchView searchView;
    String searchQuery;
    GestureDetector indexGestureDetector;
    private View rootView;
    private String[] projection;
    private ListView contactList;
    TextView scrollIndicator;
    CustomLinearLayout sideIndex;
    private RelativeLayout mainWindow;
    private ViewTreeObserver treeObserver;
    EditText searchInput;
    private ImageButton addContactButton;
    View placeholderView;
    private Handler handler;
    private SectionScrollListener scrollListener;
    private ArrayList<Object[]> sectionEntries;
    private boolean firstLoad;
    private Bundle savedState;
    private HashMap<Long, ContactPresence> presenceMap;

    {
        // Defaults for every instance; contactType stays all unless newInstance overrides it.
        this.rootView = null;
        this.contactType = ContactType.all;
        this.contactList = null;
        this.scrollIndicator = null;
        this.sideIndex = null;
        this.mainWindow = null;
        this.treeObserver = null;
        this.searchInput = null;
        this.addContactButton = null;
        this.placeholderView = null;
        this.handler = null;
        this.sectionEntries = null;
        this.firstLoad = true;
        this.presenceMap = null;
    }

    public static ContactsFragment newInstance(ContactType contactType) {
        ContactsFragment fragment = new ContactsFragment();
        // The type lives only in this field, not in fragment arguments, so a fragment re-created
        // from saved state starts with the initializer's all.
        fragment.contactType = contactType;
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        appContext = inflater.getContext().getApplicationContext();
        this.rootView = inflater.inflate(
                R.layout.phonebook_contacts, container, false);
        return this.rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedState = savedInstanceState;
        // The adapter starts with no cursor; loader 0 supplies one through swapCursor in
        // onLoadFinished.
        this.cursorAdapter = new ContactCursorAdapter();
        this.setListAdapter(this.cursorAdapter);
        ContactsFragment.sNeedsRefresh = true;
        this.handler = new Handler();
        this.mainWindow = this.rootView.findViewById(R.id.main_window);
        this.searchInput = this.rootView.findViewById(R.id.searchText);
        this.searchInput.addTextChangedListener(new SearchTextWatcher());
        this.addContactButton = this.rootView.findViewById(R.id.add_contact);
        this.addContactButton.requestFocus();
        this.addContactButton.setOnClickListener(new ContactAddClickListener(this));
        this.scrollIndicator = this.rootView.findViewById(R.id.scroll_text);
        this.scrollIndicator.setVisibility(View.INVISIBLE);
        this.treeObserver = this.mainWindow.getViewTreeObserver();
        this.treeObserver.addOnPreDrawListener(new SideIndexPreDrawListener(this));
        this.contactList = this.rootView.findViewById(android.R.id.list);
        // The scroll listener is given the adapter so it works on the same rows the list shows.
        this.scrollListener = new SectionScrollListener(this.cursorAdapter);
        this.contactList.setOnScrollListener(this.scrollListener);
        this.sideIndex = this.rootView.findViewById(R.id.side_index);
        this.indexGestureDetector = new GestureDetector(ContactsFragment.appContext, new IndexGestureListener());
        this.sideIndex.setOnTouchListener(new SideIndexTouchListener(this));
        new GestureDetector(appContext, new OffsetGestureListener());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        this.savedState = savedInstanceState;
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState, or the flag silently
            // falls back to false.
            this.firstLoad = savedInstanceState.getBoolean("fisrtLoad");
        }
        // Loader 0 lists the contacts, loader 1 loads presence entries.
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
        // Created before loader 1 starts, because onLoadFinished writes presence rows into this
        // map and onLoaderReset clears it.
        this.presenceMap = new HashMap<>();
       androidx.loader.app.LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ContactsFragment.sNeedsRefresh = true;
        this.mainWindow.requestFocus();
        this.scrollIndicator.setVisibility(View.INVISIBLE);
        this.hideKeyboard();
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.scrollIndicator.setVisibility(View.INVISIBLE);
        this.hideKeyboard();
    }

    public final boolean updateSearchQuery(String searchText) {
        Log.i("ContactsFragment", "searchText() new text: " + searchText);

        // Empty text becomes null so that an empty field and no query compare equal and do not
        // trigger a reload.
        if (TextUtils.isEmpty(searchText)) {
            searchText = null;
        }

        if (this.searchQuery == null && searchText == null) {
            return true;
        }

        if (this.searchQuery != null && this.searchQuery.equals(searchText)) {
            return true;
        }

        // Stored before the restart because onCreateLoader reads searchQuery to build the filter
        // URI. Example: the query goes null, then "an", then "an" again; only the first change
        // restarts loader 0.
        this.searchQuery = searchText;
       androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
        return true;
    }

    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // The favourites page uses its own loader, and this method does not pass searchQuery
            // to it.
            if (this.contactType == ContactType.favorite) {
                return new FavoritesLoader(this, this.getActivity());
            }

            // These column names are the ones the adapter and buildSideIndex read back from the
            // cursor.
            this.projection = new String[]{"_id", "display_name", "lookup", "photo_thumb_uri"};
            Uri baseUri;

            if (!TextUtils.isEmpty(this.searchQuery)) {
                baseUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(this.searchQuery));
            } else {
                baseUri = ContactsContract.Contacts.CONTENT_URI;
            }

            // The selection drops rows with null or empty names or with no phone number, which
            // isSectionStart and the header code rely on when they read the first character; the
            // localized sort keeps same-letter names adjacent so sections stay contiguous.
            return new androidx.loader.content.CursorLoader(
                    this.getActivity(), baseUri, this.projection, "((display_name NOT NULL) AND (has_phone_number=1) AND (display_name != '' ))", null, "display_name COLLATE LOCALIZED ASC");
        }

        // Any other id, in practice loader 1, gets the presence loader.
        return new ContactsLoader(this, this.getActivity());
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader loader, Object result) {
        Cursor data = (Cursor) result;
        if (loader.getId() == 0) {
            // Swapping the cursor rebinds the list; the side index is then rebuilt from the new
            // cursor so its sections match the rows shown.
            this.cursorAdapter.swapCursor(data);
            ContactsFragment.sNeedsRefresh = true;
            if (data != null) {
                this.sectionEntries = CustomLinearLayout.buildSideIndex(data, "display_name");
                this.sideIndex.loadSideIndex(this.sectionEntries);
                this.scrollIndicator.setVisibility(View.GONE);
            }
        } else if (data != null && data.moveToFirst()) {
            // Each presence row is stored under its _id as a long; a later row with the same id
            // replaces the earlier one, and entries are removed only when the loader resets.
            do {
                ContactPresence contactPresence = new ContactPresence();
                contactPresence.id = data.getInt(data.getColumnIndex("_id"));
                contactPresence.number = data.getString(data.getColumnIndex("number"));
                contactPresence.presenceState = data.getInt(data.getColumnIndex("presencestate"));
                contactPresence.note = data.getString(data.getColumnIndex("presencenote"));
                synchronized (this.presenceMap) {
                    this.presenceMap.put((long) contactPresence.id, contactPresence);
                }
            } while (data.moveToNext());
            // Rebinding the visible rows lets bindView re-check presenceMap and show or hide each
            // call-free icon.
            this.cursorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onLoaderReset(androidx.loader.content.Loader loader) {
        if (loader.getId() == 0) {
            // Detaching the cursor stops the adapter from reading data the loader is about to
            // release.
            this.cursorAdapter.swapCursor(null);
        } else {
            presenceMap.clear();
        }
    }

    public final void scrollToSection() {
        // Without sections there is nothing to jump to, and the division below would use a size of
        // zero.
        if (this.sectionEntries == null || this.sectionEntries.size() <= 0) {
            return;
        }

        double height = this.sideIndex.getHeight();
        double size = this.sectionEntries.size();
        Double.isNaN(height);
        Double.isNaN(size);
        double scrollY = ContactsFragment.indexScrollY;
        Double.isNaN(scrollY);
        // Splits the side index height evenly among the sections. Example: height 520 with 26
        // sections gives 20 px each, so indexScrollY 130 selects section 6.
        int itemPosition = (int) (scrollY / (height / size));

        // A finger dragged past the bottom of the index gives a position beyond the last section,
        // so it is pinned to the last one; a negative value is pinned to 0 below.
        if (itemPosition >= this.sectionEntries.size()) {
            itemPosition = this.sectionEntries.size() - 1;
            Log.d("itemPosition converted", String.valueOf(itemPosition));
        }

        if (itemPosition < 0) {
            itemPosition = 0;
            Log.d("itemPosition converted", "0");
        }

        Log.d("Index Item Position", String.valueOf(itemPosition));
        Object[] section = this.sectionEntries.get(itemPosition);
        // Each section entry holds its name at index 0 and its first list position at index 1.
        String sectionName = (String) section[0];

        this.scrollIndicator.setVisibility(View.VISIBLE);
        // The indicator text is set in a posted runnable, so it is applied on the next pass of the
        // main thread's queue.
        this.handler.post(new ScrollTextUpdater(this, sectionName));
        itemPosition = Integer.parseInt(section[1].toString());
        ListView listView = this.getListView();
        if (itemPosition < 0) {
            itemPosition = 0;
        }
        listView.setSelection(itemPosition);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the search field's window token, so it needs the view and an attached activity, which
     * hold from onResume and onPause.
     */
    private void hideKeyboard() {
        ((InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putBoolean("fisrtLoad", this.firstLoad);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.contact, menu);
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) this.getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Reset first so searchView stays null when the menu has no search item;
        // setUserVisibleHint relies on that null check.
        this.searchView = null;
        if (searchItem != null) {
            this.searchView = (SearchView) searchItem.getActionView();
        }

        if (this.searchView != null) {
            this.searchView.findViewById(androidx.appcompat.R.id.search_button);
            // Points the SearchView at the hosting activity's searchable configuration.
            this.searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
            this.searchView.setIconifiedByDefault(true);
            this.searchView.setOnQueryTextListener(new SearchQueryListener(this));
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the add-contact item is handled; returning false leaves other items to other
        // handlers.
        if (item.getItemId() != R.id.add_contact) {
            return false;
        }

        // ACTION_INSERT on the contacts URI asks the system contacts app to open its new-contact
        // editor.
        Intent addIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        this.startActivity(addIntent);
        return true;
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When this page is hidden, the menu search is cleared and the empty query is submitted,
        // so the other page does not start out filtered.
        if (this.searchView != null && !isVisibleToUser) {
            this.searchView.setQuery("", true);
        }
    }

    /**
     * Chooses which loader supplies loader 0: the contacts provider query for all, FavoritesLoader
     * for favorite.
     */
    public enum ContactType {
        all, favorite
    }

    final class ContactCursorAdapter
            extends androidx.cursoradapter.widget.CursorAdapter {
        private HashMap<Long, Bitmap> bitmapCache = new HashMap<>();

        public ContactCursorAdapter() {
            // No cursor and no auto-requery: data arrives only through swapCursor from the loader
            // callbacks.
            super(ContactsFragment.appContext, null, false);
        }

        // True when the row at the cursor's position starts a new initial-letter group.
        private boolean isSectionStart(Cursor cursor) {
            // Looks at the previous row to decide whether this row starts a new letter group.
            // Example: after "Anna", "Bob" starts a group and "Adam" does not; the first row
            // always starts one, because moving to position -1 fails and the previous name stays
            // empty; a name starting with a non-letter never starts a group unless it is first.
            int position = cursor.getPosition();
            String currentSectionName = cursor.getString(cursor.getColumnIndex("display_name"));
            String previousSectionName = "";

            if (cursor.moveToPosition(position - 1)) {
                previousSectionName = cursor.getString(cursor.getColumnIndex("display_name"));
            }
            // The cursor is moved back because bindView keeps reading the same cursor after this
            // call.
            cursor.moveToPosition(position);

            if (previousSectionName == null) {
                previousSectionName = "";
            }

            return previousSectionName.equalsIgnoreCase("") ||
                    (Character.isLetter(currentSectionName.toUpperCase(Locale.ENGLISH).charAt(0)) &&
                            !currentSectionName.toUpperCase(Locale.ENGLISH).substring(0, 1)
                                    .equalsIgnoreCase(previousSectionName.toUpperCase(Locale.ENGLISH).substring(0, 1)));
        }

        @Override
        public final void bindView(View view,
                            Context context, Cursor cursor) {
            if (cursor == null) {
                return;
            }

            ContactViewHolder contactViewHolder = (ContactViewHolder) view.getTag();

            // Recomputed on every bind because recycled rows carry the holder of whatever row they
            // showed before.
            contactViewHolder.showHeader = isSectionStart(cursor);

            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));

            if (!TextUtils.isEmpty(displayName)) {
                if (contactViewHolder.showHeader) {
                    contactViewHolder.headerLayout.setVisibility(View.VISIBLE);

                    if (Character.isLetter(displayName.charAt(0))) {
                        // Header shows the name's uppercased first letter, or # for names starting
                        // with a digit or symbol.
                        contactViewHolder.headerView.setText(displayName.substring(0, 1).toUpperCase());
                    } else {
                        contactViewHolder.headerView.setText("#");
                    }
                } else {
                    contactViewHolder.headerLayout.setVisibility(View.GONE);
                }
            }

            contactViewHolder.nameView.setText(displayName);

            String photoThumbUri = cursor.getString(cursor.getColumnIndex("photo_thumb_uri"));
            long contactId = cursor.getLong(cursor.getColumnIndex("_id"));

            // An empty thumbnail URI is passed as null; loadImageOrInitials also gets the name for
            // when there is no image.
            if (TextUtils.isEmpty(photoThumbUri)) {
                ImageUtil.loadImageOrInitials(ContactsFragment.this.getActivity(), null, contactViewHolder.photoView, displayName);
            } else {
                ImageUtil.loadImageOrInitials(ContactsFragment.this.getActivity(), photoThumbUri, contactViewHolder.photoView, displayName);
            }

            // The icon shows only when presenceMap has an entry whose key equals this contact's
            // _id.
            contactViewHolder.callFreeIcon.setVisibility(presenceMap.containsKey(contactId) ? View.VISIBLE : View.GONE);
            int itemPosition = cursor.getPosition();
            // A fresh listener is built on each bind so a recycled row opens the contact it now
            // shows, not the one it showed before.
            contactViewHolder.contentLayout.setOnClickListener(new ContactClickListener(ContactsFragment.this, displayName, contactId, photoThumbUri));

            view.setOnTouchListener(new RowTouchListener(ContactsFragment.this));
        }

        @Override
        public final View newView(Context context,
                            Cursor cursor, ViewGroup parent) {
            ContactsFragment fragment = ContactsFragment.this;
            Bundle fragmentSavedState = fragment.savedState;
            LayoutInflater layoutInflater = fragment.getLayoutInflater();

            // The row is inflated with no parent, so the row layout's own size parameters are not
            // applied against the list.
            View contactRowView = layoutInflater.inflate(R.layout.
                    phonebook_contact_row, null);

            int backgroundResId;
            // Honeycomb and later get the background variant with an activated state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                backgroundResId = R.drawable.phonebook_list_background_activated;
            } else {
                backgroundResId = R.drawable.phonebook_list_background;
            }
            contactRowView.setBackgroundResource(backgroundResId);

            ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = contactRowView.findViewById(R.id.tvName);
            holder.callFreeIcon = contactRowView.findViewById(R.id.callfree);
            holder.photoView = contactRowView.findViewById(R.id.contact_image);
            holder.headerView = contactRowView.findViewById(R.id.header);
            holder.contentLayout = contactRowView.findViewById(R.id.content);
            holder.headerLayout = contactRowView.findViewById(R.id.head);
            holder.showHeader = isSectionStart(cursor);

            // bindView casts this tag back to ContactViewHolder, so every row must come from this
            // method.
            contactRowView.setTag(holder);

            return contactRowView;
        }

        @Override
        public final boolean areAllItemsEnabled() {
            // False makes ListView check isEnabled for each position instead of assuming every row
            // is enabled.
            return false;
        }
    }

    /**
     * Caches a row's subviews so bindView avoids findViewById on every bind.
     */
    static final class ContactViewHolder {
        LinearLayout headerLayout;
        boolean showHeader;
        TextView headerView;
        TextView nameView;
        ImageView photoView;
        ImageView callFreeIcon;
        LinearLayout contentLayout;
    }

    final class IndexGestureListener
            extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public final boolean onScroll(MotionEvent e1,
                MotionEvent e2, float distanceX, float distanceY) {
            // GestureDetector gives distance as previous minus current position, so subtracting
            // adds the finger's movement. Example: indexScrollY 100 and a 20 px drag down
            // (distanceY -20) gives 120.
            indexScrollX -= distanceX;
            indexScrollY -= distanceY;
            // Jumping happens only while both totals are non-negative, so a drag that has moved
            // above or left of its start selects nothing.
            if (indexScrollX >= 0.0f && indexScrollY >= 0.0f) {
                scrollToSection();
            }
            // A move event that is also an ACTION_UP hides the section indicator.
            if (e1.getAction() == MotionEvent.ACTION_UP || e2.getAction() == MotionEvent.ACTION_UP) {
                scrollIndicator.setVisibility(View.INVISIBLE);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    final class OffsetGestureListener
            extends GestureDetector.SimpleOnGestureListener {
        @Override
        public final boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public final boolean onScroll(MotionEvent e1,
                MotionEvent e2, float distanceX, float distanceY) {
            // Totals the drag the same way as IndexGestureListener, into dragOffsetX and
            // dragOffsetY.
            dragOffsetX -= distanceX;
            dragOffsetY -= distanceY;
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    private final class SearchTextWatcher
            implements TextWatcher {
        private SearchTextWatcher() {
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field rather than the changed span, so each keystroke passes the
            // full current text to updateSearchQuery.
            updateSearchQuery(searchInput.getText().toString());
        }
    }
}
