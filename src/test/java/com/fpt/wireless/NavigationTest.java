/*
 * Tests the main activity's navigation drawer. It checks which page or activity each position
 * opens and the action bar title that goes with it. It checks that back first closes the drawer,
 * then returns to Home, then finishes. It also checks that the drawer opens by itself only on the
 * first start.
 */
package com.fpt.wireless;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends WithPortal {

    /**
     * Clicks a drawer position with a null view and the position as id, then settles.
     */
    private void tap(int position) {
        drawerList().performItemClick(null, position, position);
        AppHost.settle();
    }

    private Object page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void drawerItemsOpenTheirPagesWithTheirTitles() {
        startApp();
        assertTrue(activity.mNavigationDrawerFragment.isDrawerOpen());

        // Straight from Home, with the drawer open by itself on the first start
        tap(5);
        assertTrue(page() instanceof MobileSettingsFragment);
        assertEquals("Mobile Settings", activity.getActionBar().getTitle());
        assertFalse(activity.mNavigationDrawerFragment.isDrawerOpen());

        tap(2);
        assertTrue(page() instanceof AuthenticationFragment);
        assertEquals("Camera Management", activity.getActionBar().getTitle());

        tap(3);
        // Each started intent is taken in turn, so each check sees the one from the tap just made.
        assertEquals(ActivateCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(6);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(7);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

        tap(0);
        assertTrue(page() instanceof HomeFragment);
        // On Home, the title display flag is cleared.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void backClosesTheDrawerThenGoesHomeThenLeaves() {
        startApp();
        tap(5);

        // The home button opens the drawer, and back then closes it while the page stays.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.mNavigationDrawerFragment.isDrawerOpen());
        activity.onBackPressed();
        assertFalse(activity.mNavigationDrawerFragment.isDrawerOpen());
        assertTrue(page() instanceof MobileSettingsFragment);

        activity.onBackPressed();
        AppHost.settle();
        assertTrue(page() instanceof HomeFragment);
        // The second back returns to Home without finishing, and only the third finishes.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerOpensByItselfOnlyUntilLearned() {
        startApp();
        assertTrue(activity.mNavigationDrawerFragment.isDrawerOpen());

        // A second activity built after the first start does not open the drawer by itself.
        MainActivity again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        assertFalse(again.mNavigationDrawerFragment.isDrawerOpen());
    }
}
