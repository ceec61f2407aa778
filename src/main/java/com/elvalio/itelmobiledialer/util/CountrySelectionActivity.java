/*
 * Lets the user pick a country from a searchable list with an alphabet side index. The rows come
 * from the built-in CountryList, or, when the intent carries "country_names" and "country_codes",
 * from those names, each paired with the built-in country of its ISO code. CountryAdapter draws
 * filteredCountries, CountryClickListener handles taps and CountryQueryListener handles search
 * text. letterIndex maps each first letter to its first row and is given, with the list view, to
 * an AlphabetIndexFragment.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountrySelectionActivity extends BaseActivity {

    /**
     * Static, so it is shared by all instances: if two are open, the first one destroyed clears it
     * for both.
     */
    public static boolean isActive = false;

    Toolbar toolbar;
    SearchView searchView;
    ListView countryList;
    CountryAdapter adapter;
    FrameLayout indexHolder;
    ArrayList<Country> countries;
    ArrayList<Country> filteredCountries;
    /**
     * Maps an upper-case first letter to the position of the first country starting with it.
     */
    Map<String, Integer> letterIndex = new HashMap<>();
    AlphabetIndexFragment indexFragment = null;

    private String[] countryNames;
    private String[] countryCodes;
    private ArrayList<Country> pendingCountries = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_country_selection);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.pick_a_country));
            actionBar.show();
        }

        // Copied so the screen's list is its own and CountryList.countries is not changed through
        // it.
        countries = new ArrayList<>(CountryList.countries);
        filteredCountries = new ArrayList<>(countries);

        countryList = findViewById(R.id.country_list);

        countryNames = getIntent().getStringArrayExtra("country_names");
        countryCodes = getIntent().getStringArrayExtra("country_codes");
        // An empty array is treated like a missing extra, and the built-in list is shown.
        if(countryNames==null || countryNames.length == 0){

            adapter = new CountryAdapter(this, filteredCountries);
        } else {
            // the given names, each with the country of its ISO code
            pendingCountries = new ArrayList<>();
            // countryCodes must be at least as long as countryNames, and each code, lowercased,
            // must be a key of countriesByIsoCode. For example, names ["Japan"] with codes ["JP"]
            // give a country named "Japan" with the ISO code, dial code and flag stored under
            // "jp".
            for (int i = 0; i < countryNames.length; i++) {
                Country country = CountryList.countriesByIsoCode.get(countryCodes[i].toLowerCase());
                pendingCountries.add(new Country(countryNames[i], country.isoCode, country.dialCode, country.flagResId));
            }
            countries = pendingCountries;
            filteredCountries = new ArrayList<>(countries);
            adapter = new CountryAdapter(this, filteredCountries);
        }
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new CountryClickListener(this));

        indexHolder = findViewById(R.id.flIndexHolder);


        // Built from the list the adapter starts with, so each position is a row of the unfiltered
        // list.
        buildLetterIndex(countries);

        indexFragment = new AlphabetIndexFragment();
        // commit only schedules the add; the fields below are set on the fragment object directly,
        // so they are in place whatever the timing.
        getSupportFragmentManager().beginTransaction().add(R.id.flIndexHolder, indexFragment, "IndexFragmentTag").commit();

        if (indexFragment != null)
        {
            indexHolder.setVisibility(View.VISIBLE);
            indexFragment.secondaryList = countryList;
            indexFragment.letterPositions = letterIndex;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {

        getMenuInflater().inflate(R.menu.country_selection_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Reset so that it stays null, and setup is skipped, when the menu has no search item or
        // the item has no action view.
        searchView = null;

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }

        if (searchView != null) {
            ImageView searchButtonIcon = searchView.findViewById(androidx.appcompat.R.id.search_button);
            if(searchButtonIcon!=null) {
                searchButtonIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_search_dark));
            }

            EditText searchTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            if (searchTextView != null) {
                searchTextView.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.thatAshBackground));
                searchTextView.setHintTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.thatAshBackground));
            }
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new CountryQueryListener(this));

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Assumes the list is sorted so each first letter forms one run, and that no name is empty:
     * ["Albania", "Algeria", "Bahrain"] gives A to 0 and B to 2. In an unsorted list, a letter
     * that starts a new run again is overwritten with the later position.
     */
    private void buildLetterIndex(ArrayList<Country> list) {
        String letter;
        for (int i = 0; i < list.size(); i++) {
            letter = list.get(i).name.substring(0, 1).toUpperCase();

            if (i == 0) {
                // add the first letter
                letterIndex.put(letter, 0);
            } else {
                // The previous name's first letter is upper-cased too, so "angola" after "Albania"
                // does not start a new run.
                if (!letter.equals(list.get(i - 1).name.toUpperCase().substring(0, 1))) {
                    // add if the first letter does not match the former
                    letterIndex.put(letter, i);
                }
            }
        }
    }



    /**
     * Kept in each row's tag so a recycled row reuses its views without another findViewById.
     */
    private static final class ViewHolder {
        public TextView nameView;
        public ImageView flagView;
    }

    final class CountryAdapter extends ArrayAdapter<Country> {
        Context context;
        LayoutInflater inflater;

        public CountryAdapter(Context context, List<Country> countries) {
            super(context, 0, countries);
            this.context = context;
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.country_list_row_layout, parent, false);
                ViewHolder newHolder = new ViewHolder();
                newHolder.nameView = view.findViewById(R.id.country_name_textview);
                newHolder.flagView = view.findViewById(R.id.country_flag_imageview);
                view.setTag(newHolder);
                viewHolder = newHolder;
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Country country = getItem(position);
            viewHolder.flagView.setImageDrawable(getResources().getDrawable(country.flagResId));
            // The flag drawable is set and then hidden, so rows show only text.
            viewHolder.flagView.setVisibility(View.GONE);
            // For a country named "Japan" with dial code 81, this reads "Japan (+81)".
            viewHolder.nameView.setText(country.name + " (+" + country.dialCode + ")");
            return view;
        }
    }
}
