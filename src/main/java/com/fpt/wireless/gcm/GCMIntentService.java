/*
 * Handles incoming Google Cloud Messaging intents on IntentService's worker thread. A data message
 * carries "message" and "CameraID" extras, and the message text selects either a photo download or
 * a status-report download for that camera. Any exception is logged instead of rethrown.
 * completeWakefulIntent runs after the try/catch, so the wake lock held by GCMBroadcastReceiver is
 * released even on failure.
 */
package com.fpt.wireless.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.FPTApplication;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {

	public static final String NEW_PHOTO = "New Photo";
	public static final String STATUS_REPORT = "Status Report";
	
	public GCMIntentService() {
	    super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		try {

			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);
			
    		// Non-data message types and intents without extras are ignored.
    		if ((messageType != null) && (!extras.isEmpty())) {
    			
    			if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {
  	                String msg = extras.getString("message");
  	                // A CameraID that does not parse leaves the ID at 0.
  	                int cameraID = 0;
  	                
  	                String sCameraID = extras.getString("CameraID");
  	                if (!sCameraID.isEmpty()) {
  	                	try {
  	                		cameraID = Integer.parseInt(sCameraID);
  	                	} catch (NumberFormatException e) {}
  	                }
  	                
  	                // Message text other than the two constants is ignored.
  	                if (msg.equals(NEW_PHOTO)) {
  	                	downloadPhotos(cameraID, false);
  	                } else if (msg.equals(STATUS_REPORT)) {
  	                	downloadStatusReport(cameraID);
  	                }
    			}
    		}
			
		} catch (Exception ex) {
			FPTLog.error("GCMIntentService.onHandleIntent Exception: " + ex.getMessage());
		}
		
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	// Private Methods
	
	private void downloadPhotos(int cameraID, boolean manuallyStarted) {
		
		// With WiFi-only enabled and no WiFi, nothing is downloaded; at most a "waiting"
		// notification is posted.
		if (Settings.getNewPhotoWiFiOnly() && !Utilities.isConnectedToWiFi()) {
			if (Settings.getNewPhotoShowNotification()) {
				Utilities.sendNewPhotoNotification("Waiting for a WiFi connection...");
			}
		} else {
			try {
				
				// Clears any earlier waiting notification before the download starts.
				Utilities.cancelNewPhotoNotification();
				
				// A mobileID of 0 is treated as the application not yet being initialized, so
				// initializeApplication is called with no activity before any API call.
				if (FPTApplication.mobileID == 0) {
					FPTApplication.initializeApplication(null);
				}
				
				WirelessAPI.DownloadPhotosForCameras(cameraID, manuallyStarted);
				
			} catch (Exception ex) {
				
				FPTLog.error("GCMIntentService.downloadPhotos: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Unlike photos, status reports are not held back by the WiFi-only setting. The notification
	 * is controlled by the new-photo notification preference.
	 */
	private void downloadStatusReport(int cameraID) {
		
		try {
			
			if (FPTApplication.mobileID == 0) {
				FPTApplication.initializeApplication(null);
			}
			
			WirelessAPI.DownloadStatusReportForCameras(cameraID);

		} catch (Exception ex) {
			
			FPTLog.error("GCMIntentService.downloadStatusReport: " + ex.getMessage());
		}
		
		// This happens even if the exception occurs
		
		if (Settings.getNewPhotoShowNotification()) {
			Utilities.sendNewStatusReportNotification(cameraID);
		}
		
		// The in-app broadcast is sent whether or not the notification setting is on.
		Utilities.broadcastNewStatusRptMessage(FPTApplication.getAppContext(), cameraID);
	}
	
}
