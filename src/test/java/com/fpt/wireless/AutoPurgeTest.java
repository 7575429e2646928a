/*
 * Tests that the purge task removes downloaded photos and their files once they are older than the
 * set number of days, keeps saved photos, and runs at most once a day. It also tests that nothing
 * is removed when no day count has been set. Each test starts the app with a test account and then
 * rewrites download dates straight in the photos table so that the photos look old.
 */
package com.fpt.wireless;

import android.os.AsyncTask;

import com.fpt.wireless.CommonCode.AutoPurgePhotos_Task;
import com.fpt.wireless.CommonCode.StorageAccess;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.DBModels.FPTDBHelper;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AutoPurgeTest extends WithPortal {

    /**
     * Starts the purge task on AsyncTask's thread pool and calls AppHost.settle() before the
     * caller's assertions run.
     */
    private void purgeAsAtStart() {
        new AutoPurgePhotos_Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AppHost.settle();
    }

    @Test
    public void oldPhotosThatAreNotSavedAreDeletedOnceADay() {
        startApp("1001", "hunt2026");
        Photos.save(101);
        // Moves every photo's download date five days back, so with the three-day limit set next,
        // all of them are past it.
        FPTDBHelper.getInstance(activity).getWritableDatabase().execSQL("update photos set download_date = " + Utilities.getTodayPlusDaysJDate(-5));
        Settings.setAutoPurgeDays(3);

        purgeAsAtStart();

        // 101 was saved, so it and its file stay, while 102, 201 and 103's file are removed.
        assertTrue(Photos.exists(101));
        assertFalse(Photos.exists(102));
        assertFalse(Photos.exists(201));
        assertFalse(new File(StorageAccess.getPhotoFileName(11, 103)).exists());
        assertTrue(new File(StorageAccess.getPhotoFileName(11, 101)).exists());
        // The purge stores today's date, and that date is what blocks a second run on the same
        // day.
        assertEquals(Utilities.getCurrentJDate(), Settings.getLastAutoPurgeDate());

        // Already done today
        Photos.add(104, 11, "2026-12-01 00:00:00", 0, false);
        // 104 gets an old download date, yet the next run leaves it because the last purge date is
        // already today.
        FPTDBHelper.getInstance(activity).getWritableDatabase().execSQL("update photos set download_date = 2020001 where _id = 104");
        purgeAsAtStart();
        assertTrue(Photos.exists(104));
    }

    @Test
    public void nothingIsDeletedWhileAutoPurgeIsOff() {
        startApp("1001", "hunt2026");
        // Every photo gets an old date, but this test never sets a purge day count, so camera 11
        // keeps all three.
        FPTDBHelper.getInstance(activity).getWritableDatabase().execSQL("update photos set download_date = 2020001");

        purgeAsAtStart();

        assertEquals(3, Photos.getCount(11));
    }
}
