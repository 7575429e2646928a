/*
 * Holds process-wide state in static fields and sets it up at process start. It loads URLs and
 * names from resources, loads a native library, forces the action bar overflow button, works out
 * which quick tips to show and starts a background purge of old photos. initializeApplication,
 * called later with an Activity, registers for a push token and registers the device with the
 * server, keeping mobileID and its encrypted form in step with Settings. The static context is set
 * in onCreate, so getAppContext, getAppVersion and getAppVersionName depend on onCreate having
 * run.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;
import android.view.ViewConfiguration;

import com.fpt.wireless.CommonCode.AutoPurgePhotos_Task;
import com.fpt.wireless.CommonCode.Encryption;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.gcm.GCMHelper;

import java.lang.reflect.Field;

public class FPTApplication extends Application {

    /**
     * Current camera; onCreate sets an ID of -1 and an empty description to mean none is selected.
     */
    public static String selectedCameraDesc;
    public static int selectedCameraID;
    public static String aesKey;

    /**
     * Server-assigned device ID kept in Settings; 0 means not yet registered, and eMobileID is set
     * only once the ID is above zero.
     */
    public static int mobileID;
    public static String eMobileID;
    public static String eApplicationID;

    public static String API_URL;
    public static String WEB_URL;
    public static String GCM_ProjectNumber;
    public static String applicationID;
    public static String DATABASE_NAME;

    /**
     * Quick-tip flags, true while a tip should still be shown; recomputed by
     * initializeQuickTipFlags.
     */
    public static boolean showAcctInfoQuickTip;
    public static boolean showHowToAuthenticateQuickTip;
    public static boolean showHowToTapToViewFullQuickTip;
    public static boolean showHowToLongClickQuickTip;
    public static boolean showHowToTapToSelectQuickTip;
    public static boolean showHowToDoubleTapQuickTip;
    public static boolean showSelectAuthQuickTip;

    public static boolean mainActivityStarted = false;
    public static boolean hasShownAccessError = false;
    public static boolean hasShownDownloadError = false;

    public static Activity mainActivity = null;

    public static String lastError = "";
    public static boolean fatalException = false;
    public static String fatalTitle = "";
    public static String fatalLastError = "";

    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Lets classes load from secondary dex files; it runs here, before the rest of the app
        // touches those classes.
        MultiDex.install(this);
    }

    public void onLowMemory() {
        super.onLowMemory();
        // Only asks for a collection; the runtime may ignore the request.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FPTApplication.context = getApplicationContext();
        aesKey = "";
        selectedCameraID = -1;
        selectedCameraDesc = "";

        API_URL = getResources().getString(R.string.api_url);
        WEB_URL = getResources().getString(R.string.web_url);
        GCM_ProjectNumber = getResources().getString(R.string.gcm_project_number);
        applicationID = getResources().getString(R.string.app_name);
        DATABASE_NAME = getResources().getString(R.string.database_name);

        try {
            // Library name without the "lib" prefix and ".so" extension
            System.loadLibrary("chilkatcrypt");
        } catch (UnsatisfiedLinkError e) {
            // The failure is only logged, so startup carries on without the native library.
            FPTLog.error("HCOApplication.onCreate: LoadLibrary Exception: " + e.getMessage(), context);
        }

        getOverflowMenu();

        initializeQuickTipFlags();

        // Automatically delete old photos in the background
        AutoPurgePhotos_Task task = new AutoPurgePhotos_Task();
        // Runs on the shared thread pool rather than the default serial executor, so it does not
        // hold up other background tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each flag stays true until the user has done the matching action; the account and
     * auth-selection tips also need there to be no cameras yet.
     */
    public static void initializeQuickTipFlags() {
        int cc = Cameras.getCameraCount();

        showSelectAuthQuickTip = !Settings.getUserSelectedAuth() && cc == 0;
        showAcctInfoQuickTip = !Settings.getUserAddedAuth() && cc == 0;

        showHowToAuthenticateQuickTip = !Settings.getUserHasAuthenticated();

        showHowToTapToViewFullQuickTip = !Settings.getUserHasTappedToViewFullPhoto();
        showHowToLongClickQuickTip = !Settings.getUserHasLongClickedPhoto();
        showHowToTapToSelectQuickTip = !Settings.getUserHasTappedToSelectPhoto();
        showHowToDoubleTapQuickTip = !Settings.getUserHasDoubleTappedPhoto();
    }

    /**
     * Uses reflection to clear the platform's private hardware-menu-key flag, so action bars show
     * an overflow button even on devices with a menu key; any failure only prints the stack trace.
     */
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Context getAppContext() {
        return FPTApplication.context;
    }

    /**
     * Returns -1 if the package info cannot be found; initializeApplication compares this with the
     * version saved at the last token registration.
     */
    public static int getAppVersion() {
        int versionCode = -1;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            //noinspection ConstantConditions
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            FPTLog.error("HCOApplication.getAppVersion: " + ex.getMessage());
        }

        return versionCode;
    }

    /**
     * Falls back to "unknown" if the package lookup fails.
     */
    public static String getAppVersionName() {
        String versionName = "unknown";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            //noinspection ConstantConditions
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            FPTLog.error("HCOApplication.getAppVersion: " + ex.getMessage());
        }

        return versionName;
    }

    /**
     * Returns false only when an exception escapes, after broadcasting its message. A server
     * registration that returns 0 or less is not stored and still returns true.
     */
    public static boolean initializeApplication(Activity activity) {
        boolean retVal = true;

        try {
            Settings.setShowSystemLog(false);
            String newGcmID = "";

            // Obtain the GCM token
            GCMHelper gcmHelper = new GCMHelper(activity);
            String gcmID = Settings.getGCMRegistrationID();
            int currentVersion = getAppVersion();
            int gcmAppVersion = Settings.getGCMRegisteredAppVersion();

            // Set a flag indicating if we need to update the Wireless server
            boolean updateWirelessServer;

            // Example: a token saved under app version 12 while version 13 runs forces a new
            // registration and marks the server for update.
            if (gcmID.isEmpty() || gcmAppVersion != currentVersion) {
                // No token yet or app version changed; register for a new token
                newGcmID = gcmHelper.registerWithGCM();
                // Store the new ID in Settings
                Settings.setGCMRegistrationID(newGcmID);
                Settings.setGCMRegisteredAppVersion(currentVersion);
                // The persisted flag carries the pending update over to later launches if the
                // server call below fails.
                Settings.setUpdateWirelessServer(true);
                updateWirelessServer = true;
            } else {
                updateWirelessServer = Settings.getUpdateWirelessServer();
            }

            // Has the app been registered yet?
            mobileID = Settings.getMobileID();

            eApplicationID = Encryption.EncryptString(applicationID);
            if (mobileID > 0) {
                eMobileID = Encryption.EncryptString(String.valueOf(mobileID));
            }

            // Contacts the server when the device has no ID yet or an update is pending; with no
            // token at all, nothing is sent.
            if (mobileID == 0 || updateWirelessServer) {
                // Prefer the newly registered token
                if (!newGcmID.isEmpty()) {
                    gcmID = newGcmID;
                }
                if (!gcmID.isEmpty()) {
                    mobileID = WirelessAPI.RegisterMobileDevice(mobileID, gcmID, currentVersion, true);
                    if (mobileID > 0) {
                        // If successfully registered, reset the
                        // update flag AND store the mobileID
                        Settings.setUpdateWirelessServer(false);
                        Settings.setMobileID(mobileID);
                        eMobileID = Encryption.EncryptString(String.valueOf(mobileID));
                    }
                }
            }
        } catch (Exception ex) {
            Utilities.broadcastDialogMessage(getAppContext(), "initializeApplication", "Exception: " + ex.getMessage());
            retVal = false;
        }

        return retVal;
    }

 }
