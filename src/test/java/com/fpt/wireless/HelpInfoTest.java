/*
 * Checks the help and info screens, each a ViewPager of tab fragments. Help shows a knowledge web
 * page and a video web page. Info shows news, an about text with version, mobile ID and free
 * space, and the log list, whose rows open their message and whose delete item clears the log.
 */
package com.fpt.wireless;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.fpt.wireless.CommonCode.TabFragment;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpInfoTest extends WithPortal {

    /**
     * Switches the pager to position, settles, and returns the first child of that fragment's root
     * view, so the fragment must have its view by then.
     */
    private static View page(ViewPager pager, TabFragment[] fragments, int position) {
        pager.setCurrentItem(position);
        AppHost.settle();
        return ((ViewGroup) ((Fragment) fragments[position]).getView()).getChildAt(0);
    }

    @Test
    public void helpShowsTheKnowledgeAndVideoPages() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        TabFragment[] pages = ((HelpPagerAdapter) pager.getAdapter()).fragments;

        assertEquals(2, help.getActionBar().getTabCount());
        assertEquals("Knowledge", help.getActionBar().getTabAt(0).getText());
        assertEquals("http://" + FPTApplication.WEB_URL + "/mobile/knowledge", shadowOf((WebView) page(pager, pages, 0)).getLastLoadedUrl());
        assertTrue(shadowOf((WebView) page(pager, pages, 1)).getLastLoadedUrl().endsWith("/mobile/videos"));
        // After the pager shows page 1, the selected tab follows to index 1.
        assertEquals(1, help.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void infoShowsNewsAboutAndTheSystemLog() {
        startApp();
        // An error is logged before the info screen opens, and clicking log row 0 later shows it.
        FPTLog.error("a logged error");
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ViewPager pager = (ViewPager) info.findViewById(R.id.pager);
        TabFragment[] pages = ((InfoPagerAdapter) pager.getAdapter()).fragments;

        assertTrue(shadowOf((WebView) page(pager, pages, 0)).getLastLoadedUrl().endsWith("/mobile/news"));
        String about = ((TextView) page(pager, pages, 1)).getText().toString();
        assertTrue(about.contains("Version 1.5.7"));
        assertTrue(about.contains("Mobile ID: " + Settings.getMobileID()));
        assertTrue(about.contains("Free space: "));

        ListView log = (ListView) page(pager, pages, 2).findViewById(R.id.lvLog);
        // The log list has exactly as many rows as FPTLog returns.
        assertEquals(FPTLog.getAll().getCount(), log.getAdapter().getCount());
        // The click passes a null view, and position 0 opens a dialog holding the message.
        log.performItemClick(null, 0, 0);
        assertEquals("a logged error", dialogMessage());

        // Delete asks first, and after yes both the table and the list are empty.
        shadowOf(info).clickMenuItem(R.id.delete);
        clickYes();
        assertEquals(0, FPTLog.getAll().getCount());
        assertEquals(0, ((ListView) page(pager, pages, 2).findViewById(R.id.lvLog)).getAdapter().getCount());
    }
}
