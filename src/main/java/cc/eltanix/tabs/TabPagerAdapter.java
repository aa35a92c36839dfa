/*
 * Supplies a ViewPager's pages from an ordered list of title and fragment pairs; each addTab
 * appends a pair and calls notifyDataSetChanged so the pager sees the new count. Out-of-range
 * positions give a null fragment or title instead of throwing.
 */
package cc.eltanix.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter
{
    public List<TabInfo> tabs = new ArrayList<>();

    public TabPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    public void addTab(TabInfo tab)
    {
        this.tabs.add(tab);
        notifyDataSetChanged();
    }

    public void addTab(String title, Fragment f)
    {
        TabInfo tab = new TabInfo(title, f);
        addTab(tab);
    }

    @Override
    public Fragment getItem(int position)
    {
        // FragmentPagerAdapter asks getItem only for a position it has no fragment for yet, so the
        // fragment kept in the list is the one the pager shows there.
        return position > -1 && position < getCount() ? this.tabs.get(position).getFragment() : null;
    }

    @Override
    public int getCount()
    {
        return this.tabs == null ? 0 : this.tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return position > -1 && position < getCount() ? this.tabs.get(position).getTitle() : null;
    }


    static class TabInfo
    {
        public String title;
        public Fragment fragment;
        public TabInfo(String _title, Fragment _fragment)
        {
            this.title = _title;
            this.fragment = _fragment;
        }
        public Fragment getFragment()
        {
            return this.fragment;
        }
        public String getTitle()
        {
            return this.title;
        }
    }
}
