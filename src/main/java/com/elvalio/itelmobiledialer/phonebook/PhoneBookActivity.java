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
        implements ViewPager.e, TabLayout.c {
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;
    FragmentTabAdapter pagerAdapter;
    TabLayout.f favoritesTab;
    TabLayout.f allTab;
    TextView allTabLabel;
    TextView favoritesTabLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);

        this.setContentView(R.layout.phonebook_main);
        this.toolbar = findViewById(R.id.toolbar);
        a(toolbar);
        ActionBar actionBar = a();
        if (actionBar != null) {
            actionBar.a();
            actionBar.a(this.getString(R.string.contacts));
        }

        this.tabLayout = findViewById(R.id.tabLayout);
        this.allTab = tabLayout.b();
        this.allTab.a(R.layout.badge_tab_layout);
        this.favoritesTab = tabLayout.b();
        this.favoritesTab.a(R.layout.badge_tab_layout);
        this.tabLayout.a(allTab);
        this.tabLayout.a(favoritesTab);
        this.allTabLabel = (TextView) allTab.a().findViewById(R.id.tvTabLabel);
        this.allTabLabel.setText(this.getString(R.string.all));
        this.favoritesTabLabel = (TextView) favoritesTab.a().findViewById(R.id.tvTabLabel);
        this.favoritesTabLabel.setText(this.getString(R.string.favourites));

        allTab.a().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        favoritesTab.a().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        this.tabLayout.a();
        this.tabLayout.a(this);
        this.viewPager = findViewById(R.id.viewPager);
        this.pagerAdapter = new FragmentTabAdapter(this.getSupportFragmentManager());
        this.pagerAdapter.addFragment(ContactsFragment.newInstance(ContactsFragment.ContactType.all));
        this.pagerAdapter.addFragment(ContactsFragment.newInstance(ContactsFragment.ContactType.favorite));
        this.viewPager.c();
        this.viewPager.a(pagerAdapter);
        this.viewPager.a(this);
    }

    @Override
    public final void a(int position) {
        this.tabLayout.a(position).e();
    }

    @Override
    public final void a(int position, float positionOffset) {
    }

    @Override
    public final void b(int state) {
    }

    @Override
    public final void a(TabLayout.f tab) {
        this.viewPager.c(tab.c());
    }

    @Override
    public void onBackPressed() {
        ((RootActivity) this.getParent()).showDialpad();
    }
}
