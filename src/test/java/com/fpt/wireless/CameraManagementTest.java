/*
 * Drives the camera management page through its entry dialog and menu. Account ID and access code
 * pairs are added, edited and deleted. The test then checks the status shown in the list, the
 * stored codes, and the cameras and photos brought in for valid entries. Helpers fill the newest
 * alert dialog and read a list row's status label.
 */
package com.fpt.wireless;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fpt.wireless.DBModels.AccessCodes;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CameraManagementTest extends WithPortal {

    /**
     * Fills both fields of the most recently shown alert dialog and confirms it, so a dialog must
     * already be open.
     */
    private void enter(String acctID, String accessCode) {
        android.app.AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) entry.findViewById(R.id.edtAcctID)).setText(acctID);
        ((EditText) entry.findViewById(R.id.edtAccessCode)).setText(accessCode);
        clickYes();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.lvMain);
    }

    /**
     * Reads the status label of the main list row at position.
     */
    private String status(int position) {
        return ((TextView) row(list(), position).findViewById(R.id.tvStatus)).getText().toString();
    }

    @Test
    public void addedCredentialsAreAuthenticatedAndTheirCamerasImported() {
        startApp();
        show(NavigationDrawerData.idCameraMgt);

        // The entry dialog opens by itself while there are no credentials; an empty field is refused
        enter("1001", "");
        // After the refused entry, no code is stored.
        assertEquals(0, new AccessCodes(activity).count());

        shadowOf(activity).clickMenuItem(R.id.add_auth);
        enter("1001", "hunt2026");
        shadowOf(activity).clickMenuItem(R.id.add_auth);
        enter("2002", "wrong");

        // The wrong code is still kept as a second entry, shown as Invalid, while only the valid
        // account brings in cameras.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("Valid", status(0));
        assertEquals("Invalid", status(1));
        assertEquals(2, Cameras.getCameraCount());
        // Camera 11 ends up selected, with its three photos present after the import.
        assertEquals(11, Settings.getSelectedCameraID());
        assertEquals(3, Photos.getCount(11));
    }

    @Test
    public void credentialsAreEditedAndDeleted() {
        startApp("2002", "wrong");
        show(NavigationDrawerData.idCameraMgt);
        assertEquals("Invalid", status(0));

        // Row 0 is clicked before each menu action below, which then works on that entry.
        list().performItemClick(row(list(), 0), 0, list().getAdapter().getItemId(0));
        shadowOf(activity).clickMenuItem(R.id.edit_auth);
        enter("2002", "view2026");
        // Replacing the bad code turns the entry Valid and brings in its camera, described as
        // "Ridge Top".
        assertEquals("Valid", status(0));
        assertEquals("Ridge Top", Cameras.getDescription(Settings.getSelectedCameraID()));

        list().performItemClick(row(list(), 0), 0, list().getAdapter().getItemId(0));
        shadowOf(activity).clickMenuItem(R.id.delete_auth);
        // Confirming the delete removes the entry and every camera it brought.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(0, Cameras.getCameraCount());
        // With no camera left there is none to select
        Cameras.setSelectedCamera();
    }
}
