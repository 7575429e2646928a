/*
 * Runs photo downloads off the main thread. The static helpers pack a camera id and a manual-start
 * flag into an Intent and start the service. The service then unpacks them and passes them to
 * WirelessAPI.DownloadPhotosForCameras.
 */
package com.fpt.wireless.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.fpt.wireless.CommonCode.WirelessAPI;

public class   DownloadPhotosIntentService extends IntentService{
    private static final String ACTION_DOWNLOAD_PHOTOS = "com.hco.wireless.Services.DownloadPhotos";
    private static final String CAMERA_ID = "com.hco.wireless.extra.CAMERA.ID";
    private static final String MANUALLY_STARTED = "com.hco.wireless.extra.MANUALLY.STARTED";


    public static void startDownload(Context c, boolean manuallyStarted){
        // Sends -1 as the camera id. This is the same value onHandleIntent falls back to when the
        // extra is missing.
        startDownload(c, -1, manuallyStarted);
    }

    public static void startDownload(Context c, int cameraId, boolean manuallyStarted){
        Intent intent = new Intent(c, DownloadPhotosIntentService.class);
        intent.setAction(ACTION_DOWNLOAD_PHOTOS);
        intent.putExtra(CAMERA_ID, cameraId);
        intent.putExtra(MANUALLY_STARTED, manuallyStarted);

        // IntentService queues each started intent and hands them to onHandleIntent one at a time
        // on its worker thread.
        c.startService(intent);
    }

    public DownloadPhotosIntentService() {
        super("DownloadPhotosIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null){
            final String action = intent.getAction();
            // A null intent or any other action is ignored without downloading.
            if(ACTION_DOWNLOAD_PHOTOS.equals(action)){
                final int cameraId = intent.getIntExtra(CAMERA_ID, -1);
                // These defaults are -1 and false, so an intent without extras still reaches the
                // API.
                final boolean manuallyStarted = intent.getBooleanExtra(MANUALLY_STARTED, false);
                downloadPhotos(cameraId, manuallyStarted);
            }
        }
    }

    private void downloadPhotos(int cameraId, boolean manuallyStarted) {
        WirelessAPI.DownloadPhotosForCameras(cameraId, manuallyStarted);
    }

}
