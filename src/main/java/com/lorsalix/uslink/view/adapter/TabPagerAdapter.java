/*
 * Feeds a ViewPager from two parallel lists, returning the fragment and the tab title at the same
 * position; the page count comes from the fragment list.
 */
package com.lorsalix.uslink.view.adapter;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 标签容器适配器
 */

public class TabPagerAdapter extends FragmentPagerAdapter
{

    private List<Fragment>  fragments;
    private List<String>    titles;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles)
    {
        super(fm);
        this.fragments  = fragments;
        this.titles     = titles;
    }

    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return fragments.size();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position)
    {
        // titles needs at least as many entries as fragments, or the title lookup for a valid page
        // throws.
        return titles.get(position);

    }
}
