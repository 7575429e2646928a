/*
 * Runs one server or camera request off the main thread. The caller builds it with the constructor
 * that fills the fields that request needs, sets callback, and executes it with one of the request
 * codes below as the first parameter. Unless disabled, a progress dialog shows each stage text
 * passed through publishProgress while the task runs. Several requests first try an SMS to the
 * camera, then pass whether it was sent on to the server call. On completion the dialog closes and
 * the callback receives the request code, an integer result and any text data.
 */
package com.fpt.wireless.CommonCode;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fpt.wireless.DBModels.AccessCodes;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.FPTApplication;

import java.util.ArrayList;

public class WirelessAPI_Task extends AsyncTask<Integer, String, Integer> {

    /**
     * Request codes passed as the first execute parameter; each one selects a branch of
     * doInBackground and is echoed back to the callback.
     */
    public static final int Authenticate = 1;
	public static final int ObtainToken = 2;
    public static final int GetStatusReport = 3;
	public static final int RequestStatusReport = 4;
	public static final int CancelStatusReport = 5;
	public static final int InquireStatusReport = 6;
    public static final int GetCameraSettings = 7;
    public static final int GetTimeZones = 8;
    public static final int SaveCameraSettings = 9;
    public static final int InquireSettings = 10;
	public static final int RequestRetrieveSettings = 11;
	public static final int CancelRetrieveSettings = 12;
	public static final int RequestUpdateSettings = 13;
	public static final int CancelUpdateSettings = 14;
	public static final int RequestHiResPhoto = 15;
	public static final int TakePhotoNow = 16;
	public static final int CameraFeatureAction = 17;
	public static final int ValidateVCCamera = 18;

    /**
     * Receives the outcome in onPostExecute; if it is left null, the result is dropped.
     */
    public IAsyncResponse callback = null;
	/**
	 * No constructor fills this, so the caller must set it before executing ValidateVCCamera.
	 */
	public String meid;

    /**
     * Text handed to the callback: the time zone data, or the response from SaveCameraSettings.
     */
    private String data;
	private Context context;
	private ProgressDialog dialog;
	/**
	 * Only the photo-list constructor turns this off, so hi-res photo requests run without a
	 * dialog.
	 */
	private boolean showDialog = true;
    private int request;
	private int cameraID;
	private String moduleID;
	private String smsValue;
	private int apiAction;
	private String actionDesc;
	private String region;
    private String model;
	private String cameraSettings;
	private ArrayList<Integer> aPhotoIDs;

	public WirelessAPI_Task(Context context) {
		this.context = context;
	}
	
	public WirelessAPI_Task(Context context, int cameraID, String moduleID) {
		this.context = context;
		this.cameraID = cameraID;
		this.moduleID = moduleID;
	}

	public WirelessAPI_Task(Context context, int cameraID, String moduleID,
			String smsValue, int apiAction, String actionDesc) {
		this.context = context;
		this.cameraID = cameraID;
		this.moduleID = moduleID;
		this.smsValue = smsValue;
		this.apiAction = apiAction;
		this.actionDesc = actionDesc;
	}

	public WirelessAPI_Task(Context context, int cameraID, String moduleID, ArrayList<Integer> aPhotoIDs) {
		this.context = context;
		this.cameraID = cameraID;
		this.moduleID = moduleID;
		// The list is copied, so later changes by the caller don't affect which photos are
		// requested.
		this.aPhotoIDs = new ArrayList<Integer>(aPhotoIDs);
		showDialog = false;
	}

	public WirelessAPI_Task(Context context, String region) {
		this.context = context;
		this.region = region;
	}

