/*
 * Checks that ActivateCameraActivity rejects a blank MEID, shows the portal's error for an unknown
 * MEID and confirms a known one. It also checks that the last MEID entered is stored in Settings
 * and filled into the field of a newly built screen.
 */
package com.fpt.wireless;

import android.widget.EditText;
import android.widget.TextView;

import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class ActivateCameraTest extends WithPortal {

    /**
     * Types the MEID, presses Validate, lets the background request finish through AppHost.settle
     * and returns the result text.
     */
    private String validate(ActivateCameraActivity activate, String meid) {
        ((EditText) activate.findViewById(R.id.edtMEID)).setText(meid);
        activate.findViewById(R.id.btnValidate).performClick();
        AppHost.settle();
        return ((TextView) activate.findViewById(R.id.tvResult)).getText().toString();
    }

    @Test
    public void validatesTheMEIDWithThePortal() {
        startApp();
        ActivateCameraActivity activate = Robolectric.buildActivity(ActivateCameraActivity.class).setup().get();

        // A single space trims to empty, so no request is made.
        assertEquals("Enter the MEID of the camera.", validate(activate, " "));
        assertEquals("ValidateVCCamera: 910 - MEID A100 is not a known camera", validate(activate, "A100"));
        assertEquals("The camera is valid and can be activated.", validate(activate, "A1000049B2C3D4"));

        // The stored MEID is the last one typed, and a freshly built activity shows it in the
        // field.
        assertEquals("A1000049B2C3D4", Settings.getMEID());
        ActivateCameraActivity again = Robolectric.buildActivity(ActivateCameraActivity.class).setup().get();
        assertEquals("A1000049B2C3D4", ((EditText) again.findViewById(R.id.edtMEID)).getText().toString());
    }
}
