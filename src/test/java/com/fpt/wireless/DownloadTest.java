/*
 * Tests photo downloads from the portal with WiFi off in the test host. It covers a manual
 * download for one camera and an automatic run limited by the global and per-camera auto-download
 * settings. It also covers a direct download whose checksum fails. Results are checked in the
 * photos table, the files on storage, the notification and the log.
 */
package com.fpt.wireless;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import com.fpt.wireless.CommonCode.StorageAccess;
import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.services.DownloadPhotosIntentService;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends WithPortal {

    @Test
    public void manualDownloadDecryptsRecordsThumbnailsAndNotifies() {
        // With WiFi off, the manual download below still takes all three photos.
        AppHost.setWiFi(false);
        startApp("1001", "hunt2026");
        assertEquals(0, Photos.getCount(11));

        // The true flag marks the download as manual, and camera 12 is left with no photos.
        DownloadPhotosIntentService.startDownload(activity, 11, true);
        AppHost.settle();

        assertEquals(3, Photos.getCount(11));
        assertEquals(0, Photos.getCount(12));
        // 102 came encrypted: decrypted into a JPEG, the .enc file gone, a thumbnail made
        assertEquals(320, BitmapFactory.decodeFile(StorageAccess.getPhotoFileName(11, 102)).getWidth());
        assertFalse(new File(StorageAccess.getPhotoFileName(11, 102, true)).exists());
        assertTrue(new File(StorageAccess.getPhotoFileName(11, 102, StorageAccess.TINY_FOLDER)).exists());
        assertEquals(640, BitmapFactory.decodeFile(StorageAccess.getPhotoFileName(11, 103)).getWidth());
        // The cursor is read without moveToFirst, so getCameraPhotos returns it already on its
        // first row, which is the newest, 103.
        Cursor photos = new Photos(activity).getCameraPhotos(11);
        assertEquals(103, photos.getInt(0));
        assertEquals(1, photos.getInt(photos.getColumnIndex("hi_res")));
        assertEquals(1, photos.getInt(photos.getColumnIndex("new")));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 300 carries the summary with the count of three.
        Notification done = shadowOf(manager).getNotification(300);
        assertEquals("3 photos downloaded from GoWireless portal.", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The portal was told: nothing is left to download
        assertNull(WirelessAPI.DownloadPhotoList(11, "MOD0011", true));
    }

    @Test
    public void automaticDownloadTakesOnlyTheCamerasSetToDownload() {
        AppHost.setWiFi(false);
        startApp("1001", "hunt2026");
        // With global auto-download off, camera 11 is off. With per-camera mode on but camera 11
        // not set, it is still off. Only setAutoDownload(11, true) turns 11 on, and 12 stays off.
        Settings.setNewPhotoAutoDownload(false);
        assertFalse(Settings.getAutoDownload(11));
        Settings.setNewPhotoAutoDownloadPerCamera(true);
        assertFalse(Settings.getAutoDownload(11));
        Settings.setAutoDownload(11, true);
        assertTrue(Settings.getAutoDownload(11));
        assertFalse(Settings.getAutoDownload(12));

        // An automatic run takes camera 11's three photos and none for 12.
        DownloadPhotosIntentService.startDownload(activity, false);
        AppHost.settle();
        assertEquals(3, Photos.getCount(11));
        assertEquals(0, Photos.getCount(12));

        // Leaving per-camera mode with global auto-download still false makes camera 11 report off
        // again.
        Settings.setNewPhotoAutoDownloadPerCamera(false);
        assertFalse(Settings.getAutoDownload(11));
    }

    @Test
    public void aChecksumMismatchIsRetriedOnceThenThePhotoIsSkipped() throws Exception {
        AppHost.setWiFi(false);
        startApp("1001", "hunt2026");
        // A one-photo list for 101 carries a checksum that does not match what is served.
        JSONArray list = new JSONArray("[{\"PhotoID\":101,\"Encrypted\":false,\"HiRes\":false,"
                + "\"Checksum\":\"0123456789abcdef0123456789abcdef\",\"DateTaken\":\"20261208061500\"}]");

        WirelessAPI.DownloadPhotos(11, "MOD0011", list);

        assertFalse(Photos.exists(101));
        // Counts log messages that start with the checksum failure text. Two means the first try
        // and one retry, after which 101 is not stored. The cursor is walked from where
        // FPTLog.getAll leaves it, without moveToFirst.
        int failures = 0;
        Cursor log = FPTLog.getAll();
        for (; !log.isAfterLast(); log.moveToNext()) {
            if (log.getString(log.getColumnIndex("message")).startsWith("DownloadPhotos: Checksum failed")) {
                failures++;
            }
        }
        assertEquals(2, failures);
    }
}
