package com.telnelia.cuxiaopeiyin.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.u8034u9c55_2;
import androidx.fragment.app.u8640u8b77u80a5u7bb4u60bd;

import java.util.ArrayList;

/**
 * Pages come from the fragments list. setFragments does not notify about the change.
 */
public class FragmentTabAdapter extends u8640u8b77u80a5u7bb4u60bd {
    ArrayList<Fragment> fragments = new ArrayList<>();

    public FragmentTabAdapter(u8034u9c55_2 fm) {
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
    public Fragment 鼾觛项塘灅荩钭蘸烞愯堣(int i) {
        return fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page has an empty title.
        return "";
    }
}
