/*
 * Checks a camera's status report screen: the figures it shows, the request and cancel button, the
 * history page in its web view, and that a user without rights gets no button. text() reads a
 * TextView on the current screen by id.
 */
package com.fpt.wireless;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.Settings;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusReportTest extends WithPortal {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFiguresAndRequestsOrCancelsAReport() throws Exception {
        startApp("1001", "hunt2026");
        Settings.setSelectedCameraID(11);
        show(NavigationDrawerData.idStatusRpt);

        assertEquals("Feeder North", text(R.id.tvCameraDesc));
        assertEquals("12.4 volts", text(R.id.tvVolts));
        assertEquals("15.63GB", text(R.id.tvCardSize));
        assertEquals("4.1.7", text(R.id.tvFirmware));
        assertEquals("5120", text(R.id.tvPhotosLifetime));
        assertEquals("2026-12-09 06:00", text(R.id.tvStatusDate));

        Button request = (Button) activity.findViewById(R.id.btnRequest);
        assertEquals(View.VISIBLE, request.getVisibility());
        assertEquals("Request Status Report", request.getText().toString());
        // Each tap switches the request: Request becomes Cancel, a refresh keeps Cancel while the
        // request is pending, and a second tap cancels it.
        request.performClick();
        AppHost.settle();
        assertEquals("Cancel Status Report Request", request.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.settle();
        assertEquals("Cancel Status Report Request", request.getText().toString());
        request.performClick();
        AppHost.settle();
        assertEquals("Request Status Report", request.getText().toString());

        // The history page the web view shows is the portal's page for this camera
        String url = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        InputStream page = new URL(url).openStream();
        assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("Status history of Feeder North"));
        page.close();

        // Tapped before the portal has told the request's state, the button requests a report
        show(NavigationDrawerData.idHome);
        // With background tasks held the screen is built but the portal's reply about the
        // request's state has not come; idling the main looper runs only main-thread work.
        CountDownLatch portalBusy = holdBackgroundTasks();
        activity.mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idStatusRpt);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            activity.findViewById(R.id.btnRequest).performClick();
        } finally {
            // Released in finally, so the held executor task ends even if the click throws.
            portalBusy.countDown();
        }
        AppHost.settle();
        // The early tap is expected to have queued action 1 for camera 11, which the portal
        // reports with 1.
        assertEquals(1, WirelessAPI.CameraAction(11, "MOD0011", 1, "inq", 0, true, false));
    }

    @Test
    public void otherUsersCannotRequestAReport() {
        startApp("2002", "view2026");
        Settings.setSelectedCameraID(21);
        show(NavigationDrawerData.idStatusRpt);

        assertEquals("11.8 volts", text(R.id.tvVolts));
        // Account 2002 sees camera 21's figures, but the request button is hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnRequest).getVisibility());
    }
}
