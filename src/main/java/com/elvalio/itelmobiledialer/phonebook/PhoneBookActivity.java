/*
 * Hosts two ContactsFragment pages, all contacts and favourites, in a ViewPager linked to a
 * TabLayout whose tabs use a custom label-and-badge view. Tab selection moves the pager and page
 * selection selects the tab, so tab positions must match the order the fragments are added: 0 for
 * all, 1 for favourites. Back press hands control to the parent RootActivity's dialpad instead of
 * closing.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.customview.FragmentTabAdapter;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ThemeHelper;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class PhoneBookActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;
    FragmentTabAdapter pagerAdapter;
    TabLayout.Tab favoritesTab;
    TabLayout.Tab allTab;
    TextView allTabLabel;
    TextView favoritesTabLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the layout inflates with it.
        ThemeHelper.applyTheme(this);

        this.setContentView(R.layout.phonebook_main);
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(this.getString(R.string.contacts));
        }

        this.tabLayout = findViewById(R.id.tabLayout);
        this.allTab = tabLayout.newTab();
        this.allTab.setCustomView(R.layout.badge_tab_layout);
        this.favoritesTab = tabLayout.newTab();
        this.favoritesTab.setCustomView(R.layout.badge_tab_layout);
        this.tabLayout.addTab(allTab);
        this.tabLayout.addTab(favoritesTab);
        this.allTabLabel = (TextView) allTab.getCustomView().findViewById(R.id.tvTabLabel);
        this.allTabLabel.setText(this.getString(R.string.all));
        this.favoritesTabLabel = (TextView) favoritesTab.getCustomView().findViewById(R.id.tvTabLabel);
        this.favoritesTabLabel.setText(this.getString(R.string.favourites));

        // Both badges start hidden; only the label text is shown.
        allTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        favoritesTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        // Existing listeners are cleared first so this activity is registered only once.
        this.tabLayout.clearOnTabSelectedListeners();
        this.tabLayout.addOnTabSelectedListener(this);
        this.viewPager = findViewById(R.id.viewPager);
        this.pagerAdapter = new FragmentTabAdapter(this.getSupportFragmentManager());
        this.pagerAdapter.addFragment(ContactsFragment.newInstance(ContactsFragment.ContactType.all));
        this.pagerAdapter.addFragment(ContactsFragment.newInstance(ContactsFragment.ContactType.favorite));
        this.viewPager.clearOnPageChangeListeners();
        this.viewPager.setAdapter(pagerAdapter);
        this.viewPager.addOnPageChangeListener(this);
    }

    @Override
    public final void onPageSelected(int position) {
        // Selecting the tab calls onTabSelected, which asks the pager for the page it already
        // shows, so the pair does not keep bouncing.
        this.tabLayout.getTabAt(position).select();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        this.viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Does not call super, so back never finishes this activity; getParent must be a RootActivity,
     * which only holds when this activity is embedded in one.
     */
    @Override
    public void onBackPressed() {
        ((RootActivity) this.getParent()).showDialpad();
    }
}
