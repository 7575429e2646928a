/*
 * Checks Google Play Services availability and registers the device with Google Cloud Messaging on
 * behalf of an optional Activity. checkGooglePlayServices shows a recovery dialog or broadcasts an
 * error message only when an activity was given. registerWithGCM blocks through up to three
 * registration attempts. If all fail, it sets FPTApplication's fatal-error fields and broadcasts a
 * dialog message. The GoogleCloudMessaging instance is created lazily and reused on later calls.
 */
package com.fpt.wireless.gcm;

import android.app.Activity;
import android.content.Context;

import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.FPTApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMHelper {

	/**
	 * Request code given to the Play Services error dialog and returned to the activity's
	 * onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private Context context;
	private Activity activity;
	private GoogleCloudMessaging gcm;
	
	public GCMHelper(Activity activity) {
		this.activity = activity;
		// Play Services calls always use the application context; the activity is used only for UI
		// and may be null.
		context = FPTApplication.getAppContext();
	}
	
	public boolean checkGooglePlayServices() {
		
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	    
	    // With a null activity this branch is skipped, so the method returns true even when Play
	    // Services is unavailable.
	    if ((resultCode != ConnectionResult.SUCCESS) && (activity != null))  {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	        	FPTLog.info("GCMHelper.checkGooglePlayServices: This device is not supported.");
	        	Utilities.broadcastDialogMessage(activity, "Google Play Services", "Unrecoverable error occurred trying to load Google Play Services.");
	        }
	        
	        return false;
	    }
	    
	    return true;
	}
	
	public String registerWithGCM() {
		
		String regid = "";
		
        String lastMsg = "";
        // gcm.register does blocking network work, and each failed attempt sleeps 2 seconds,
        // including the last one. In the worst case the caller is held for about 6 seconds plus
        // network time, so this must not run on the main thread.
        int retryCount = 3;
		while (retryCount > 0) {

			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				
				regid = gcm.register(FPTApplication.GCM_ProjectNumber);
				// An empty ID with no exception counts as a failed attempt but leaves lastMsg
				// unchanged.
				if (!regid.isEmpty()) {
					// Setting the count to 0 and continuing ends the loop at once, without the
					// sleep.
					retryCount = 0;
					continue;
				}
			} catch (IOException ex) {
				FPTLog.error("GCMHelper.registerWithGCM: Exception [" + String.valueOf(retryCount) + "]: " + ex.getMessage());
				lastMsg = ex.getMessage();
			}
			
			retryCount--;
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				FPTLog.error("GCMHelper.registerWithGCM: Thread.sleep Exception: " + e.getMessage());
				lastMsg = e.getMessage();
			}
		}
        
        // An empty ID after the loop means every attempt failed. The fatal fields are filled so
        // other code can report the error, and the empty ID is still returned.
        if (regid.isEmpty()) {
        	FPTApplication.fatalException = true;
        	FPTApplication.fatalTitle = "Error with GCM";
        	FPTApplication.fatalLastError = "Error 503: Error registering with Google Cloud Messenger. \n\n" + lastMsg;
        	FPTLog.error("FATAL: GCMHelper.registerWithGCM: " + FPTApplication.fatalLastError);
        	Utilities.broadcastDialogMessage(FPTApplication.getAppContext(), "Error with GCM", FPTApplication.fatalLastError);
        }
        
        return regid;
	}
	
}
