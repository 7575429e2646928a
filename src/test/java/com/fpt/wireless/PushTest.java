/*
 * Sends the push broadcasts the app receives and checks what it downloads and which notification
 * it posts. push() broadcasts a RECEIVE intent carrying a message type and a camera id, then
 * settles. notification() reads the title and text of a posted notification by id from the
 * notification manager's shadow. In these tests id 100 carries new photo notices and id 200 status
 * reports.
 */
package com.fpt.wireless;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Photos;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends WithPortal {

    private void push(String message, String cameraID) {
        // Action and category are those the app's receiver is expected to listen for; without a
        // match the broadcast reaches no receiver.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.hco.gowireless");
        activity.sendBroadcast(intent.putExtra("message", message).putExtra("CameraID", cameraID));
        AppHost.settle();
    }

    private String notification(int id) {
        Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Title and text are joined as "title: text", so tests can compare the whole notice or its
        // start.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void newPhotoDownloadsTheCamerasPhotosOrWaitsForWiFi() {
        // WiFi is off before the start, so neither the start-up nor the first push downloads
        // camera 12's photo, and the notice says it waits for WiFi.
        AppHost.setWiFi(false);
        startApp("1001", "hunt2026");

        push("New Photo", "12");
        assertEquals(0, Photos.getCount(12));
        assertEquals("New GoWireless Photo Available: Waiting for a WiFi connection...", notification(100));

        AppHost.setWiFi(true);
        // Once WiFi is on, the same push downloads camera 12's photo only; camera 11 keeps none.
        push("New Photo", "12");
        assertEquals(1, Photos.getCount(12));
        assertEquals(0, Photos.getCount(11));
    }

    @Test
    public void statusReportDownloadsTheReportAndNotifies() {
        startApp("1001", "hunt2026");
        show(NavigationDrawerData.idHome);

        // A report for a camera this phone does not have is no error
        int logged = FPTLog.getAll().getCount();
        // Camera 21 does not belong to account 1001, so this push must leave the log's entry count
        // unchanged.
        push("Status Report", "21");
        assertEquals(logged, FPTLog.getAll().getCount());
        push("Status Report", "12");

        // Creek Crossing is camera 12, named in the report notice.
        assertTrue(notification(200).startsWith("New Camera Status Report Received: Creek Crossing"));
        android.widget.ListView cameras = (android.widget.ListView) activity.findViewById(R.id.lvCameras);
        // The Home list, shown before the push, is expected to show 6.1v from the new report in
        // its first row.
        assertEquals("6.1v", ((android.widget.TextView) row(cameras, 0).findViewById(R.id.tvVolts)).getText().toString());
    }
}
