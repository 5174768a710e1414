/*
 * Backs a two-tab pager: position 0 shows a RecentesFragment and position 1 a
 * MaisCompartilhadosFragment, each with a fixed tab title.
 */
package com.valrano.videosengracados;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Provides the relevant fragment for a page position.
 */
public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;
    private Context context;
    private String tabTitles[] = new String[] { "Mais Recentes", "Mais Compartilhados" };

    public SimpleFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gets RecentesFragment; any other position, only 1 given PAGE_COUNT, gets
        // MaisCompartilhadosFragment.
        Fragment fragment;
        if (position == 0) {
            fragment = new RecentesFragment();
        } else {
            fragment = new MaisCompartilhadosFragment();
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return tabTitles[position];
    }

}
