package com.fpt.wireless;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.CommonCode.StorageAccess;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI;
import com.fpt.wireless.DBModels.AccessCodes;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.gcm.GCMHelper;
import com.fpt.wireless.services.DownloadPhotosIntentService;

/*
    This activity switches contents of the main container based on the selected
    page in the navigation drawer.
 */
public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, INotifyEvent {

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * True when recreated from saved state; it is cleared the first time the action bar is
     * restored, so the drawer's reselection does not replace the fragment the FragmentManager
     * already restored.
     */
    private boolean isRestoring;
    private String appName;
    /**
     * Starts as home; each fragment's onAttach overwrites it through onFragmentAttached.
     */
    private int attachedFragmentID = NavigationDrawerData.idHome;
    private CharSequence mTitle;
    private BroadcastReceiver notificationBroadcastReceiver;
    public PhotoSlideFragment photoSlideFragment;

    /* Activity Override */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored statically so other code can reach the live activity, such as the access-denied
        // dialog below.
        FPTApplication.mainActivity = this;
        appName = getResources().getString(R.string.app_name);
        isRestoring = (savedInstanceState != null);
        setContentView(R.layout.main_activity);
        Utilities.cancelDownloadNotification();

        // Set up the drawer
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // On a restore the title is left unset here; it is filled in when the restored fragment
        // attaches and calls onFragmentAttached.
        if (savedInstanceState == null) {
            mTitle = getTitle();
        }

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout)findViewById(R.id.drawer_layout));
        // mainActivityStarted is static, so these error flags reset only once per process;
        // recreating the activity, for example on rotation, keeps the errors from being shown
        // again.
        if (!FPTApplication.mainActivityStarted) {
            FPTApplication.mainActivityStarted = true;
            FPTApplication.hasShownAccessError = false;
            FPTApplication.hasShownDownloadError = false;
        }
        GCMHelper gcmHelper = new GCMHelper(this);
        // Without Play Services the activity closes before any conversion, initialization or
        // download begins.
        if (!gcmHelper.checkGooglePlayServices()) {
            finish();
            return;
        }
        // The folder conversion runs only until its Settings flag is set.
        if (!Settings.getConvertedTinyFolders()) {
            convertTinyFolders();
        }
        // Initialize the app in the background; onNotify is run on completion
        Initializer initializer = new Initializer(this);
        initializer.callback = this;
        initializer.execute();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When restored onto the home page the logo bar is reapplied here and the flag cleared, so
        // the next drawer selection replaces the fragment normally.
        if (isRestoring && attachedFragmentID == NavigationDrawerData.idHome) {
            isRestoring = false;
            restoreActionBar();
        }
        // Registered on every start and unregistered in onStop, so these dialogs only appear while
        // the activity is visible.
        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        registerReceiver(notificationBroadcastReceiver, intentFilter);

        if (FPTApplication.showSelectAuthQuickTip) {
            // The tip flag is cleared before showing, so the tip appears once per setting of the
            // flag.
            FPTApplication.showSelectAuthQuickTip = false;
            Utilities.showQuickTip(this, getString(R.string.main_tip));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utilities.cancelDownloadNotification();
        if (notificationBroadcastReceiver != null) {
            unregisterReceiver(notificationBroadcastReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Runtime.getRuntime().gc();
    }

    /* NavigationDrawerCallbacks Interface */
    // If user presses a navigation drawer item, replace the container fragment with the appropriate
    // fragment. Note that the transaction is not added to the Back Stack, so pressing back
    // returns to the home fragment
    @Override
    public boolean onNavigationDrawerItemSelected(int position, int id) {
        boolean handled = false;
        // Negative IDs are ignored and reported as not handled.
        if (id >= 0) {
            // When restoring, only restore the action bar
            if (isRestoring) {
                // Only the first selection after a restore is skipped; the container already holds
                // the restored fragment.
                isRestoring = false;
                restoreActionBar();
            } else {
                Fragment frag = null;
                Bundle args = new Bundle();
                // Use ID to switch instead of position
                switch (id) {
                    case NavigationDrawerData.idHome:
                        frag = new HomeFragment();
                        break;
                    case NavigationDrawerData.idViewPhotos:
                        frag = new PhotoGridFragment();
                        break;
                    case NavigationDrawerData.idStatusRpt:
                        frag = new StatusRptFragment();
                        break;
                    case NavigationDrawerData.idCameraSettings:
                        frag = new CameraSettingsFragment();
                        break;
                    case NavigationDrawerData.idCameraMgt:
                        frag = new AuthenticationFragment();
                        // Records that the user opened authentication from the drawer.
                        Settings.setUserSelectedAuth(true);
                        break;
                    case NavigationDrawerData.idMobileSettings:
                        frag = new MobileSettingsFragment();
                        break;
                    case NavigationDrawerData.idActivateCamera:
                        // Activate, help and info open separate activities; frag stays null, so
                        // the container keeps its fragment and the call reports not handled.
                        Intent intentActivate = new Intent(this, ActivateCameraActivity.class);
                        this.startActivity(intentActivate);
                        if (mNavigationDrawerFragment.isDrawerOpen()) {
                            mNavigationDrawerFragment.closeDrawer();
                        }
                        break;
                    case NavigationDrawerData.idHelpPage:
                        Intent intentHelp = new Intent(this, HelpActivity.class);
                        this.startActivity(intentHelp);
                        if (mNavigationDrawerFragment.isDrawerOpen()) {
                            mNavigationDrawerFragment.closeDrawer();
                        }
                        break;
                    case NavigationDrawerData.idInfoPage:
                        Intent intentInfo = new Intent(this, InfoActivity.class);
                        this.startActivity(intentInfo);
                        if (mNavigationDrawerFragment.isDrawerOpen()) {
                            mNavigationDrawerFragment.closeDrawer();
                        }
                        break;
                }
                if (frag != null) {
                    // Hack to remove photo slide fragment from memory when switching to other fragments
                    if (photoSlideFragment != null) {
                        photoSlideFragment = null;
                    }
                    frag.setArguments(args);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.container, frag).commit();
                    handled = true;
                }
            }
        }
        return handled;
    }

    // Override Back Button function
    @Override
    public void onBackPressed() {
        // If drawer is open, close it first
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else if (attachedFragmentID == NavigationDrawerData.idHome) { //  If home fragment, close app
            super.onBackPressed();
            photoSlideFragment = null;
        } else if (attachedFragmentID == NavigationDrawerData.idViewPhotos && !Settings.getPhotoViewerGridMode()) {
            // If in photo slide mode switch to grid mode instead of navigating away from grid
            if (photoSlideFragment != null) {
                photoSlideFragment.switchToGridMode();
                photoSlideFragment = null;  // Hack to remove photo slide fragment from memory when switching to other fragments
            } else {
                // With no slide fragment reference, the photos page is rebuilt through the drawer
                // instead.
                mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idViewPhotos);
            }
        } else {    // Back button moves to home fragment from any other fragments
            mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idHome);
            photoSlideFragment = null;  // Hack to remove photo slide fragment from memory when switching to other fragments
        }
    }

    /* Remembers the attached fragment and sets the matching title */
    public void onFragmentAttached(int fragmentID) {
        // Called from the fragments' onAttach; the stored ID drives back-button handling and the
        // restore check in onStart.
        attachedFragmentID = fragmentID;

        switch (attachedFragmentID) {
            case NavigationDrawerData.idHome:
                // Home uses the app name as its title, which restoreActionBar recognises in order
                // to show the logo; other pages only set mTitle, and it is applied the next time
                // restoreActionBar runs, such as from onCreateOptionsMenu.
                mTitle = getResources().getString(R.string.app_name);
                restoreActionBar();
                break;
            case NavigationDrawerData.idViewPhotos:
                mTitle = getResources().getString(R.string.title_view_photos);
                break;
            case NavigationDrawerData.idStatusRpt:
                mTitle = getResources().getString(R.string.title_status_report);
                break;
            case NavigationDrawerData.idCameraSettings:
                mTitle = getResources().getString(R.string.title_camera_settings);
                break;
            case NavigationDrawerData.idCameraMgt:
                mTitle = getResources().getString(R.string.title_camera_mgt);
                break;
            case NavigationDrawerData.idMobileSettings:
                mTitle = getResources().getString(R.string.title_mobile_settings);
                break;
            case NavigationDrawerData.idAbout:
                mTitle = getResources().getString(R.string.title_about);
                break;
            case NavigationDrawerData.idLog:
                mTitle = getResources().getString(R.string.title_system_log);
                break;
            case NavigationDrawerData.idActivateCamera:
                mTitle = getResources().getString(R.string.title_activate_camera);
                break;
            case NavigationDrawerData.idHelpPage:
                mTitle = getResources().getString(R.string.title_help_page);
                break;
            case NavigationDrawerData.idInfoPage:
                mTitle = getResources().getString(R.string.title_info_page);
                break;
        }
    }

    // Home page shows the logo without a title; other pages show their title
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            // The home page is recognised only by its title matching the app name.
            if (mTitle.equals(appName)) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayUseLogoEnabled(true);
                actionBar.setLogo(R.drawable.logo_white);
            } else {
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(mTitle);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* Show fatal error dialog or start background intent to get photos */
    @Override
    public void onNotify(int result) {
        // The fatal flag decides the branch here, not the result value passed in.
        if (FPTApplication.fatalException) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            // Not cancelable, so the only way out is OK, which closes the activity.
            adb.setCancelable(false);
            adb.setTitle(FPTApplication.fatalTitle);
            adb.setMessage("A fatal error has occurred and this app must close.\n" + FPTApplication.fatalLastError);
            adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });
            adb.setIcon(android.R.drawable.ic_dialog_alert);
            adb.show();
        } else { // Download photos only after initialization
            // Downloads start only after initialization, and only when the Wi-Fi-only setting is
            // off or Wi-Fi is connected.
            if (!Settings.getNewPhotoWiFiOnly() || Utilities.isConnectedToWiFi()) {
                DownloadPhotosIntentService.startDownload(this, false);
            }
        }
    }

    /* This converts any tiny folder names of the cameras to full folder names */
    private void convertTinyFolders() {
        Cursor cameras = new Cameras(this).getCameras();

        try {
            // Get index of camera ID field
            int idIndex = cameras.getColumnIndex("_id");
            // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop does
            // not run.
            cameras.moveToFirst();
            while(!cameras.isAfterLast()) {
                StorageAccess.renameTinyFolder(cameras.getInt(idIndex));
                cameras.moveToNext();
            }
        } finally {
            cameras.close();
            // The flag is set in finally, so a rename that throws still marks the conversion as
            // done and it is not retried.
            Settings.setConvertedTinyFolders(true);
        }
    }

    /* Private Inner Classes */
    // Starts initializing the app. On completion, onNotify is run which downloads photos
    private class Initializer extends AsyncTask<Void, Void, Integer> {
        public INotifyEvent callback = null;
        private Activity activity;

        public  Initializer(Activity hostActivity) {
            this.activity = hostActivity;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays 0 if any step throws; the exception is logged rather than propagated.
            int result = 0;

            try {
                synchronized (this) {
                    FPTApplication.initializeApplication(activity);
                    // Authenticate if needed
                    if (Settings.getNeedToAuthenticate()) {
                        // Authenticates with every stored access code only while the Settings flag
                        // asks for it.
                        WirelessAPI.Authenticate(new AccessCodes(activity).getAllAsJsonArray(), true);
                    }
                    // Cancel new photo and new status report notifications
                    Utilities.cancelNewPhotoNotification();
                    Utilities.cancelNewStatusReportNotification();

                    // Clear old log records
                    FPTLog.clear(7);
                    result = 1;
                }
            } catch (Exception exception) {
                FPTLog.error("Initialization Exception: " + exception.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so onNotify can show dialogs and start the
            // download directly.
            if (callback != null) {
                callback.onNotify(result);
            }
        }
    }

    // Receives intent service notifications to show dialogs or report denied access
    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastType = intent.getStringExtra("Broadcast Type");

            // Show any debug messages
            if (broadcastType.equals("Show Dialog")) {
                String title = intent.getStringExtra("Title");
                String message = intent.getStringExtra("Message");
                Utilities.showDialog(context, title, message);
            } else if (broadcastType.equals("Access Denied")) {
                // A missing extra yields -1, which confirmReAuthenticate treats like any ID of 0
                // or below: an unknown camera.
                int cameraID = intent.getIntExtra("Camera ID", -1);
                confirmReAuthenticate(cameraID);
            }
        }

        // Asks the user to check the authentication credentials
        public void confirmReAuthenticate(int cameraID) {
            String cameraDesc = "";
            if (cameraID > 0) {
                cameraDesc = Cameras.getDescription(cameraID);
            }
            // Generic wording is used when the camera is unknown or has an empty description.
            if (cameraDesc.isEmpty()) {
                cameraDesc = "one of the cameras";
            }
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == AlertDialog.BUTTON_POSITIVE) {
                        reauthenticate();
                    }
                }
            };
            // The dialog is built on the activity stored statically in onCreate, not on the
            // receiver's context.
            AlertDialog.Builder builder = new AlertDialog.Builder(FPTApplication.mainActivity);
            builder.setMessage(FPTApplication.applicationID + " portal reported an \"access denied\" " +
                    "error for " + cameraDesc + "\n\n" + "Please check the Authentication " +
                    "credentials as they may have changed on the website.");
            builder.setPositiveButton("OK", dialogClickListener);
            builder.show();
        }

        // Show Authentication page
        private void reauthenticate() {
            // Setting the flag also makes the next initialization authenticate again with the
            // stored access codes.
            Settings.setNeedToAuthenticate(true);
            mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idCameraMgt);
        }
    }
}
