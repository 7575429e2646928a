/*
 * Supplies the help page's tabs to a pager. Position 0 gets a new KnowledgeTabFragment and
 * position 1 a new VideoTabFragment, and each one is also kept in the public fragments array so
 * other code can reach a tab by its index.
 */
package com.fpt.wireless;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fpt.wireless.CommonCode.TabFragment;

// Manages fragments corresponding to tabs for help page
public class HelpPagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    /**
     * Slot i holds the fragment most recently built for position i. It is overwritten whenever the
     * pager calls getItem for that position again.
     */
    public TabFragment[] fragments;

    public HelpPagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        mNumOfTabs = NumOfTabs;
        fragments = new TabFragment[NumOfTabs];
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;
        switch (position) {
            case 0:
                frag = new KnowledgeTabFragment();
                break;
            case 1:
                frag = new VideoTabFragment();
                break;
        }
        // Positions other than 0 and 1 return null and leave their slot empty.
        if (frag != null) {
            fragments[position] = (TabFragment)frag;
        }
        return frag;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
