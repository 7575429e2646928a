/*
 * Checks the camera settings form. The form is built from the portal's field list for camera 11 as
 * spinners, a checkbox and a text field. After edits, Update sends the values back, and
 * portalValue reads them again from the portal. The test then walks the cancel and retrieve
 * buttons, reopens the page to see the saved zone, and refreshes after a stop and restart.
 */
package com.fpt.wireless;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraSettingsTest extends WithPortal {

    /**
     * Depth-first walk that adds every view of type under view to found and returns that same
     * list. A view that matches is not searched further, so matches inside a matching ViewGroup
     * are skipped.
     */
    private <T extends View> List<T> find(Class<T> type, View view, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(type, ((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Asks the portal for camera 11's settings, then parses column 2 of the local settings row as
     * a JSON array of token_id and value objects. Returns the value whose token_id equals token,
     * or null if none does. For example, after the update, "night_mode" gives "N".
     */
    private String portalValue(String token) throws Exception {
        WirelessAPI.GetCameraSettings(11, "MOD0011", true);
        String settings = new Cameras(activity).getCameraSettings(11).getString(2);
        JSONArray fields = new JSONArray(settings);
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.getString("token_id").equals(token)) {
                return field.getString("value");
            }
        }
        return null;
    }

    @Test
    public void theFormIsBuiltFromThePortalAndSavedBackWithAnUpdateRequest() throws Exception {
        startApp("1001", "hunt2026");
        Settings.setSelectedCameraID(11);
        show(NavigationDrawerData.idCameraSettings);

        TableLayout table = (TableLayout) activity.findViewById(R.id.settingsTable);
        List<Spinner> spinners = find(Spinner.class, table, new ArrayList<Spinner>());
        List<CheckBox> checkBoxes = find(CheckBox.class, table, new ArrayList<CheckBox>());
        List<EditText> texts = find(EditText.class, table, new ArrayList<EditText>());
        // Region, time zone and photos per trigger are spinners; the Yes/No night mode is a checkbox
        assertEquals(3, spinners.size());
        assertEquals(1, checkBoxes.size());
        // Night mode comes from the portal as Yes, so the box starts checked.
        assertTrue(checkBoxes.get(0).isChecked());
        assertEquals(1, texts.size());

        // Picking a region loads its time zones
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        spinners.get(0).setSelection(1);
        // layout() and settle run before the zone list is read, because the zones depend on the
        // region just picked.
        layout();
        AppHost.settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        assertEquals("Western European", spinners.get(1).getAdapter().getItem(0));
        // A zone without a code is its own code
        assertEquals("UTC", spinners.get(1).getAdapter().getItem(3));
        // Position 1 of the Europe zones is Central European, which reaches the portal as "CET".
        spinners.get(1).setSelection(1);

        checkBoxes.get(0).setChecked(false);
        // The embedded quotes check that the name comes back from the portal unchanged.
        texts.get(0).setText("Back \"forty\"");
        activity.findViewById(R.id.btnUpdateSettings).performClick();
        clickYes();

        // The second region is sent as "EU", and the cleared checkbox is sent as "N".
        assertEquals("EU", portalValue("region"));
        assertEquals("CET", portalValue("timezone"));
        assertEquals("N", portalValue("night_mode"));
        assertEquals("Back \"forty\"", portalValue("camera_name"));
        Button cancel = (Button) activity.findViewById(R.id.btnCancelSettings);
        // While an update is pending, Update is hidden and the shared cancel button shows "Cancel
        // Update".
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("Cancel Update", cancel.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.btnUpdateSettings).getVisibility());

        cancel.performClick();
        clickYes();
        // After cancelling, the cancel button hides and Retrieve shows in its place.
        assertEquals(View.GONE, cancel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRetrieveSettings).getVisibility());

        activity.findViewById(R.id.btnRetrieveSettings).performClick();
        clickYes();
        // The same cancel button serves a pending retrieve, now labelled "Cancel Retrieve".
        assertEquals("Cancel Retrieve", cancel.getText().toString());

        // Opened again, the saved zone is shown, not the first of its region
        show(NavigationDrawerData.idHome);
        show(NavigationDrawerData.idCameraSettings);
        layout();
        AppHost.settle();
        spinners = find(Spinner.class, activity.findViewById(R.id.settingsTable), new ArrayList<Spinner>());
        assertEquals("Europe", spinners.get(0).getSelectedItem());
        assertEquals("Central European", spinners.get(1).getSelectedItem());

        // Stopped and started again, a refresh still builds the form
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.settle();
        assertEquals(3, find(Spinner.class, activity.findViewById(R.id.settingsTable), new ArrayList<Spinner>()).size());
    }
}
