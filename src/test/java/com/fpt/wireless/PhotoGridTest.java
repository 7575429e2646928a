/*
 * Tests the photo grid of the selected camera. It covers picking a camera in the dialog and a long
 * press starting selection and showing the action items. It then tests save, delete, share and HD
 * requests on the chosen photos, and the download item. Helpers call the grid's long-click
 * listener directly or click an item by position.
 */
package com.fpt.wireless;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.fpt.wireless.CommonCode.StorageAccess;
import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PhotoGridTest extends WithPortal {

    private GridView grid() {
        return (GridView) activity.findViewById(R.id.gridView);
    }

    // Photos are listed newest first: 103 (HD), 102, 101
    private void longPress(int position) {
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, grid().getAdapter().getItemId(position));
    }

    private void tap(int position) {
        // Once a long press has started selection, a tap adds that photo, so long-pressing 102 and
        // tapping 101 selects two.
        grid().performItemClick(null, position, grid().getAdapter().getItemId(position));
    }

    @Test
    public void pickACameraSelectSaveAndDelete() {
        startApp("1001", "hunt2026");
        show(NavigationDrawerData.idViewPhotos);

        // No camera is selected in this test, so the picker shows, and row 1's radio picks camera
        // 11 and closes it.
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView cameras = (ListView) picker.findViewById(R.id.listView);
        row(cameras, 1).findViewById(R.id.rbCamera).performClick();
        AppHost.settle();
        assertEquals(11, Settings.getSelectedCameraID());
        assertFalse(picker.isShowing());
        assertEquals(3, grid().getAdapter().getCount());
        // The selection items stay hidden until a long press.
        assertFalse(visible(R.id.save));

        longPress(0);
        assertTrue(visible(R.id.save) && visible(R.id.delete) && visible(R.id.share) && visible(R.id.requestHiRes));
        shadowOf(activity).clickMenuItem(R.id.save);
        // Saving 103 sets its archive column to 1.
        assertEquals(1, photoColumn(103, "archive"));

        longPress(1);
        tap(2);
        shadowOf(activity).clickMenuItem(R.id.delete);
        assertEquals("Delete 2 photos?", dialogMessage());
        clickYes();
        // Only 103 is left, with 101's row and 102's file gone.
        assertEquals(1, grid().getAdapter().getCount());
        assertFalse(Photos.exists(101));
        assertFalse(new File(StorageAccess.getPhotoFileName(11, 102)).exists());
    }

    @Test
    public void shareRequestHDSkippingHDPhotosAndDownload() throws Exception {
        startApp("1001", "hunt2026");
        Settings.setSelectedCameraID(11);
        show(NavigationDrawerData.idViewPhotos);

        longPress(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The stream for 101 ends in the camera folder and file name, "/11/101.jpg".
        assertTrue(share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString().endsWith("/11/101.jpg"));
        longPress(2);

        // 103 is HD already: a request for it alone sends nothing
        longPress(0);
        shadowOf(activity).clickMenuItem(R.id.requestHiRes);
        clickYes();
        // An action count of 0 shows that no request reached the portal.
        assertEquals(0, WirelessAPI.CameraAction(11, "MOD0011", 6, "inq", 0, true, false));

        longPress(0);
        longPress(2);
        shadowOf(activity).clickMenuItem(R.id.requestHiRes);
        clickYes();
        // With 103 and 101 chosen, one request is sent, and the portal then offers 101 as hi-res.
        assertEquals(1, WirelessAPI.CameraAction(11, "MOD0011", 6, "inq", 0, true, false));
        JSONArray offered = WirelessAPI.DownloadPhotoList(11, "MOD0011", true);
        assertEquals(1, offered.length());
        assertEquals(101, offered.getJSONObject(0).getInt("PhotoID"));
        assertTrue(offered.getJSONObject(0).getBoolean("HiRes"));

        // Download shows while the camera is not downloaded automatically
        Settings.setNewPhotoAutoDownload(false);
        show(NavigationDrawerData.idViewPhotos);
        shadowOf(activity).clickMenuItem(R.id.download);
        clickYes();
        // After confirming, the download fetches 101 again, now with hi_res set to 1.
        assertEquals(1, photoColumn(101, "hi_res"));
    }
}
