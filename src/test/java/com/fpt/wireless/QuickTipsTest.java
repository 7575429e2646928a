/*
 * Checks that quick tips show one at a time, each only once, and return after Reset Tips in Mobile
 * Settings. tip() reads the newest dialog's tip text and closes it with its Close button, so the
 * next screen's tip is again the newest dialog.
 */
package com.fpt.wireless;

import android.app.Dialog;
import android.widget.TextView;

import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class QuickTipsTest extends WithPortal {

    private String tip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String tip = ((TextView) dialog.findViewById(R.id.tvTip)).getText().toString();
        dialog.findViewById(R.id.btnClose).performClick();
        return tip;
    }

    @Test
    public void eachTipAppearsOnceUntilReset() {
        startApp("1001", "hunt2026");
        // Home shows its tip as soon as the app has started.
        assertEquals(activity.getString(R.string.main_tip), tip());
        Settings.setSelectedCameraID(11);

        show(NavigationDrawerData.idViewPhotos);
        // Each showing of the photo grid shows the next unseen grid tip: full screen first, then
        // long press.
        assertEquals(activity.getString(R.string.photo_grid_fullscreen_tip), tip());
        show(NavigationDrawerData.idViewPhotos);
        assertEquals(activity.getString(R.string.photo_grid_long_press_tip), tip());
        show(NavigationDrawerData.idViewPhotos);
        // The latest dialog is then the one tip() already closed; it not showing means the third
        // visit brought no tip.
        assertEquals(null, ShadowDialog.getLatestDialog().isShowing() ? "a tip" : null);

        show(NavigationDrawerData.idMobileSettings);
        activity.findViewById(R.id.btnResetTips).performClick();
        show(NavigationDrawerData.idViewPhotos);
        // After the reset, the grid starts again with its first tip.
        assertEquals(activity.getString(R.string.photo_grid_fullscreen_tip), tip());
    }
}