    public WirelessAPI_Task(Context context, String moduleID, String model, String cameraSettings) {
        this.context = context;
        this.moduleID = moduleID;
        this.model = model;
        this.cameraSettings = cameraSettings;
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Runs on the UI thread before doInBackground, so the dialog is already up when the first
		// progress message arrives.
		if (showDialog) {
			dialog = new ProgressDialog(context);
			dialog.setMessage("");
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
	}
	
	@Override
	protected Integer doInBackground(Integer... param) {
		
		int result = 0;
		boolean smsSent = false;
		
		// Kept in a field so onPostExecute can pass the request code to the callback.
		request = param[0];
		try {
			switch (request) {
            case Authenticate:

				publishProgress("Authenticating...");
				WirelessAPI.Authenticate(new AccessCodes(context).getAllAsJsonArray(), true);

				break;
			case ObtainToken:

				publishProgress("Obtaining Security Token...");
				WirelessAPI.ObtainSecurityToken();

				break;
			case GetStatusReport:

				publishProgress("Downloading latest Status Report...");
				WirelessAPI.DownloadStatusReportForCameras(0);
				
				break;
			case RequestStatusReport:
				
				smsSent = sendSMS("*501#", "send status report", cameraID);

				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_STATUS, "add", 0, true, smsSent);
				
				break;
			case CancelStatusReport:
				
				publishProgress("Canceling Status Report Request from Camera...");
				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_STATUS, "del", 0, true, false);
				
				break;
			case InquireStatusReport:
				
				publishProgress("Inquiring on Status Report Request...");
				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_STATUS, "inq", 0, true, false);

				break;
			case GetCameraSettings:
				
				publishProgress("Retrieving Settings from Server...");
				result = WirelessAPI.GetCameraSettings(cameraID, moduleID, true);
				
				break;
			case GetTimeZones:
				
				publishProgress("Retrieving Time Zones from Server...");
				WirelessAPI wapi = new WirelessAPI();
				result = wapi.GetTimeZones(region, true);
				// Data is copied only on success (result 1); otherwise it stays null.
				if (result == 1) {
					data = wapi.data;
				}
				break;
            case SaveCameraSettings:

                publishProgress("Saving Settings to Server...");
                data = WirelessAPI.SaveCameraSettings(moduleID, model, cameraSettings, true);
                // An empty response counts as success (result 1); any returned text stays in data
                // and the result becomes -1.
                if (data.isEmpty()) {
                    result = 1;
                } else {
                    result = -1;
                }

				break;
			case InquireSettings:
				
				publishProgress("Inquiring on Settings Request...");

				// Inquire Camera Settings
				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_RETRIEVE_SETTINGS, "inq", 0, true, false);
				// A retrieve inquiry returning 0 falls through to the update inquiry, and an
				// update result of 1 is reported as 2, so the caller can tell which kind of
				// pending request was found. Any other retrieve result is returned unchanged.
				if (result == 0) {
					// Inquire Camera Update Settings
					result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_UPDATE_SETTINGS, "inq", 0, true, false);
					if (result == 1) {
						result = 2;
					}
				}

				break;
			case RequestRetrieveSettings:
				
				smsSent = sendSMS("*501#", "send its settings", cameraID);
				
				// Request Camera to send Camera Settings
				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_RETRIEVE_SETTINGS, "add", 0, true, smsSent);

				break;
			case CancelRetrieveSettings:
				
				publishProgress("Canceling Settings Request from Camera...");

				// Cancel Request Camera to send Camera Settings
				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_RETRIEVE_SETTINGS, "del", 0, true, false);

				break;
			case RequestUpdateSettings:

				smsSent = sendSMS("*501#", "update its settings", cameraID);
				
				// Request Camera to receive Camera Update Settings
				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_UPDATE_SETTINGS, "add", 0, true, smsSent);

				break;
			case CancelUpdateSettings:

				publishProgress("Canceling Camera Update Settings Request...");
				
				// Cancel Request Camera to receive Camera Update Settings
				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_UPDATE_SETTINGS, "del", 0, true, false);

				break;
			case RequestHiResPhoto:

				// One SMS covers all the photos; each photo ID then gets its own server request.
				smsSent = sendSMS("*501#", "request HD photo(s)", cameraID);
				
				// Request Camera to take high resolution photo(s)
				for (int i = 0; i < aPhotoIDs.size(); i++) {
					// only the result of the last call is kept
					int photoID = aPhotoIDs.get(i);
					result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_REQUEST_HIRES_PHOTO, "add", photoID, true, smsSent);
				}

				break;
			case TakePhotoNow:
				
				// Uses a different SMS code from the other camera requests.
				smsSent = sendSMS("*500#", "take photo now", cameraID);
				
				// Request Camera to take a photo immediately
				result = WirelessAPI.CameraAction(cameraID, moduleID, WirelessAPI.CAMERA_ACTION_TAKE_PHOTO, "add", 0, true, smsSent);

				break;
			case CameraFeatureAction:
				
				// Don't send SMS if smsValue is empty
				if (!smsValue.isEmpty()) {
					smsSent = sendSMS(smsValue, actionDesc, cameraID);
				}
				
				// Don't call API if apiAction is not set
				if (apiAction > 0) {
					// Perform API Action
					result = WirelessAPI.CameraAction(cameraID, moduleID, apiAction, "add", 0, true, smsSent);
				}
				
				break;
			case ValidateVCCamera:
				
				// Relies on the meid field having been set before execute.
				result = WirelessAPI.ValidateVCCamera(meid, true);

				break;
			}
		} catch (Exception e) {
			// A failure is only logged, and the result keeps its last assigned value, which is 0
			// if nothing was assigned yet.
			Log.e(FPTApplication.applicationID, "WirelessAPI_Task.doInBackground: "+e.getMessage());
		}

		// When the task has been cancelled, the returned value is replaced by -999.
		if (this.isCancelled()) {
			result = -999;
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);

		// The dialog is null when showDialog was false.
		if (dialog != null) {
			dialog.dismiss();
		}
		
		if (callback != null) {
			callback.processFinish(request, result, data);
		} 

	}

	@Override
	protected void onProgressUpdate(String... value) {
		super.onProgressUpdate(value);
		
		if (dialog != null) {
			// Shows the stage text sent from doInBackground; this runs on the UI thread.
			dialog.setMessage(value[0]);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	/**
	 * Sends the SMS code only when the device has a phone radio, the camera is set to receive SMS,
	 * and a phone number is stored for it. Otherwise it just shows the server-request stage text.
	 * The returned flag is passed on as the last CameraAction argument.
	 */
	private boolean sendSMS(String smsCode, String displayAction, int cameraID) {

		boolean doSendSMS = false;
		String phoneNbr = "";
		if (Utilities.CanSendSMS() && Cameras.getSendSMS(cameraID)) {
			phoneNbr = Cameras.getPhone(cameraID);
			if (phoneNbr.isEmpty()) {
				Utilities.showDialog(context, "No Phone Number", "No phone number assigned to this camera.");
			} else {
				doSendSMS = true;
			}
		} 
		if (doSendSMS) {
			publishProgress("Sending SMS to camera to "+displayAction+"...");
			Utilities.SendSMS(phoneNbr, smsCode);		
		} else {
			publishProgress("Requesting camera to "+displayAction+"...");
		}
		
		return doSendSMS;
	}
	
}
