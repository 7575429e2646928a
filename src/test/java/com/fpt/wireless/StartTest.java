/*
 * Checks the app's start-up in three cases: no portal answering, stored credentials with WiFi, and
 * stored credentials without WiFi. Each test goes through WithPortal.startApp, which holds
 * background tasks until the activity is set up and then settles, so the assertions see the
 * start-up's finished state.
 */
package com.fpt.wireless;

import android.database.sqlite.SQLiteDatabase;

import com.fpt.wireless.DBModels.AccessCodes;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.FPTDBHelper;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends WithPortal {

    @Test
    public void startsWithHomeAndDrawerWhenNoPortalAnswers() {
        // With the portal stopped the token request fails, so a dialog names /v1/token and no
        // mobile id is stored.
        portal.stop();
        startApp();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertTrue(activity.mNavigationDrawerFragment.isDrawerOpen());
        // The drawer lists every NavigationDrawerData entry, in the same order, checked by
        // caption.
        assertEquals(NavigationDrawerData.getData().size(), drawerList().getAdapter().getCount());
        for (int i = 0; i < drawerList().getAdapter().getCount(); i++) {
            assertEquals(NavigationDrawerData.getData().get(i).Caption,
                    ((NavigationDrawerData) drawerList().getAdapter().getItem(i)).Caption);
        }
        assertTrue(dialogMessage().contains("/v1/token"));
        assertEquals(0, FPTApplication.mobileID);
    }

    @Test
    public void startRegistersAuthenticatesClearsOldLogAndDownloads() {
        FPTLog.info("a week-old entry");
        SQLiteDatabase db = FPTDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The first entry is moved back to day 1 of 2020 through SQL, so the start-up's cleanup
        // removes it and only the new entry remains.
        db.execSQL("update log set jdate = 2020001");
        FPTLog.info("a new entry");

        startApp("1001", "hunt2026");

        // Registration stores a mobile id above 0 in the settings and the same id in
        // FPTApplication.
        assertTrue(Settings.getMobileID() > 0);
        assertEquals(Settings.getMobileID(), FPTApplication.mobileID);
        assertFalse(Settings.getNeedToAuthenticate());
        assertEquals(2, Cameras.getCameraCount());
        // Column 3 of the first access-code row is its status, changed from pending to valid by
        // the start-up.
        assertEquals(AccessCodes.STATUS_VALID, new AccessCodes(activity).getAll().getInt(3));
        assertEquals(1, FPTLog.getAll().getCount());
        // Account 1001's cameras 11 and 12 get 3 and 1 photos, and no dialog is left showing.
        assertEquals(3, Photos.getCount(11));
        assertEquals(1, Photos.getCount(12));
        assertEquals(null, dialogMessage());
    }

    @Test
    public void startWithoutWiFiDownloadsNothingWhenWiFiOnly() {
        AppHost.setWiFi(false);
        startApp("1001", "hunt2026");

        assertEquals(2, Cameras.getCameraCount());
        // Without WiFi the camera list is still fetched, but no photo is downloaded.
        assertEquals(0, Photos.getCount(11));
    }
}
