/*
 * Shows two help pages in a ViewPager with matching action-bar tabs by calling showTabs, which
 * InfoActivity also uses. showTabs sets the tab_pager_activity layout, binds the adapter, adds a
 * tab for each caption id and keeps tab and page selection in step in both directions.
 */
package com.fpt.wireless;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

// Help pages: Knowledge and Videos, a tab each
public class HelpActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter's page count must match the number of captions, since tab i selects page i.
        showTabs(this, new HelpPagerAdapter(getSupportFragmentManager(), 2), R.string.title_knowledge, R.string.title_videos);
    }

    // Shows the adapter's pages with a tab per page in the action bar
    public static ViewPager showTabs(FragmentActivity activity, PagerAdapter adapter, int... captionIDs) {
        // This replaces the activity's content view, so it belongs in onCreate and runs once.
        activity.setContentView(R.layout.tab_pager_activity);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // getActionBar returns null under a theme without an action bar, and the next line would
        // then throw.
        final ActionBar actionBar = activity.getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tab position is used as the page index, so captions must be given in page order.
                pager.setCurrentItem(tab.getPosition());
            }

            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        for (int captionID : captionIDs) {
            actionBar.addTab(actionBar.newTab().setText(captionID).setTabListener(tabListener));
        }
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted tab in step when the user swipes; the resulting
                // onTabSelected sets the pager to the page it already shows.
                actionBar.setSelectedNavigationItem(position);
            }
        });
        return pager;
    }
}
