/*
 * Base class of the screen tests. Before each test it starts a CameraPortal on port 0, a free port
 * the system picks, points the app's API and web URLs at it, resets two FPTApplication flags and
 * mounts an SD card with WiFi on; after each test it settles, stops the portal and drops the
 * database helper singleton. Tests call startApp, with or without credentials, move between
 * screens with show, answer dialogs with clickYes or clickDialog, and call AppHost.settle after
 * each step before asserting.
 */
package com.fpt.wireless;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fpt.wireless.DBModels.AccessCodes;
import com.fpt.wireless.DBModels.FPTDBHelper;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import portal.CameraPortal;

// Each test gets its own portal stand-in on a free port, an SD card, WiFi and a fresh database
@RunWith(RobolectricTestRunner.class)
public abstract class WithPortal {
    protected CameraPortal portal;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startPortal() throws Exception {
        portal = new CameraPortal(0, CameraPortal.DEFAULT_DATA);
        // The API URL carries the http scheme; the web URL is host and port only.
        FPTApplication.API_URL = "http://localhost:" + portal.getPort();
        FPTApplication.WEB_URL = "localhost:" + portal.getPort();
        // Static flags are reset so a value left by an earlier test does not carry into this one.
        FPTApplication.mainActivityStarted = false;
        FPTApplication.fatalException = false;
        AppHost.mountSDCard();
        AppHost.setWiFi(true);
    }

    @After
    public void stopPortal() throws Exception {
        // Settling first lets pending work finish while the portal still answers.
        AppHost.settle();
        portal.stop();
        Field helper = FPTDBHelper.class.getDeclaredField("helperInstance");
        helper.setAccessible(true);
        // With the singleton cleared, the next test's getInstance builds a new helper for its
        // fresh database instead of reusing this test's one.
        helper.set(null, null);
    }

    // The start-up's background work waits until the activity has started, as it would on a
    // phone, where the portal is never answering before the main thread registers its receivers
    protected MainActivity startApp() {
        // The latch task is queued before the activity is built, so it runs ahead of every task
        // the start-up queues.
        CountDownLatch started = holdBackgroundTasks();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Released only after setup, when the activity has registered its receivers.
        started.countDown();
        AppHost.settle();
        return activity;
    }

    // The app's AsyncTasks wait until the latch is counted down
    protected static CountDownLatch holdBackgroundTasks() {
        final CountDownLatch latch = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this blocking task holds every
        // later AsyncTask started with execute(); tasks sent to another executor are not held.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so the executor's thread still sees it.
                    Thread.currentThread().interrupt();
                }
            }
        });
        return latch;
    }

    // Credentials entered before the start are authenticated by the start-up
    protected MainActivity startApp(String acctID, String accessCode) {
        // A pending row together with NeedToAuthenticate makes the start-up authenticate these
        // credentials.
        new AccessCodes(RuntimeEnvironment.getApplication()).insert(acctID, accessCode, AccessCodes.STATUS_PENDING);
        Settings.setNeedToAuthenticate(true);
        return startApp();
    }

    protected void show(int navigationID) {
        activity.mNavigationDrawerFragment.selectItemByID(navigationID);
        AppHost.settle();
    }

    // Lays the screen out as a frame would, so that lists and spinners have their item views
    protected void layout() {
        View screen = activity.getWindow().getDecorView();
        // Exact specs force a 480 x 800 screen, whatever size the views ask for.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
    }

    protected boolean visible(int menuItem) {
        // Reads visibility from the options menu the activity's shadow holds, so the menu must
        // have been built.
        return org.robolectric.Shadows.shadowOf(activity).getOptionsMenu().findItem(menuItem).isVisible();
    }

    protected ListView drawerList() {
        // The drawer fragment's first child view is taken to be its list.
        return (ListView) ((ViewGroup) activity.mNavigationDrawerFragment.getView()).getChildAt(0);
    }

    protected static void clickDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppHost.settle();
    }

    protected static void clickYes() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert dialog has been shown; otherwise the message as text.
        return dialog == null ? null : String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    protected int photoColumn(int photoID, String column) {
        // Finds the photo's camera, steps through that camera's photos until column 0 holds
        // photoID, then reads the named column as an int, such as new or archive.
        Cursor photos = new Photos(activity).getCameraPhotos(Photos.getCameraID(photoID));
        while (photos.getInt(0) != photoID) {
            photos.moveToNext();
        }
        return photos.getInt(photos.getColumnIndex(column));
    }

    protected static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, so it does not depend on the list having been
        // laid out.
        return list.getAdapter().getView(position, null, list);
    }
}
