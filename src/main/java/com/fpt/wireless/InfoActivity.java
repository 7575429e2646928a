/*
 * Shows three info pages through HelpActivity.showTabs and passes each options-menu selection to
 * the TabFragment on the current page.
 */
package com.fpt.wireless;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.fpt.wireless.CommonCode.TabFragment;

// Info pages: News, About and System log; the menu acts on the page shown
public class InfoActivity extends FragmentActivity {
    private InfoPagerAdapter adapter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page count of 3 matches the three captions passed to showTabs.
        adapter = new InfoPagerAdapter(getSupportFragmentManager(), 3);
        pager = HelpActivity.showTabs(this, adapter, R.string.title_news, R.string.title_about, R.string.title_system_log);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the adapter holds no fragment for the current page, the entry is null and the item
        // goes to the default handling.
        TabFragment page = adapter.fragments[pager.getCurrentItem()];
        if (page != null) {
            page.onMenuItemSelected(item.getItemId());
            // The item is reported as handled once a page receives it, even if that page ignores
            // it, as the About page does.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
