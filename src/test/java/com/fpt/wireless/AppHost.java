package com.fpt.wireless;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

// Plays the part of the phone for the app under Robolectric: the SD card, the background
// threads and the services that the app starts.
public class AppHost {

    public static void mountSDCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    // Runs the main looper, the AsyncTasks and the started IntentServices until all are done
    @SuppressWarnings("unchecked")
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 60000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                busy = true;
                try {
                    Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                    Robolectric.buildIntentService(service, intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (busy) {
                sleep(20);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
