/*
 * Shows the active cameras as a list whose rows have action buttons, and turns each button press
 * into navigation or a confirmed background action. A press arrives in onActionClicked, which
 * first stores the camera as the selected one in Settings. It then either selects a drawer item or
 * shows a dialog that starts an API task, a photo download or a mark-as-viewed. The fragment owns
 * the camera cursor, which is replaced on each reload and closed with the view. A receiver
 * registered between onStart and onStop reloads the list when a new photo or status report is
 * broadcast.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI_Task;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.services.DownloadPhotosIntentService;

/*
    Contains list of camera items with action buttons
 */
public class HomeFragment extends Fragment implements CameraDetailAdapter.onActionClickListener {
    /**
     * Set in onAttach; it is used as the context for database access, dialogs and receiver
     * registration, and to reach the drawer.
     */
    private MainActivity mainActivity;
    private ListView lvCameras;
    /**
     * Backs the list adapter, so it must stay open while the list shows it. It is closed before
     * being replaced in loadCameras and again in onDestroyView.
     */
    private Cursor cameras;
    /**
     * A new instance is made in each onStart, and the same instance is unregistered in onStop.
     */
    private BroadcastReceiver notificationBroadcastReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast means this fragment can only be hosted by MainActivity. Reporting idHome makes
        // the activity set the app name as title and restore the action bar.
        mainActivity = (MainActivity)activity;
        mainActivity.onFragmentAttached(NavigationDrawerData.idHome);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        lvCameras = (ListView)view.findViewById(R.id.lvCameras);
        loadCameras();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The home list already shows what the new photo notification would announce, so the
        // notification is removed when the page becomes visible.
        Utilities.cancelNewPhotoNotification();

        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        // Services broadcast with this action; the "Broadcast Type" extra decides whether this
        // receiver acts.
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        mainActivity.registerReceiver(notificationBroadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Between onStop and the next onStart, broadcasts do not reload the list.
        mainActivity.unregisterReceiver(notificationBroadcastReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is non-null here because onCreateView always runs loadCameras.
        cameras.close();
    }

    // Load active camera items from the Cameras table
    // Using the CameraDetailAdapter class and the camera_detail_item layout to show each item
    // Note that the ItemClickListener has not been defined for this listview
    // Specific buttons of each item are handled separately using the interface below
    private void loadCameras() {
        // The previous cursor is closed before a new one is queried, so repeated reloads from the
        // receiver or a dialog do not leave cursors open.
        if (cameras != null) {
            cameras.close();
        }
        // The query returns only rows with active = 1, sorted by description; the column list
        // limits what CameraDetailAdapter can read from each row.
        cameras = new Cameras(mainActivity).getCameras("(active = 1)", null,
                new String[]{"_id", "description", "model", "battery", "signal", "voltage", "status_date"}, "description");
        // Passing this as the listener routes every row button back to onActionClicked.
        CameraDetailAdapter cameraAdapter = new CameraDetailAdapter(mainActivity, cameras, this, R.layout.camera_detail_item);
        lvCameras.setAdapter(cameraAdapter);
    }

    /* onActionClickListener interface
    This event is defined in CameraDetailAdapter class but handled
    in this class (instead of CameraDetailAdapter class), as specific buttons
    can then navigate to other fragments, just like navigation drawer items.
     */
    @Override
    public void onActionClicked(int cameraID, int action, String actionDesc, String smsValue, int apiAction) {
        // The destination fragments and the confirm methods read the camera from Settings rather
        // than from a parameter, so the camera must be stored before any branch runs.
        Settings.setSelectedCameraID(cameraID);
        Settings.setPhotoViewerGridMode(true); // Start photo viewer in grid mode when viewing from home page

        switch (action) {
            case CameraDetailAdapter.ACTION_VIEW_PHOTO:
                // Selecting through the drawer runs MainActivity.onNavigationDrawerItemSelected,
                // which replaces the container fragment exactly as a drawer tap would.
                mainActivity.mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idViewPhotos);
                break;
            case CameraDetailAdapter.ACTION_STATUS_RPT:
                mainActivity.mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idStatusRpt);
                break;
            case CameraDetailAdapter.ACTION_SETTINGS:
                mainActivity.mNavigationDrawerFragment.selectItemByID(NavigationDrawerData.idCameraSettings);
                break;
            case CameraDetailAdapter.ACTION_TAKE_PHOTO:
                // The three confirm branches show a dialog only when the stored camera ID is above
                // 0; an ID of 0 or below silently does nothing.
                confirmTakePhotoNow();
                break;
            case CameraDetailAdapter.ACTION_DOWNLOAD_PHOTOS:
                confirmDownload();
                break;
            case CameraDetailAdapter.ACTION_MARK_AS_VIEWED:
                confirmMarkAsViewed();
                break;
            case CameraDetailAdapter.ACTION_CAMERA_FEATURE:
                // Custom features skip confirmation and pass the adapter's SMS value, API action
                // and description straight to the task.
                processCameraAction(cameraID, smsValue, apiAction, actionDesc);
                break;
        }
    }

    // Display a confirm dialog for Take Photo Now
    public void confirmTakePhotoNow() {
        if (Settings.getSelectedCameraID() > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == AlertDialog.BUTTON_POSITIVE) {
                        // The camera ID is read from Settings again at click time, not captured
                        // when the dialog was built.
                        takePhotoNow(Settings.getSelectedCameraID());
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            String takePhoto = getResources().getString(R.string.home_take_photo);
            String cameraDesc = String.valueOf(Settings.getSelectedCameraDesc());
            // Every "[camera_desc]" placeholder in the resource text is replaced with the selected
            // camera's description.
            takePhoto = takePhoto.replace("[camera_desc]", cameraDesc);
            builder.setMessage(takePhoto);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            // Both buttons share one listener, and only the positive button acts; "No" just closes
            // the dialog.
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();
        }
    }

    // Sends a take photo now request for the camera in the background
    public void takePhotoNow(int cameraID) {
        WirelessAPI_Task wirelessAPI_task = new WirelessAPI_Task(mainActivity, cameraID, Cameras.getModuleID(cameraID));
        // With no callback, nothing is reported back to this fragment; the request runs in the
        // background.
        wirelessAPI_task.callback = null;
        wirelessAPI_task.execute(WirelessAPI_Task.TakePhotoNow);
    }

    // Performs the custom camera action through the API
    public void processCameraAction(int cameraID, String smsValue, int apiAction, String actionDesc) {
        // This constructor also carries the feature's SMS value, API action and description, which
        // the CameraFeatureAction mode uses.
        WirelessAPI_Task wirelessAPI_task = new WirelessAPI_Task(mainActivity, cameraID, Cameras.getModuleID(cameraID),
                smsValue, apiAction, actionDesc);
        wirelessAPI_task.callback = null;
        wirelessAPI_task.execute(WirelessAPI_Task.CameraFeatureAction);
    }

    // Confirms downloading photos for the selected camera
    public void confirmDownload() {
        if (Settings.getSelectedCameraID() > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == AlertDialog.BUTTON_POSITIVE) {
                        DownloadPhotosIntentService.startDownload(mainActivity, Settings.getSelectedCameraID(), true);
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            String downloadPhotos = getResources().getString(R.string.home_download_photos);
            String cameraDesc = String.valueOf(Settings.getSelectedCameraDesc());
            downloadPhotos = downloadPhotos.replace("[camera_desc]", cameraDesc);
            builder.setMessage(downloadPhotos);
            builder.setPositiveButton(R.string.yes, dialogClickListener);
            builder.setNegativeButton(R.string.no, dialogClickListener);
            builder.show();
        }
    }

    // Confirms a user action to mark photos of the selected camera, or of all cameras, as viewed
    public void confirmMarkAsViewed() {
        if (Settings.getSelectedCameraID() > 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int btn) {
                    if (btn == AlertDialog.BUTTON_POSITIVE) {
                        // Marks only the selected camera's photos, then reloads the list so the
                        // rows reflect the change.
                        Photos.markAllAsViewed(Settings.getSelectedCameraID());
                        loadCameras();
                    } else if (btn == AlertDialog.BUTTON_NEUTRAL) {
                        // The "All" button passes 0 instead of a camera ID.
                        Photos.markAllAsViewed(0);
                        loadCameras();
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            String markPhotos = getResources().getString(R.string.home_mark_photos);
            String cameraDesc = String.valueOf(Settings.getSelectedCameraDesc());
            markPhotos = markPhotos.replace("[camera_desc]", cameraDesc);
            builder.setMessage(markPhotos);
            builder.setPositiveButton(R.string.ok, dialogClickListener);
            builder.setNeutralButton(R.string.all, dialogClickListener);
            // Cancel is the negative button, which matches neither branch above, so nothing
            // changes.
            builder.setNegativeButton(R.string.cancel, dialogClickListener);
            builder.show();
        }
    }

    // Receives intent service notifications and reloads the cameras on new photos or status reports
    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastType = intent.getStringExtra("Broadcast Type");
            // Only these two types reload the list; "Show Dialog" and "Access Denied" broadcasts
            // on the same action are handled by MainActivity's receiver and ignored here.
            if (broadcastType.equals("New Photo") || broadcastType.equals("New Status Report")) {
                loadCameras();
            }
        }
    }
}
