/*
 * Wraps the app's calls to a remote JSON-over-HTTP API. Each public method builds a form-encoded
 * POST, with most identifying values passed through Encryption.EncryptString, sends it through
 * CallAPI (or through DownloadAPI for photo bytes), reads the reply's ResultCode, and updates
 * local database models or returns a status. Twelve of the seventeen public methods refuse to call
 * the server unless FPTApplication.mobileID is positive, and most server-calling methods, on
 * ResultCode 901, refresh the AES key and call themselves once more with retry false. Photo
 * retrieval runs DownloadPhotosForCameras to DownloadPhotoList to DownloadPhotos to DownloadPhoto
 * and DownloadAPI, then NotifyServerPhotoDownloaded, sharing a download counter in Settings that
 * drives the progress notification and badge. Failures are logged through FPTLog, and user dialogs
 * are gated by flags on FPTApplication so that only the first storage or HTTP error is shown while
 * its flag stays set.
 */
package com.fpt.wireless.CommonCode;

import android.database.Cursor;
import android.os.Build;

import com.fpt.wireless.DBModels.AccessCodes;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.FPTApplication;
import com.fpt.wireless.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WirelessAPI {
    /**
     * Numeric action codes sent as the Action field by CameraAction. Only
     * CAMERA_ACTION_REQUEST_HIRES_PHOTO changes the request itself, by adding a PhotoID field.
     */
    public static final int CAMERA_ACTION_REQUEST_STATUS = 1;
    public static final int CAMERA_ACTION_UPDATE_SETTINGS = 2;
    public static final int CAMERA_ACTION_RETRIEVE_SETTINGS = 3;
    public static final int CAMERA_ACTION_FIRMWARE_UPDATE = 4;
    public static final int CAMERA_ACTION_TAKE_PHOTO = 5;
    public static final int CAMERA_ACTION_REQUEST_HIRES_PHOTO = 6;
    public static final int CAMERA_ACTION_CLOSE_GATE = 7;
    /**
     * Task strings sent as the Task field by CameraAction. CAMERA_TASK_INQUIRY also changes how a
     * successful reply is read: the Pending flag decides between 1 and 0.
     */
    public static final String CAMERA_TASK_ADD = "add";
    public static final String CAMERA_TASK_DELETE = "del";
    public static final String CAMERA_TASK_INQUIRY = "inq";

    /**
     * DownloadPhotosForCameras compares each list's length to this value to decide whether to
     * request another page. Example: if the server pages at 10 and returns 10, another request
     * follows; if it returned fewer, paging stops after that list.
     */
    public static final int MAX_PHOTOS = 10;  // maximum number of photos to retrieve per server call

    /**
     * Requests /v1/token with no form body. Returns the SecurityToken on ResultCode 0, and an
     * empty string on a null reply, a non-zero code, a missing field or a JSON error, so callers
     * can only detect failure by testing for empty.
     */
    public static String ObtainSecurityToken() {
        String securityToken = "";
        JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/token", null);

        // CallAPI returns null for connection, HTTP status and parse failures, and has already
        // logged them, so nothing more is logged here.
        if (json == null) securityToken = "";
        else {
            try {
                // Unlike the other methods, a missing ResultCode is not mapped to -1 here: getInt
                // throws, the catch logs it, and the token stays empty.
                int rc = json.getInt("ResultCode");
                if (rc == 0)
                    securityToken = json.getString("SecurityToken");
                else {
                    // A null or absent ResultMsg is logged as an empty message rather than
                    // throwing; the same guard is repeated in every method below.
                    String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                    FPTLog.error("ObtainSecurityToken: " + String.valueOf(rc) + " - " + s);
                }
            } catch (JSONException e) {
                FPTLog.error("ObtainSecurityToken: " + e.getMessage());
            }
        }
        return securityToken;
    }

    /**
     * Registers the device's push registration ID and returns the MobileID assigned by the server,
     * or 0 when the ID is empty, encryption yields empty, the call fails, the server refuses, or
     * the reply has no MobileID. The mobileID argument only decides whether
     * FPTApplication.eMobileID is included; its numeric value is not sent.
     */
    public static int RegisterMobileDevice(int mobileID, String GCMRegistartionID, int appVersion, boolean retry) {
        int result = 0;
        // An empty registration ID skips the request entirely and returns 0. A null ID would throw
        // here, so callers must pass a non-null string.
        if (!GCMRegistartionID.isEmpty()) {
            String eDeviceToken = Encryption.EncryptString(GCMRegistartionID);

            // An empty result from EncryptString also returns 0 without contacting the server.
            if (!eDeviceToken.isEmpty()) {
                List<NameValuePair> params = new ArrayList<NameValuePair>(2);

                params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
                // With mobileID 0 or less the MobileID field is left out of the form altogether,
                // not sent as an empty value.
                if (mobileID > 0)
                    params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
                params.add(new BasicNameValuePair("AppVersion", String.valueOf(appVersion)));
                params.add(new BasicNameValuePair("DeviceType", "Android"));
                params.add(new BasicNameValuePair("DeviceToken", eDeviceToken));
                // These device details come straight from android.os.Build and are sent
                // unencrypted, unlike DeviceToken.
                params.add(new BasicNameValuePair("OSVersion", Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("Manufacturer", Build.MANUFACTURER));
                params.add(new BasicNameValuePair("Model", Build.MODEL));
                params.add(new BasicNameValuePair("Brand", Build.BRAND));
                params.add(new BasicNameValuePair("Serial", Build.SERIAL));

                JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/register", params);
                if (json != null) {
                    try {
                        // A null or missing ResultCode becomes -1, which falls through to the
                        // logging branch and leaves result at 0.
                        int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");
                        if (rc == 0) {
                            // A successful reply without a MobileID field leaves result at 0,
                            // which callers cannot tell apart from a failure.
                            if (!json.isNull("MobileID")) result = json.getInt("MobileID");
                        } else if (rc == 901 && retry) {
                            // invalid AES key - regenerate and try again
                            Encryption.ObtainAESKey();
                            // The nested call passes retry false, so a second 901 reply is logged
                            // instead of recursing again. At most two requests are made for one
                            // call.
                            result = RegisterMobileDevice(mobileID, GCMRegistartionID, appVersion, false);
                        } else {
                            String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                            FPTLog.error("RegisterMobileDevice: " + String.valueOf(rc) + " - " + s);
                        }
                    } catch (JSONException e) {
                        FPTLog.error("RegisterMobileDevice: " + e.getMessage());
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sends the whole credentials array as one encrypted string. On success it applies the
     * returned AccessStatus list to AccessCodes and the Cameras list to Cameras, then clears the
     * need-to-authenticate setting. Returns false without a request when mobileID is not positive.
     */
    public static boolean Authenticate(JSONArray accessCredentials, boolean retry) {

        boolean result = false;
        if (FPTApplication.mobileID > 0) {
            // A null accessCredentials would throw here, so callers must pass an array, even an
            // empty one.
            String encryptedCredentials = Encryption.EncryptString(accessCredentials.toString());

            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            params.add(new BasicNameValuePair("Credentials", encryptedCredentials));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/authenticate", params);

            if (json != null) {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");
                    if (rc == 0) {
                        // AccessStatus and Cameras arrive as JSON text inside string fields, so
                        // each is parsed again with new JSONArray. A malformed one throws, skips
                        // the remaining steps including setNeedToAuthenticate, and returns false.
                        String strStatus = json.isNull("AccessStatus") ? "" : json.getString("AccessStatus");
                        if (!strStatus.isEmpty()) {
                            JSONArray jsonStatus = new JSONArray(strStatus);
                            AccessCodes accessCodes = new AccessCodes(FPTApplication.getAppContext());
                            accessCodes.updateAccessStatus(jsonStatus);
                        }
                        // The camera import runs after the access-status update. If the Cameras
                        // text fails to parse, the access status has already been written.
                        String s = json.isNull("Cameras") ? "" : json.getString("Cameras");
                        if (!s.isEmpty()) {
                            JSONArray jsonCameras = new JSONArray(s);
                            Cameras cameras = new Cameras(FPTApplication.getAppContext());
                            cameras.importCameras(jsonCameras);
                        }
                        // Reached only after both optional imports succeed. Every failure path,
                        // including the 901 retry failing, leaves the need-to-authenticate flag
                        // unchanged.
                        Settings.setNeedToAuthenticate(false);
                        result = true;
                    } else if (rc == 901 && retry) {
                        // invalid AES key - regenerate and try again
                        Encryption.ObtainAESKey();
                        result = Authenticate(accessCredentials, false);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("Authenticate: " + String.valueOf(rc) + " - " + s);
                    }
                } catch (JSONException e) {
                    FPTLog.error("Authenticate: " + e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Requests a status report, with retry enabled, for each row returned by
     * Cameras.getCameras(cameraID). Returns false only when the device is unregistered; failures
     * of individual reports are not checked, so the result is true even if every report fails.
     */
    public static boolean DownloadStatusReportForCameras(int cameraID) {
        boolean result = true;
        if (FPTApplication.mobileID <= 0)
            result = false;
        else {
            Cameras cameras = new Cameras(FPTApplication.getAppContext());
            Cursor cursor = cameras.getCameras(cameraID);
            // On an empty cursor, moveToFirst leaves it after the last position, so isAfterLast is
            // true at once and the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                DownloadStatusReport(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("module_id")),
                        true);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Validates a camera by its MEID and returns the server's ResultCode: 0 on success, -1 when
     * unregistered, with no reply, with a missing code or after a JSON error, and any other code
     * unchanged. Example: a reply of ResultCode 5 is logged and 5 is returned.
     */
    public static int ValidateVCCamera(String meid, boolean retry) {
        int rc = -1;

        if (FPTApplication.mobileID > 0) {
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            // Only the MEID is encrypted per call; ApplicationID and MobileID use the values
            // already encrypted on FPTApplication.
            params.add(new BasicNameValuePair("MEID", Encryption.EncryptString(meid)));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/validatevccamera", params);

            if (json != null) {
                try {
                    rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");

                    if (rc == 0) {
                        rc = 0;
                    } else if (rc == 901 && retry) {
                        Encryption.ObtainAESKey();
                        // The retry's own return value replaces rc, so if the second reply is also
                        // 901 the caller receives 901.
                        rc = ValidateVCCamera(meid, false);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("ValidateVCCamera: " + String.valueOf(rc) + " - " + s);
                    }
                } catch (JSONException e) {
                    rc = -1;
                    FPTLog.error("ValidateVCCamera: " + e.getMessage());
                }
            }
        }
        return rc;
    }

    /**
     * Posts the encrypted camera and module IDs to camerastatus and, on ResultCode 0, hands the
     * whole reply to Cameras.updateStatus for that camera. Returns true only on success, possibly
     * after the single 901 retry. Code 906 broadcasts an access-denied message for the camera
     * instead of logging and returns false.
     */
    public static boolean DownloadStatusReport(int cameraID, String moduleID, boolean retry) {
        boolean result = false;

        if (FPTApplication.mobileID > 0) {
            String eCameraID = Encryption.EncryptString(String.valueOf(cameraID));
            String eModuleID = Encryption.EncryptString(moduleID);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            params.add(new BasicNameValuePair("CameraID", eCameraID));
            params.add(new BasicNameValuePair("ModuleID", eModuleID));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/camerastatus", params);

            if (json != null) {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");

                    if (rc == 0) {
                        // updateStatus receives the full reply object, so any status fields are
                        // read there rather than here.
                        Cameras.updateStatus(json, cameraID);
                        result = true;
                    } else if (rc == 901 && retry) {
                        Encryption.ObtainAESKey();
                        result = DownloadStatusReport(cameraID, moduleID, false);
                    } else if (rc == 906) {
                        //access denied error
                        Utilities.broadcastAccessDeniedMessage(cameraID);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("DownloadStatusReport: " + String.valueOf(rc) + " - " + s);
                    }
                } catch (JSONException e) {
                    FPTLog.error("DownloadStatusReport: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Downloads pending photos for one camera when cameraID is positive, or for every camera when
     * it is 0 or less. A camera is processed when manuallyStarted is true or its auto-download
     * setting is on. Returns true once the camera loop finishes, and false when unregistered or
     * when external storage is not writable.
     */
    public static boolean DownloadPhotosForCameras(int cameraID, boolean manuallyStarted) {
        boolean result = false;
        // Stays true until the first non-null photo list arrives, so in the finally block it shows
        // whether a progress notification was ever posted.
        boolean startNotification = true;

        if (FPTApplication.mobileID > 0) {
            if (!StorageAccess.isExternalStorageWritable()) {
                // The storage error is logged and shown only while hasShownAccessError is false.
                // After that, later calls return false silently.
                if (!FPTApplication.hasShownAccessError) {
                    FPTApplication.hasShownAccessError = true;
                    FPTLog.error("DownloadPhotosForCameras: Error 501: Unable to write photos to external storage.");
                    Utilities.broadcastDialogMessage(FPTApplication.getAppContext(), "SD Card Error", "Error 501: Unable to write photos to external storage.");
                }
            } else {
                Cursor cursor;
                if (cameraID <= 0) {
                    Cameras cameras = new Cameras(FPTApplication.getAppContext());
                    cursor = cameras.getCameras();
                } else {
                    cursor = new Cameras(FPTApplication.getAppContext()).getCameras(cameraID);
                }
                try {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        boolean photosDownloaded = false;
                        // The auto-download setting is looked up per row using the row's own _id,
                        // not the cameraID argument.
                        if (manuallyStarted || Settings.getAutoDownload(cursor.getInt(cursor.getColumnIndex("_id")))) {
                            boolean morePhotos = true;

                            // Paging loop. Example: lists of 10, 10 and 3 photos make three list
                            // requests and stop after the 3; lists of 10 followed by null (empty
                            // Photos, code 1 or any error) stop after the second request.
                            while (morePhotos) {
                                // download photo list returns Max MAX_PHOTOS (i.e. 10)
                                JSONArray jsonPhotos = DownloadPhotoList(cursor.getInt(cursor.getColumnIndex("_id")),
                                        cursor.getString(cursor.getColumnIndex("module_id")), true);
                                if (jsonPhotos != null) {
                                    // prepare download notification
                                    if (startNotification) {
                                        startNotification = false;

                                        Utilities.sendDownloadNotification("Photo Download",
                                                "Downloading photos from " + FPTApplication.applicationID + " portal...", false);
                                    }

                                    // if we got the max number of photos, then there are likely to be more photos
                                    morePhotos = jsonPhotos.length() == MAX_PHOTOS;

                                    // Each page is fully processed, including the per-photo server
                                    // notification, before the next list is requested.
                                    DownloadPhotos(cursor.getInt(cursor.getColumnIndex("_id")),
                                            cursor.getString(cursor.getColumnIndex("module_id")), jsonPhotos);
                                    photosDownloaded = true;
                                } else {
                                    morePhotos = false;
                                }
                            }
                        } else {
                            // notify user of new photos
                            if (cameraID > 0) {
                                // When auto-download is off and a specific camera was requested,
                                // only a new-photo notification is posted, and only if that
                                // setting is enabled. With cameraID 0 or less, such a camera is
                                // simply skipped.
                                if (Settings.getNewPhotoShowNotification())
                                    Utilities.sendNewPhotoNotification("New Photo available for " + cursor.getString(cursor.getColumnIndex("description")));
                            }
                        }
                        cursor.moveToNext();
                        // The broadcast carries the cameraID argument, not the row's id, so in the
                        // all-cameras case it sends the value that was passed in.
                        if (photosDownloaded)
                            Utilities.broadcastNewPhotoMessage(FPTApplication.getAppContext(), cameraID, 0);
                    }
                } finally {
                    // Runs even if a download throws, so the cursor is closed and the summary
                    // notification is still updated.
                    cursor.close();
                    // remove notification when download is complete
                    int count = Settings.getPhotoDownloadCount();
                    // The count comes from Settings and is raised by incPhotoDownloadCount in
                    // DownloadPhotos, so it reflects whatever total Settings holds, not only this
                    // call.
                    if (count > 0) {
                        Utilities.SetBadge(count);
                        // Pluralizing example: a count of 3 gives the title "Photos Downloaded"
                        // and the text "3 photos downloaded from ... portal."; a count of 1 gives
                        // "Photo Downloaded".
                        String s = (count > 1) ? "s" : "";
                        Utilities.sendDownloadNotification("Photo" + s + " Downloaded",
                                String.valueOf(count) + " photo" + s + " downloaded from " +
                                        FPTApplication.applicationID + " portal.", true);
                    } else if (!startNotification) {
                        // Lists were received but the counter is zero, so the progress
                        // notification is cancelled and the badge removed rather than left
                        // showing.
                        Utilities.cancelNotification(Utilities.DOWNLOADING_NOTIFICATION_ID);
                        Utilities.RemoveBadge();
                    }
                }

                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the Photos array from downloadphotolist, or null when the device is unregistered,
     * the call fails, Photos is empty or missing, the code is an error, or the JSON is bad. Code 1
     * returns null without logging, and 906 broadcasts access denied. A null result ends the
     * paging loop in DownloadPhotosForCameras.
     */
    public static JSONArray DownloadPhotoList(int cameraID, String moduleID, boolean retry) {
        JSONArray jsonPhotos = null;

        if (FPTApplication.mobileID > 0) {
            String eCameraID = Encryption.EncryptString(String.valueOf(cameraID));
            String eModuleID = Encryption.EncryptString(moduleID);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            params.add(new BasicNameValuePair("CameraID", eCameraID));
            params.add(new BasicNameValuePair("ModuleID", eModuleID));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/downloadphotolist", params);

            if (json != null) {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");

                    if (rc == 0) {
                        String s = json.isNull("Photos") ? "" : json.getString("Photos");
                        // Photos is a string containing JSON text, so it is parsed a second time
                        // here. Bad text throws, is logged below, and yields null.
                        if (!s.isEmpty()) jsonPhotos = new JSONArray(s);
                    } else if (rc == 901 && retry) {
                        Encryption.ObtainAESKey();
                        jsonPhotos = DownloadPhotoList(cameraID, moduleID, false);
                    } else if (rc == 906) {
                        //access denied error
                        Utilities.broadcastAccessDeniedMessage(cameraID);
                    } else if (rc == 1) {
                        // result code 1 is not logged as an error
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("DownloadPhotoList: " + String.valueOf(rc) + " - " + s);
                    }
                } catch (JSONException e) {
                    FPTLog.error("DownloadPhotoList: " + e.getMessage());
                }
            }
        }
        return jsonPhotos;
    }

    /**
     * Processes each entry of a photo list: downloads the file, checks its MD5 when a checksum is
     * given, decrypts encrypted photos, records the photo in the Photos table, makes a thumbnail,
     * notifies the server and raises the shared download counter. Each entry has its own try, so
     * one bad entry is logged and the loop moves on.
     */
    public static void DownloadPhotos(int cameraID, String moduleID, JSONArray jsonPhotos) {
        // download all photos from json
        if (!StorageAccess.isExternalStorageWritable()) {
            if (!FPTApplication.hasShownAccessError) {
                FPTApplication.hasShownAccessError = true;
                FPTLog.error("DownloadPhotos: Error 501: Unable to write photos to external storage.");
                Utilities.broadcastDialogMessage(FPTApplication.getAppContext(), "SD Card Error", "Error 501: Unable to write photos to external storage.");
            }
        } else {
            // jsonPhotos must be non-null. DownloadPhotosForCameras only passes lists that
            // DownloadPhotoList returned as non-null.
            for (int i = 0; i < jsonPhotos.length(); i++) {
                try {
                    JSONObject photo = jsonPhotos.getJSONObject(i);
                    if (photo == null) {
                        FPTLog.error("DownloadPhotos: null json photo entry in server response [" + String.valueOf(i) + "]");
                    } else {
                        // All four fields are required. A missing one throws JSONException and
                        // skips this photo before any download is attempted.
                        int photoID = photo.getInt("PhotoID");
                        boolean encrypted = photo.getBoolean("Encrypted");
                        String checksum = photo.getString("Checksum");
                        boolean hiRes = photo.getBoolean("HiRes");

                        // retry logic for photo download and checksum
                        int retryCount = 2;
                        boolean downloadSuccessful = false;
                        // retryCount 2 allows at most two downloads. Trace: first checksum
                        // mismatch sets it to 1, second mismatch to 0, and the loop exits with
                        // downloadSuccessful false. A failed DownloadPhoto ends the loop
                        // immediately with no second attempt.
                        while (retryCount > 0) {
                            // DownloadPhoto writes to the file path StorageAccess derives from
                            // camera, photo and the encrypted flag. The checksum below is computed
                            // on that same path, so for encrypted photos it covers the encrypted
                            // bytes.
                            if (DownloadPhoto(cameraID, moduleID, photoID, encrypted, hiRes, true)) {
                                if (!checksum.isEmpty()) {
                                    // checksum is not mandatory
                                    String downloadFileName = StorageAccess.getPhotoFileName(cameraID, photoID, encrypted);
                                    String localChecksum = Encryption.getFileMD5(downloadFileName);
                                    // The comparison ignores case, so hex digits in either case
                                    // match.
                                    if (checksum.equalsIgnoreCase(localChecksum)) {
                                        downloadSuccessful = true;
                                        retryCount = 0;
                                    } else {
                                        // downloaded photo is invalid (possibly corrupted) - try to download again
                                        retryCount--;
                                        FPTLog.error("DownloadPhotos: Checksum failed: " + checksum + " - " + localChecksum);
                                    }
                                } else {
                                    // With an empty checksum, any download that DownloadPhoto
                                    // reports as successful is accepted without verification.
                                    downloadSuccessful = true;
                                    retryCount = 0;
                                }
                            } else {
                                retryCount = 0;
                            }
                        }

                        // photo download was successful - add an entry into the database
                        if (downloadSuccessful) {
                            // Decryption reads the encrypted file and writes the plain-name file,
                            // passing moduleID and DateTaken as inputs. Its outcome is not checked
                            // before the database entry is added.
                            if (encrypted) {
                                // decrypt photo
                                String photoFileName = StorageAccess.getPhotoFileName(cameraID, photoID, false);
                                String encPhotoFileName = StorageAccess.getPhotoFileName(cameraID, photoID, true);
                                Encryption.DecryptPhoto(encPhotoFileName, photoFileName, moduleID, photo.getString("DateTaken"));
                            }

                            // insert photo entry into database
                            String dateTaken = photo.getString("DateTaken");
                            // reformat date
                            String datetime =
                                    dateTaken.substring(0, 4) + "-" +               // yyyy
                                            dateTaken.substring(4, 6) + "-" +               // MM
                                            dateTaken.substring(6, 8) + " " +               // dd
                                            dateTaken.substring(8, 10) + ":" +              // HH
                                            dateTaken.substring(10, 12) + ":" +             // mm
                                            dateTaken.substring(12);                        // ss
                            // DateTaken is cut into fixed positions to form yyyy-MM-dd HH:mm:ss,
                            // so it must be a compact digit string of at least 12 characters. A
                            // shorter value throws StringIndexOutOfBoundsException, which the
                            // generic catch logs, and the photo is then never added, although its
                            // file was already written.
                            int jDate = Utilities.stringToJDate("yyyy-MM-dd HH:mm:ss", datetime);

                            // add to the photos table
                            Photos.add(photoID, cameraID, datetime, jDate, hiRes);
                            // save a tiny photo for quick display
                            StorageAccess.createTinyPhoto(cameraID, photoID);

                            // tell server photo was downloaded so that it can flag the record as downloaded
                            NotifyServerPhotoDownloaded(cameraID, moduleID, photoID, hiRes, true);

                            // This counter is shared with the finally block of
                            // DownloadPhotosForCameras. The progress text shows the running total,
                            // for example "2 photos downloaded ..." after the second photo.
                            int count = Settings.incPhotoDownloadCount();
                            String s = (count > 1) ? "s" : "";
                            Utilities.sendDownloadNotification("Photo Download",
                                    String.valueOf(count) + " photo" + s + " downloaded from " +
                                            FPTApplication.applicationID + " portal...", false);
                        }
                    }
                } catch (JSONException e) {
                    // Covers missing or mistyped fields, including DateTaken read during
                    // decryption.
                    FPTLog.error("DownloadPhotos (e1): " + e.getMessage());
                } catch (Exception e) {
                    // Catches everything else, such as substring range errors or failures inside
                    // decryption, storage or database helpers, so the next photo is still
                    // attempted.
                    FPTLog.error("DownloadPhotos (e2):" + e.getMessage());
                }
            }
        }
    }

    /**
     * Requests one photo through DownloadAPI, which writes the image bytes to a file and reports
     * success as a ResultCode 0 object, or returns the server's own JSON error. Returns true only
     * for code 0, possibly after the single 901 retry. For error codes other than 901 and 906, the
     * error is also posted as a finished download notification.
     */
    public static boolean DownloadPhoto(int cameraID, String moduleID, int photoID, boolean encrypted, boolean hiRes, boolean retry) {
        boolean result = false;

        if (FPTApplication.mobileID > 0) {
            String eCameraID = Encryption.EncryptString(String.valueOf(cameraID));
            String eModuleID = Encryption.EncryptString(moduleID);
            String ePhotoID = Encryption.EncryptString(String.valueOf(photoID));
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            params.add(new BasicNameValuePair("CameraID", eCameraID));
            params.add(new BasicNameValuePair("ModuleID", eModuleID));
            params.add(new BasicNameValuePair("PhotoID", ePhotoID));
            // HiRes is sent as the literal text true or false, unencrypted.
            params.add(new BasicNameValuePair("HiRes", hiRes ? "true" : "false"));

            // A null from DownloadAPI (bad content type, HTTP error, IO error, or no file could be
            // created) leaves result false without further logging here.
            JSONObject json = DownloadAPI(FPTApplication.API_URL + "/v1/mobile/downloadphoto", params, cameraID, photoID, encrypted);

            if (json != null) {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");
                    if (rc == 0) {
                        result = true;
                    } else if (rc == 901 && retry) {
                        // invalid AES key - regenerate and try again
                        Encryption.ObtainAESKey();
                        result = DownloadPhoto(cameraID, moduleID, photoID, encrypted, hiRes, false);
                    } else if (rc == 906) {
                        //access denied error
                        Utilities.broadcastAccessDeniedMessage(cameraID);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("DownloadPhoto: " + String.valueOf(rc) + " - " + s +
                                "\n Camera ID: " + String.valueOf(cameraID) + " Photo ID: " + String.valueOf(photoID));
                        Utilities.sendDownloadNotification("Photo Download", "Error downloading photo: " + String.valueOf(rc) + " - " + s, true);
                    }
                } catch (JSONException e) {
                    FPTLog.error("DownloadPhoto (e): " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Tells the server a photo was stored locally. Returns true on code 0, and also when the reply
     * cannot be parsed as expected; other codes are logged and return false. DownloadPhotos
     * ignores the return value.
     */
    public static boolean NotifyServerPhotoDownloaded(int cameraID, String moduleID, int photoID, boolean hiRes, boolean retry) {
        boolean result = false;

        if (FPTApplication.mobileID > 0) {
            String eCameraID = Encryption.EncryptString(String.valueOf(cameraID));
            String eModuleID = Encryption.EncryptString(moduleID);
            String ePhotoID = Encryption.EncryptString(String.valueOf(photoID));
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            params.add(new BasicNameValuePair("CameraID", eCameraID));
            params.add(new BasicNameValuePair("ModuleID", eModuleID));
            params.add(new BasicNameValuePair("PhotoID", ePhotoID));
            params.add(new BasicNameValuePair("HiRes", hiRes ? "true" : "false"));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/photodownloaded", params);
            if (json != null) {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");
                    if (rc == 0) {
                        result = true;
                    } else if (rc == 901 && retry) {
                        // invalid AES key - regenerate and try again
                        Encryption.ObtainAESKey();
                        result = NotifyServerPhotoDownloaded(cameraID, moduleID, photoID, hiRes, false);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("NotifyServerPhotoDownloaded: " + String.valueOf(rc) + " - " + s);
                    }
                } catch (JSONException e) {
                    // dont bother retrying if this fails
                    result = true;
                    FPTLog.error("NotifyServerPhotoDownloaded: (e)" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * POSTs the form and branches on the exact Content-Type. application/json is parsed and
     * returned as the server's reply. application/octet-stream or image/jpeg is streamed into the
     * file from StorageAccess.createPhotoFile and answered with a built success object. Any other
     * type, a non-200 status or an exception returns null.
     */
    public static JSONObject DownloadAPI(String uri, List<NameValuePair> httpParams, int cameraID, int photoID, boolean encrypted) {
        HttpParams httpParameters = new BasicHttpParams();
        // A new client is built on every call, with 12-second connect and read timeouts matching
        // CallAPI.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 12000);
        HttpConnectionParams.setSoTimeout(httpParameters, 12000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        // The uri is expected to begin with FPTApplication.API_URL, as every caller builds it that
        // way. The remainder is used only to keep log and dialog text short.
        String displayURI = uri.substring(FPTApplication.API_URL.length());
        try {
            HttpPost post = new HttpPost(uri);
            if (httpParams != null)
                post.setEntity(new UrlEncodedFormEntity(httpParams));
            HttpResponse httpResponse = httpClient.execute(post);
            StatusLine statusLine = httpResponse.getStatusLine();

            if (statusLine.getStatusCode() == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();
                Header contentType = httpEntity.getContentType();

                // The header must equal the string exactly. A value with a parameter, such as a
                // charset suffix, matches neither branch and the method returns null.
                if (contentType.getValue().equals("application/json")) {
                    // if a json is received then it's an error message
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(out);
                    out.close();

                    String responseString = out.toString();
                    try {
                        return new JSONObject(responseString);
                    } catch (JSONException e) {
                        FPTLog.error("DownloadAPI (e1) JSON Exception");
                        FPTLog.error(displayURI + " Error: " + e.getMessage());
                    }
                } else if (contentType.getValue().equals("application/octet-stream") || contentType.getValue().equals("image/jpeg")) {
                    BufferedInputStream bis = new BufferedInputStream(httpEntity.getContent());

                    File photoFile = StorageAccess.createPhotoFile(cameraID, photoID, encrypted);

                    // When no file can be created, the input stream is closed and null is
                    // returned, which DownloadPhoto treats as a failed download.
                    if (photoFile == null) {
                        bis.close();
                        return null;
                    }

                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(photoFile));

                    try {
                        int inByte = -1;
                        // Copies one byte at a time through buffered streams. The finally block
                        // closes both streams even if a read or write throws, and that IOException
                        // then reaches the outer catch.
                        while ((inByte = bis.read()) != -1) {
                            bos.write(inByte);
                        }
                    } finally {
                        bis.close();
                        bos.close();
                    }

                    // This built reply lets DownloadPhoto treat a stored image the same way as a
                    // successful JSON reply.
                    return new JSONObject("{\"ResultCode\":0,\"ResultMsg\":\"Successful\"}");
                }
            } else {
                // received http connect error
                // consume content
                httpResponse.getEntity().getContent().close();
                // show user a message
                broadcastDownloadError("DownloadAPI", "Http Error", displayURI + " Status: " + statusLine.getReasonPhrase());
            }
        } catch (JSONException e) {
            FPTLog.error("DownloadAPI (e2) JSON Exception");
            FPTLog.error(displayURI + " Error: " + e.getMessage());
        } catch (ClientProtocolException e) {
            broadcastDownloadError("DownloadAPI (e3)", "Protocol Exception", displayURI + " Error: " + e.getMessage());
        } catch (IOException e) {
            broadcastDownloadError("DownloadAPI (e4)", "IO Exception", displayURI + " Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Sends a camera action and task. Returns -1 on any failure, 1 when an add or delete request
     * is accepted or an inquiry is still pending, and 0 when an inquiry is no longer pending.
     * Example: task inq with Pending True returns 1; Pending False or missing returns 0; task add
     * with code 0 returns 1.
     */
    public static int CameraAction(int cameraID, String moduleID, int action, String task, int photoID, boolean retry, boolean smsSent) {
        // if task is "inq" then caller must handle a return value of 1 (result pending)
        int result = -1;

        if (FPTApplication.mobileID <= 0)
            result = -1;
        else {
            String eCameraID = Encryption.EncryptString(String.valueOf(cameraID));
            String eModuleID = Encryption.EncryptString(moduleID);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            params.add(new BasicNameValuePair("CameraID", eCameraID));
            params.add(new BasicNameValuePair("ModuleID", eModuleID));
            params.add(new BasicNameValuePair("Action", String.valueOf(action)));
            params.add(new BasicNameValuePair("Task", task));
            params.add(new BasicNameValuePair("SMSSent", smsSent ? "true" : "false"));
            // PhotoID is sent unencrypted and only for the hi-res photo action. photoID is ignored
            // for every other action.
            if (action == CAMERA_ACTION_REQUEST_HIRES_PHOTO)
                params.add(new BasicNameValuePair("PhotoID", String.valueOf(photoID)));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/cameraaction", params);

            if (json == null) result = -1;
            else {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");

                    if (rc == 0) {
                        // The task match ignores case, so INQ is also handled as an inquiry. Any
                        // other task string with code 0 returns 1.
                        if (task.equalsIgnoreCase(WirelessAPI.CAMERA_TASK_INQUIRY)) {
                            // inq task
                            String pending = json.isNull("Pending") ? "" : json.getString("Pending");
                            if (pending.equalsIgnoreCase("True"))
                                result = 1;  // request is still pending
                            else
                                result = 0;
                        } else
                            result = 1;
                    } else if (rc == 901 && retry) {
                        // invalid AES key - regenerate and try again
                        Encryption.ObtainAESKey();
                        // The nested call keeps smsSent and the other arguments, changing only
                        // retry to false.
                        result = CameraAction(cameraID, moduleID, action, task, photoID, false, smsSent);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("CameraAction: " + String.valueOf(rc) + " - " + s);
                        result = -1;
                    }
                } catch (JSONException e) {
                    FPTLog.error("CameraAction: " + e.getMessage());
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Downloads the settings and stores the Settings string through Cameras.saveSettings. Returns
     * 1 after saving and -1 otherwise. A missing Settings field saves an empty string and still
     * returns 1.
     */
    public static int GetCameraSettings(int cameraID, String moduleID, boolean retry) {

        // this function will download the camera settings from the server
        // and save them to the cameras table in the database
        int result = -1;
        if (FPTApplication.mobileID > 0) {
            String eCameraID = Encryption.EncryptString(String.valueOf(cameraID));
            String eModuleID = Encryption.EncryptString(moduleID);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            params.add(new BasicNameValuePair("CameraID", eCameraID));
            params.add(new BasicNameValuePair("ModuleID", eModuleID));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/getsettings", params);

            if (json != null) {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");

                    if (rc == 0) {
                        Cameras.saveSettings(cameraID, json.isNull("Settings") ? "" : json.getString("Settings"));
                        result = 1;
                    } else if (rc == 901 && retry) {
                        // invalid AES key - regenerate and try again
                        Encryption.ObtainAESKey();
                        result = GetCameraSettings(cameraID, moduleID, false);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("GetCameraSettings: " + String.valueOf(rc) + " - " + s);
                    }
                } catch (JSONException e) {
                    FPTLog.error("GetCameraSettings: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Instance field, not static, so a caller must read it from the same WirelessAPI object it
     * used for GetTimeZones. Each call clears it first, so it holds an empty string after any
     * failure.
     */
    public String data;   // the get timezones call returns the result here

    /**
     * Fetches the zones text for a region into data. Returns 1 on success and -1 otherwise; a
     * blank region or unregistered device returns -1 without a request. Only ApplicationID and the
     * unencrypted Region are sent, and region must be non-null because it is trimmed.
     */
    public int GetTimeZones(String region, boolean retry) {

        // this function will download the time zones for the specified region
        // and store them in data
        int result = -1;
        data = "";
        if (FPTApplication.mobileID > 0 && !region.trim().isEmpty()) {
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            params.add(new BasicNameValuePair("ApplicationID", FPTApplication.eApplicationID));
            params.add(new BasicNameValuePair("Region", region));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/mobile/gettimezones", params);

            if (json != null) {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");

                    if (rc == 0) {
                        // A successful reply without zones still returns 1, with data left empty.
                        data = json.isNull("zones") ? "" : json.getString("zones");
                        result = 1;
                    } else if (rc == 901 && retry) {
                        // invalid AES key - regenerate and try again
                        Encryption.ObtainAESKey();
                        // The retry runs on the same instance, so it clears and refills data
                        // itself.
                        result = GetTimeZones(region, false);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("GetCameraSettings: " + String.valueOf(rc) + " - " + s);
                    }
                } catch (JSONException e) {
                    FPTLog.error("GetCameraSettings: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Uploads settings to /v1/camera/putsettings and returns an empty string on success or an
     * error text. Not-registered and null-reply texts come from string resources, server errors
     * come back as "code - message", and JSON errors as "Exception: ..."; the model and module ID
     * are encrypted, but cameraSettings is sent as given.
     */
    public static String SaveCameraSettings(String moduleID, String model, String cameraSettings, boolean retry) {

        // this function will upload the camera settings to the server
        // this function will not perform any validation on the settings that are passed
        // returns error message if any or empty string on success
        String result;

        if (FPTApplication.mobileID <= 0)
            result = FPTApplication.getAppContext().getString(R.string.api_error_mobile_not_registered);
        else {
            String eModuleID = Encryption.EncryptString(moduleID);
            String eModel = Encryption.EncryptString(model);
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);

            // No ApplicationID is sent to this endpoint, unlike the mobile endpoints.
            params.add(new BasicNameValuePair("MobileID", FPTApplication.eMobileID));
            params.add(new BasicNameValuePair("ModuleID", eModuleID));
            params.add(new BasicNameValuePair("Model", eModel));
            params.add(new BasicNameValuePair("CameraSettings", cameraSettings));

            JSONObject json = CallAPI(FPTApplication.API_URL + "/v1/camera/putsettings", params);

            if (json == null)
                result = FPTApplication.getAppContext().getString(R.string.api_error_server_returned_null);
            else {
                try {
                    int rc = json.isNull("ResultCode") ? -1 : json.getInt("ResultCode");

                    if (rc == 0) {
                        result = "";
                    } else if (rc == 901 && retry) {
                        // invalid AES key - regenerate and try again
                        Encryption.ObtainAESKey();
                        result = SaveCameraSettings(moduleID, model, cameraSettings, false);
                    } else {
                        String s = json.isNull("ResultMsg") ? "" : json.getString("ResultMsg");
                        FPTLog.error("SaveCameraSettings: " + String.valueOf(rc) + " - " + s);
                        // Example: a reply with ResultCode 12 and ResultMsg "Bad model" returns
                        // "12 - Bad model", so callers can show it directly.
                        result = String.valueOf(rc) + " - " + s;
                    }
                } catch (JSONException e) {
                    FPTLog.error("SaveCameraSettings: " + e.getMessage());
                    result = "Exception: " + e.getMessage();
                }
            }
        }
        return result;
    }

    /**
     * Shared POST helper: returns the parsed JSON body of a 200 reply, otherwise null. Non-200
     * statuses and protocol or IO exceptions go through broadcastDownloadError, which logs and may
     * show a dialog. Null responses, missing entities and bodies that are not JSON are only
     * logged.
     */
    public static JSONObject CallAPI(String uri, List<NameValuePair> httpParams) {

        // Assumes uri starts with FPTApplication.API_URL, as every caller in this class builds it;
        // the prefix is stripped for messages.
        String displayURI = uri.substring(FPTApplication.API_URL.length());

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 12000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 12000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        try {
            HttpPost post = new HttpPost(uri);
            if (post == null) {
                FPTLog.error("CallAPI: unable to create HttpPost");
                return null;
            } else {
                // A null parameter list sends the POST with no body, as ObtainSecurityToken does.
                if (httpParams != null)
                    post.setEntity(new UrlEncodedFormEntity(httpParams));

                HttpResponse httpResponse = httpClient.execute(post);

                if (httpResponse == null) {
                    broadcastDownloadError("CallAPI", "WirelessAPI", displayURI + "\n Unexpected null response from server.");
                    return null;
                } else {
                    StatusLine statusLine = httpResponse.getStatusLine();

                    if (statusLine == null) {
                        broadcastDownloadError("CallAPI", "WirelessAPI", displayURI + "\n Unexpected null StatusLine response from server.");
                        // consume content
                        httpResponse.getEntity().getContent().close();
                        return null;
                    } else {
                        HttpEntity entity = httpResponse.getEntity();

                        if (entity == null) {
                            FPTLog.error("CallAPI: Unable to extract HttpEntity from response from server.");
                            return null;
                        } else {
                            if (statusLine.getStatusCode() == 200) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                // The whole body is buffered in memory, and toString decodes it
                                // with the platform default charset before parsing.
                                entity.writeTo(out);
                                out.close();

                                String responseString = out.toString();
                                try {
                                    // A body that is not a JSON object is logged below and the
                                    // method falls through to return null.
                                    return new JSONObject(responseString);
                                } catch (JSONException e) {
                                    FPTLog.error("CallAPI (e1) JSON Exception");
                                    FPTLog.error(displayURI + "\n Error: " + e.getMessage());
                                }
                            } else {
                                // received http connect error
                                // let user know
                                broadcastDownloadError("CallAPI", "Http Error", displayURI + "\n Status: " + statusLine.getReasonPhrase());
                                // close connection
                                InputStream is = entity.getContent();
                                // For a non-200 reply the body is not read; its stream is only
                                // closed.
                                if (is == null) {
                                    FPTLog.error("CallAPI: Unable to close connection to server.");
                                    return null;
                                } else
                                    is.close();
                            }
                        }
                    }
                }
            }
        } catch (ClientProtocolException e) {
            broadcastDownloadError("CallAPI (e2)", "Protocol Exception", displayURI + "\n Error: " + e.getMessage());
        } catch (IOException e) {
            broadcastDownloadError("CallAPI (e3)", "IO Exception", displayURI + "\n Error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Always logs the message. The dialog appears only while FPTApplication.hasShownDownloadError
     * is false, and this method sets the flag, so later errors are only logged while it stays set.
     */
    private static void broadcastDownloadError(String calledFrom, String title, String message) {
        FPTLog.error(calledFrom + ": " + message);
        if (!FPTApplication.hasShownDownloadError) {
            FPTApplication.hasShownDownloadError = true;
            Utilities.broadcastDialogMessage(FPTApplication.getAppContext(), title + " " + calledFrom, message);
        }
    }
}
