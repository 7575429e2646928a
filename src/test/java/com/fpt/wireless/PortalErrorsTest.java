/*
 * Checks how WirelessAPI calls react to two error replies from the portal: an AES key it no longer
 * accepts, and access denied for a camera. Both tests start authenticated as account 1001 and then
 * call the API directly from the test thread. Results are read from the return value,
 * FPTApplication.lastError, the settings and the latest alert dialog.
 */
package com.fpt.wireless;

import com.fpt.wireless.CommonCode.Encryption;
import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PortalErrorsTest extends WithPortal {

    // The portal was restarted: the key the app holds is no longer the portal's
    private void holdAStaleKey() {
        Settings.setAESKey("a key from the last run");
        // The encrypted ids are rebuilt right after the key is replaced, so they are computed
        // after the key change.
        FPTApplication.eApplicationID = Encryption.EncryptString(FPTApplication.applicationID);
        FPTApplication.eMobileID = Encryption.EncryptString(String.valueOf(FPTApplication.mobileID));
    }

    @Test
    public void anInvalidKeyGetsANewKeyAndIsRetriedOnce() {
        startApp("1001", "hunt2026");

        holdAStaleKey();
        // With false as the last argument the call is expected to fail and keep error 901 in
        // lastError; with true (next call) it gets a new key, retries once and succeeds.
        assertFalse(WirelessAPI.DownloadStatusReport(11, "MOD0011", false));
        assertEquals("DownloadStatusReport: 901 - Invalid AES key", FPTApplication.lastError);

        holdAStaleKey();
        assertTrue(WirelessAPI.DownloadStatusReport(11, "MOD0011", true));
        assertNotEquals("a key from the last run", Settings.getAESKey());
    }

    @Test
    public void accessDeniedAsksOnceADayToCheckTheCredentials() {
        startApp("1001", "hunt2026");
        assertFalse(Settings.getNeedToAuthenticate());

        // Account 1001 gets access denied for camera 21: the call returns null, NeedToAuthenticate
        // is set and a dialog asks to check the credentials, whose Yes opens
        // AuthenticationFragment.
        assertNull(WirelessAPI.DownloadPhotoList(21, "MOD0021", true));
        AppHost.settle();
        assertTrue(Settings.getNeedToAuthenticate());
        assertTrue(dialogMessage().contains("\"access denied\" error for one of the cameras"));
        clickYes();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AuthenticationFragment);

        String shown = dialogMessage();
        // A second denial on the same day is expected to leave the latest dialog's message as it
        // was.
        WirelessAPI.DownloadStatusReport(21, "MOD0021", true);
        AppHost.settle();
        assertEquals(shown, dialogMessage());
    }
}
