/*
 * Checks that the mobile settings page writes each switch, the per-camera lists and the auto-purge
 * seek bar to Settings or Cameras as they change. It also checks that the reset tips button turns
 * the double-tap tip and the drawer hint back on.
 */
package com.fpt.wireless;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MobileSettingsTest extends WithPortal {

    /**
     * Flips the switch with that id and returns it for the caller to check.
     */
    private Switch toggle(int id) {
        Switch sw = (Switch) activity.findViewById(id);
        sw.setChecked(!sw.isChecked());
        return sw;
    }

    @Test
    public void eachSwitchIsStored() {
        startApp("1001", "hunt2026");
        show(NavigationDrawerData.idMobileSettings);

        // Each switch starts on, and the OR fails if either the flipped switch or its stored
        // setting is still true.
        assertFalse(toggle(R.id.swWiFiOnly).isChecked() || Settings.getNewPhotoWiFiOnly());
        assertFalse(toggle(R.id.swPlaySound).isChecked() || Settings.getNewPhotoPlaySound());
        assertFalse(toggle(R.id.swConfirmDelete).isChecked() || Settings.getSinglePhotoConfirmDelete());
        assertFalse(toggle(R.id.swConfirmHiResRequest).isChecked() || Settings.getSinglePhotoConfirmHiResRequest());
        assertFalse(toggle(R.id.swAutoDownload).isChecked() || Settings.getNewPhotoAutoDownload());
        assertFalse(toggle(R.id.swShowNotification).isChecked() || Settings.getNewPhotoShowNotification());
        // At this point, with these switches all off, the sound switch is disabled.
        assertFalse(activity.findViewById(R.id.swPlaySound).isEnabled());

        // Per camera: the list of cameras shows, and each camera's switch is its own setting
        assertTrue(toggle(R.id.swAutoDownloadPerCamera).isChecked() && Settings.getNewPhotoAutoDownloadPerCamera());
        ListView perCamera = (ListView) activity.findViewById(R.id.lvCamerasAD);
        assertEquals(View.VISIBLE, perCamera.getVisibility());
        // Row 1 of the per-camera list is Feeder North, camera 11, and turning it on sets 11 only.
        Switch feeder = (Switch) row(perCamera, 1).findViewById(R.id.swSMSOption);
        assertEquals("Feeder North", feeder.getText().toString());
        feeder.setChecked(true);
        assertTrue(Settings.getAutoDownload(11));
        assertFalse(Settings.getAutoDownload(12));

        // Row 0 of the cameras list is camera 12, and its switch sets that camera's send-SMS flag.
        Switch sms = (Switch) row((ListView) activity.findViewById(R.id.lvCameras), 0).findViewById(R.id.swSMSOption);
        sms.setChecked(true);
        assertTrue(Cameras.getSendSMS(12));
    }

    @Test
    public void autoPurgeIsOffOrThreeDaysAndUp() {
        startApp();
        show(NavigationDrawerData.idMobileSettings);
        SeekBar days = (SeekBar) activity.findViewById(R.id.sbAutoPurgeDays);
        TextView value = (TextView) activity.findViewById(R.id.tvAutoPurgeValue);

        // Progress 1 is the lowest day count, 3 days, and 10 shows "10 days". Progress 0 stores 0
        // and shows "Off", so nothing between 0 and 3 can be picked.
        days.setProgress(1);
        assertEquals(3, Settings.getAutoPurgeDays());
        assertEquals("3 days", value.getText().toString());
        days.setProgress(10);
        assertEquals("10 days", value.getText().toString());
        days.setProgress(0);
        assertEquals(0, Settings.getAutoPurgeDays());
        assertEquals("Off", value.getText().toString());
    }

    @Test
    public void resetTipsShowsTheQuickTipsAndTheDrawerAgain() {
        startApp();
        // Marking the double-tap as done and reloading the flags turns the tip off before the
        // reset.
        Settings.setUserHasDoubleTappedPhoto(true);
        FPTApplication.initializeQuickTipFlags();
        assertFalse(FPTApplication.showHowToDoubleTapQuickTip);
        show(NavigationDrawerData.idMobileSettings);

        activity.findViewById(R.id.btnResetTips).performClick();

        assertTrue(FPTApplication.showHowToDoubleTapQuickTip);
        assertFalse(Settings.getUserHasDoubleTappedPhoto());
        // The preference is read with a default of true, so false means it was written, not just
        // missing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("navigation_drawer_learned", true));
    }
}
