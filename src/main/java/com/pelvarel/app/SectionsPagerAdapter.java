/*
 * Pager adapter over a mutable list of WizardFragment pages: each position returns the fragment at
 * that index, and the page title comes from that fragment's getTitle.
 */
package com.pelvarel.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment
 * corresponding to one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm, List<WizardFragment> items) {
        super(fm);
        this.fragments = items;
    }

    private List<WizardFragment> fragments;

    public void clearFragments() {
        // clearFragments and addFragment both create the list when it is null, so either one can
        // start from an adapter built without items.
        if(this.fragments==null) {
            this.fragments = new ArrayList<WizardFragment>();
        }
        // After the list changes, the ViewPager has to be told through notifyDataSetChanged, which
        // neither method here calls.
        this.fragments.clear();
    }

    public void addFragment(WizardFragment fragment) {
        if(this.fragments==null) {
            this.fragments = new ArrayList<WizardFragment>();
        }
        this.fragments.add(fragment);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return WizardFragment.class.cast(getItem(position)).getTitle();
    }
}
