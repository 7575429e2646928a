package com.fpt.wireless;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.CameraPortal;

// Starts the app against the camera portal stand-in, the way Robolectric hosts it, prints what the
// screen shows and saves a screenshot to target/start.png. With -Daccount=ID -Daccess_code=CODE it
// then enters those credentials in Camera Management, authenticates and goes back Home.
// Run: mvn -B test -Dtest=StartApp [-Dportal.port=8089] [-Daccount=1001 -Daccess_code=hunt2026]
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        int port = Integer.getInteger("portal.port", CameraPortal.DEFAULT_PORT);
        CameraPortal portal = new CameraPortal(port, CameraPortal.DEFAULT_DATA);
        // The URLs are set before the activity is built, so the start-up talks to the local
        // portal.
        FPTApplication.API_URL = "http://localhost:" + port;
        FPTApplication.WEB_URL = "localhost:" + port;
        // WiFi is on before the start because the start-up downloads photos only over WiFi.
        AppHost.mountSDCard();
        AppHost.setWiFi(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle();
        System.out.println(AppHost.describe(activity));

        if (System.getProperty("account") != null) {
            activity.mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idCameraMgt);
            AppHost.settle();
            // Camera Management opens the credentials entry as an alert dialog, which is the
            // latest one shown.
            AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) entry.findViewById(R.id.edtAcctID)).setText(System.getProperty("account"));
            ((EditText) entry.findViewById(R.id.edtAccessCode)).setText(System.getProperty("access_code"));
            entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.settle();
            System.out.println(AppHost.describe(activity));
            // Back leaves Camera Management and returns Home.
            activity.onBackPressed();
            AppHost.settle();
            System.out.println(AppHost.describe(activity));
        }
        AppHost.screenshot(activity, "target/start.png");
        portal.stop();
    }
}
