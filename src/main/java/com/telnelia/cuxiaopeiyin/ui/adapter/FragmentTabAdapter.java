/*
 * Feeds a FragmentPagerAdapter from a list the caller supplies: the page count and each page come
 * straight from that list, and every page title is an empty string. setFragments keeps the
 * caller's list itself, so later changes to it change what the pager sees.
 */
package com.telnelia.cuxiaopeiyin.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    /**
     * Starts empty, so getCount returns 0 until setFragments is called.
     */
    ArrayList<Fragment> fragments = new ArrayList<>();

    public FragmentTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
