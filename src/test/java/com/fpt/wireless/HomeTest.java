/*
 * Tests the home list, which has one row per camera. It checks row text, voltage, recent-photo
 * thumbnails and the taps that open other pages. It also runs each item of a row's popup menu:
 * taking and downloading a photo, marking photos viewed with the launcher badge, and hiding admin
 * items from other users. Helpers fetch a row and settle, open its popup, run an item by title,
 * and read the last badge count sent. Row 1 is camera 11, "Feeder North", and row 0 is camera 12.
 */
package com.fpt.wireless;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.Photos;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends WithPortal {

    private View cameraRow(int position) {
        View row = row((ListView) activity.findViewById(R.id.lvCameras), position);
        AppHost.settle();
        return row;
    }

    private Menu popup(View row) {
        row.findViewById(R.id.ibPopupMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /**
     * Runs the first item whose title equals title and settles, or throws an AssertionError naming
     * the title if none matches.
     */
    private void choose(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    // The last count sent to a launcher that shows badges
    private int launcherBadge() {
        int count = -1;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) {
                count = intent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private Object page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void showsARowPerCameraWithPhotosAndStatus() {
        startApp("1001", "hunt2026");
        // A status report is downloaded first so that row 1 can show the 12.4v reading.
        WirelessAPI.DownloadStatusReportForCameras(0);
        show(NavigationDrawerData.idHome);
        View row = cameraRow(1);

        assertEquals(2, ((ListView) activity.findViewById(R.id.lvCameras)).getAdapter().getCount());
        assertEquals("Feeder North", ((TextView) row.findViewById(R.id.tvCameraDesc)).getText());
        // The model and camera ID are joined with " - ".
        assertEquals("GW-400 - 11", ((TextView) row.findViewById(R.id.tvCameraInfo)).getText());
        assertEquals("12.4v", ((TextView) row.findViewById(R.id.tvVolts)).getText());
        // Camera 11 has three photos, so the third thumbnail is a bitmap and the fourth falls back
        // to no_photo.
        assertTrue(((ImageView) row.findViewById(R.id.ivRecentPhoto3)).getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.no_photo, org.robolectric.Shadows.shadowOf(((ImageView) row.findViewById(R.id.ivRecentPhoto4)).getDrawable()).getCreatedFromResId());

        // A thumbnail tap opens the photo grid, and the battery icon opens the status report.
        row.findViewById(R.id.ivRecentPhoto1).performClick();
        AppHost.settle();
        assertTrue(page() instanceof PhotoGridFragment);

        show(NavigationDrawerData.idHome);
        cameraRow(1).findViewById(R.id.ivBattery).performClick();
        AppHost.settle();
        assertTrue(page() instanceof StatusRptFragment);
    }

    @Test
    public void popupTakesAPhotoAndDownloadsIt() {
        startApp("1001", "hunt2026");

        // The confirmation for a photo names the camera, and the download that follows brings
        // camera 11 a fourth photo.
        choose(popup(cameraRow(1)), "Take photo now");
        assertTrue(dialogMessage().contains("Feeder North"));
        clickYes();
        choose(popup(cameraRow(1)), "Download photos");
        clickYes();

        assertEquals(4, Photos.getCount(11));
    }

    @Test
    public void popupMarksPhotosAsViewedForOneCameraOrAll() {
        // A receiver for the badge action is registered before start so that badge broadcasts have
        // a launcher, and the start leaves the count at 4.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        startApp("1001", "hunt2026");
        assertEquals(4, launcherBadge());

        // Choosing it sends no count of its own: the badge stays as the download left it
        choose(popup(cameraRow(1)), "Mark all as viewed");
        assertEquals(4, launcherBadge());
        // Only the confirmation clears camera 11's new photos, and camera 12 keeps its one.
        clickYes();
        assertEquals(0, Photos.getNewCount(11));
        assertEquals(1, Photos.getNewCount(12));

        choose(popup(cameraRow(0)), "Mark all as viewed");
        // For camera 12 the neutral button is used, and it clears that camera's one new photo.
        clickDialog(android.content.DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, Photos.getNewCount(12));
    }

    @Test
    public void popupOpensPagesAndRunsTheCamerasOwnFeatures() {
        startApp("1001", "hunt2026");

        choose(popup(cameraRow(1)), "Camera Settings");
        assertTrue(page() instanceof CameraSettingsFragment);
        show(NavigationDrawerData.idHome);
        choose(popup(cameraRow(1)), "Status Report");
        assertTrue(page() instanceof StatusRptFragment);
        show(NavigationDrawerData.idHome);
        choose(popup(cameraRow(1)), "View Photos");
        assertTrue(page() instanceof PhotoGridFragment);
        show(NavigationDrawerData.idHome);

        // "Close gate" calls the portal; "Ping camera" is only an SMS, and SMS is off for this camera
        Menu menu = popup(cameraRow(1));
        // The menu has one item beyond the six fixed ones, and that extra item has id 5000.
        assertNotNull(menu.findItem(5000));
        assertEquals(1, menu.size() - 6);
        choose(menu, "Close gate");
        // CameraAction with action 7 and "inq" returns 1 once the gate item has been chosen.
        assertEquals(1, WirelessAPI.CameraAction(11, "MOD0011", 7, "inq", 0, true, false));
    }

    @Test
    public void popupHidesAdminActionsFromOtherUsers() {
        startApp("2002", "view2026");

        Menu menu = popup(cameraRow(0));
        // For account 2002, Take photo now is hidden and the menu holds only the six fixed items.
        assertFalse(menu.findItem(R.id.takePhotoNow).isVisible());
        assertEquals(6, menu.size());
    }
}
