/*
 * Offers static helpers for Robolectric tests. mountSDCard and setWiFi set the shadowed storage
 * state and Wi-Fi connection. settle drives the main looper, the AsyncTask thread pool and any
 * started IntentServices until all stay idle. describe lists the visible texts of an activity and
 * its open dialogs, and screenshot saves the window as a PNG. Tests call settle after an action
 * that starts background work and before reading the result off the screen.
 */
package com.fpt.wireless;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

// Plays the part of the phone for the app under Robolectric: the SD card, the background
// threads and the services that the app starts.
public class AppHost {

    public static void mountSDCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static void setWiFi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network info is replaced; both the detailed and the simple state follow
        // the flag.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    // Runs the main looper, the AsyncTasks and the started IntentServices until all have been
    // quiet for a while (a task handed to a new pool thread shows as active only once it runs)
    @SuppressWarnings("unchecked")
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Tasks from AsyncTask.execute also end up on this pool, handed over one at a time by the
        // serial executor.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // After 60 seconds the loop gives up even if work is still running, and the caller gets no
        // sign of the timeout.
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        // Five idle passes in a row are required, at least about 50 ms, so a task that has just
        // been handed to a thread is not missed.
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            // Runs every main-thread message that is due, including the onPostExecute calls posted
            // by finished tasks.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // Robolectric records started services instead of running them, and one is taken on
            // each pass.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                busy = true;
                try {
                    Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                    // Runs the service's intent handling synchronously on this thread; any
                    // services it starts are picked up on later passes.
                    Robolectric.buildIntentService(service, intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    // A started service whose class cannot be loaded fails the test.
                    throw new IllegalStateException(e);
                }
            }
            // Any work seen resets the count of quiet passes.
            quiet = busy ? 0 : quiet + 1;
            sleep(10);
        }
        // This last idle runs any messages posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The texts on the screen, in order, and those of any dialog shown over it
    public static String describe(Activity activity) {
        // When the action bar hides its title, "(logo)" is written instead.
        boolean showTitle = (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
        StringBuilder screen = new StringBuilder("Title: " + (showTitle ? activity.getActionBar().getTitle() : "(logo)") + "\n");
        describe(activity.getWindow().getDecorView(), screen);
        // ShadowDialog keeps every dialog that was shown, so isShowing filters out the closed
        // ones.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                screen.append("Dialog:\n");
                describe(dialog.getWindow().getDecorView(), screen);
            }
        }
        return screen.toString();
    }

    private static void describe(View view, StringBuilder screen) {
        // A view that is not visible is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; buttons and edit fields are TextViews too, so their labels and
        // input appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first, so the texts come out in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }

    public static void screenshot(Activity activity, String fileName) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap throws for a width or height
        // of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(fileName);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the interrupt is not lost, while settle keeps
            // looping.
            Thread.currentThread().interrupt();
        }
    }
}
