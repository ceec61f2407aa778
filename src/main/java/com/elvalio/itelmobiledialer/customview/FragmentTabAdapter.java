/*
 * Serves a ViewPager from a growing list of fragments. Each addFragment appends one page and
 * notifies the pager, and pages are returned by index in the order they were added.
 */
package com.elvalio.itelmobiledialer.customview;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

// The pages of a tabbed ViewPager, in the order they are added
public class FragmentTabAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public FragmentTabAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        // Without this notification, a ViewPager that sees the count change throws.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // This returns the stored instance itself, indexed from 0.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
