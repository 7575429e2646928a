/*
 * A settings screen that shows stored preferences as switches and a seek bar, and writes each
 * change back to Settings as soon as it happens. onCreateView inflates the layout and seeds every
 * control from Settings. It then loads the active cameras into one or two list views; the SMS list
 * is only wired up when the device can send SMS. The fragment owns a single cursor of active
 * cameras that both list adapters share, and closes it when the view is destroyed. The
 * auto-download list follows the per-camera switch, and the play-sound switch is only enabled
 * while notifications are on.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Settings;

public class MobileSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
    /**
     * Set in onAttach, which runs before onCreateView. It supplies strings, the database context
     * for the camera query, and the adapters' context.
     */
    private MainActivity mainActivity;

    private Switch swAutoDownloadPerCamera, swAutoDownload, swWiFiOnly, swShowNotification, swPlaySound, swConfirmDelete, swConfirmHiRes;
    private SeekBar sbAutoPurgeDays;
    private TextView tvAutoPurgeValue;
    private ListView lvCameras, lvCamerasAD;
    /**
     * One cursor is shared by both camera adapters. This fragment owns it: it is closed before
     * being replaced in loadCameras and again in onDestroyView.
     */
    private Cursor cameras;
    private LinearLayout llSMSSection;
    /**
     * Pixel height computed in loadCameras and reused by refreshAutoDownload, so the two lists are
     * sized the same way.
     */
    private int cameraListViewHeight;
    private Button btnResetTips;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mainActivity = (MainActivity) activity;
        // Tells the activity which drawer entry is now showing, using the same id constant that
        // NavigationDrawerData uses.
        mainActivity.onFragmentAttached(NavigationDrawerData.idMobileSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ReturnView = inflater.inflate(R.layout.mobile_settings_fragment, container, false);

        // Each switch is set from Settings before its listener is attached. Because of this order,
        // the initial setChecked does not fire onCheckedChanged and write the value back.
        swAutoDownloadPerCamera = (Switch) ReturnView.findViewById(R.id.swAutoDownloadPerCamera);
        swAutoDownloadPerCamera.setChecked(Settings.getNewPhotoAutoDownloadPerCamera());
        swAutoDownloadPerCamera.setOnCheckedChangeListener(this);

        swAutoDownload = (Switch) ReturnView.findViewById(R.id.swAutoDownload);
        swAutoDownload.setChecked(Settings.getNewPhotoAutoDownload());
        swAutoDownload.setOnCheckedChangeListener(this);

        swWiFiOnly = (Switch) ReturnView.findViewById(R.id.swWiFiOnly);
        swWiFiOnly.setChecked(Settings.getNewPhotoWiFiOnly());
        swWiFiOnly.setOnCheckedChangeListener(this);

        swShowNotification = (Switch) ReturnView.findViewById(R.id.swShowNotification);
        swShowNotification.setChecked(Settings.getNewPhotoShowNotification());
        swShowNotification.setOnCheckedChangeListener(this);

        swPlaySound = (Switch) ReturnView.findViewById(R.id.swPlaySound);
        swPlaySound.setChecked(Settings.getNewPhotoPlaySound());
        swPlaySound.setOnCheckedChangeListener(this);

        swConfirmDelete = (Switch) ReturnView.findViewById(R.id.swConfirmDelete);
        swConfirmDelete.setChecked(Settings.getSinglePhotoConfirmDelete());
        swConfirmDelete.setOnCheckedChangeListener(this);

        swConfirmHiRes = (Switch) ReturnView.findViewById(R.id.swConfirmHiResRequest);
        swConfirmHiRes.setChecked(Settings.getSinglePhotoConfirmHiResRequest());
        swConfirmHiRes.setOnCheckedChangeListener(this);

        tvAutoPurgeValue = (TextView) ReturnView.findViewById(R.id.tvAutoPurgeValue);
        sbAutoPurgeDays = (SeekBar) ReturnView.findViewById(R.id.sbAutoPurgeDays);
        // The label is refreshed before the bar is positioned, because refreshAutoPurgeDays may
        // first raise a stored 1 or 2 to 3. For example, a stored 2 is saved as 3 and the bar is
        // then set to 3. The listener is attached last, so setProgress does not reach
        // onProgressChanged.
        refreshAutoPurgeDays();
        sbAutoPurgeDays.setProgress(Settings.getAutoPurgeDays());
        sbAutoPurgeDays.setOnSeekBarChangeListener(this);

        btnResetTips = (Button) ReturnView.findViewById(R.id.btnResetTips);
        btnResetTips.setOnClickListener(this);

        lvCamerasAD = (ListView) ReturnView.findViewById(R.id.lvCamerasAD);
        llSMSSection = (LinearLayout) ReturnView.findViewById(R.id.llSMSSection);

        // When SMS is unavailable, lvCameras stays null, and loadCameras uses that null to skip
        // the SMS list.
        if (Utilities.CanSendSMS())
        {
            lvCameras = (ListView) ReturnView.findViewById(R.id.lvCameras);
        }
        else   // Can't send SMS on this device
        {
            // Hide the SMS Section
            llSMSSection.setVisibility(View.GONE);
        }

        // loadCameras needs swAutoDownload and lvCamerasAD to be assigned already, because it ends
        // in refreshAutoDownload.
        loadCameras();
        enableControls();
        return ReturnView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The cursor is always assigned in onCreateView, so it is open here whenever a view was
        // created.
        cameras.close();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
    {
        // 0 means auto-purge is off, and 1 or 2 are stored as 3. For example, dragging to 2 saves
        // 3 and the label reads 3 days, while the thumb stays at 2. fromUser is ignored, so
        // programmatic progress changes are saved too.
        if (progresValue > 0 && progresValue < 3)
        {
            Settings.setAutoPurgeDays(3);
        }
        else
        {
            Settings.setAutoPurgeDays(progresValue);
        }
        refreshAutoPurgeDays();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    /**
     * Builds the label from the stored value: below 1 shows the off text, 1 or 2 is saved as 3 and
     * shown as 3 days, and anything else shows N days.
     */
    private void refreshAutoPurgeDays()
    {
        int DaysToAutoPurge = Settings.getAutoPurgeDays();
        if (DaysToAutoPurge < 1)
        {
            tvAutoPurgeValue.setText(R.string.mobile_setting_autopurge_off);
        }
        else if (DaysToAutoPurge < 3)
        {
            Settings.setAutoPurgeDays(3);
            tvAutoPurgeValue.setText("3 " + mainActivity.getString(R.string.mobile_setting_autopurge_days));
        }
        else
        {
            tvAutoPurgeValue.setText(String.valueOf(DaysToAutoPurge) + " " + mainActivity.getString(R.string.mobile_setting_autopurge_days));
        }
    }

    private void loadCameras()
    {
        // The cursor is null on the first call. On later calls the old cursor is closed before the
        // new query replaces it.
        if (cameras != null)
        {
            cameras.close();
        }
        Cameras DBCam = new Cameras(mainActivity);
        // Queries only active cameras, with just the id and description columns, sorted by
        // description.
        cameras = DBCam.getCameras("(active = 1)", null, new String[]
            {
                "_id",
                "description"
            }, "description");

        // Get the camera listviews sizes and adjust
        cameraListViewHeight = Utilities.DIPtoPixels((38 * cameras.getCount()) + 40);
        // The height computed just above allows 38 dip per camera plus 40 dip; for example, three
        // cameras give 154 dip, converted to pixels. With no active cameras, the whole SMS section
        // is hidden instead of being sized.
        if (lvCameras != null)
        {
            if (cameras.getCount() == 0)
            {
                llSMSSection.setVisibility(View.GONE);
            }
            else
            {
                // Dynamically size the SMS section
                llSMSSection.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cameraListViewHeight));
            }

            // Set the adapter
            CameraSMSAdapter cameraAdapter = new CameraSMSAdapter(mainActivity, cameras, R.layout.camera_sms_item);
            lvCameras.setAdapter(cameraAdapter);
        }

        // The auto-download list uses the same cursor and row layout as the SMS list, and passes
        // the suffix -AutoDownload to its adapter.
        CameraSettingsAdapter cameraSettingsAdapter = new CameraSettingsAdapter(mainActivity, cameras, R.layout.camera_sms_item, "-AutoDownload");
        lvCamerasAD.setAdapter(cameraSettingsAdapter);

        // Called here so the auto-download list picks up the height that was just computed.
        refreshAutoDownload();
    }

    @Override
    public void onCheckedChanged(CompoundButton swButton, boolean isChecked)
    {
        // Each case saves only its own setting. The per-camera case also re-lays out the
        // auto-download list. enableControls runs after every change so play-sound stays in step
        // with show-notification.
        int swBtnID = swButton.getId();
        switch (swBtnID)
        {
        case R.id.swWiFiOnly:
            Settings.setNewPhotoWiFiOnly(isChecked);
            break;
        case R.id.swShowNotification:
            Settings.setNewPhotoShowNotification(isChecked);
            break;
        case R.id.swPlaySound:
            Settings.setNewPhotoPlaySound(isChecked);
            break;
        case R.id.swAutoDownloadPerCamera:
            Settings.setNewPhotoAutoDownloadPerCamera(isChecked);
            refreshAutoDownload();
            break;
        case R.id.swAutoDownload:
            Settings.setNewPhotoAutoDownload(isChecked);
            break;
        case R.id.swConfirmDelete:
            Settings.setSinglePhotoConfirmDelete(isChecked);
            break;
        case R.id.swConfirmHiResRequest:
            Settings.setSinglePhotoConfirmHiResRequest(isChecked);
            break;
        default:
            // Do nothing
            break;
        }
        enableControls();
    }

    /**
     * When per-camera mode is on, the main auto-download switch gets the per-camera label and the
     * camera list is shown at the computed height. Otherwise the list is made invisible with zero
     * height, so it takes no vertical space.
     */
    private void refreshAutoDownload()
    {
        // Set the text label accordingly
        if (Settings.getNewPhotoAutoDownloadPerCamera())
        {
            swAutoDownload.setText(getResources().getString(R.string.mobile_setting_auto_download_per_camera));
            // Show the auto-download options
            lvCamerasAD.setVisibility(View.VISIBLE);
            lvCamerasAD.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cameraListViewHeight));
        }
        else
        {
            swAutoDownload.setText(getResources().getString(R.string.mobile_setting_auto_download));
            // Hide the auto-download options
            lvCamerasAD.setVisibility(View.INVISIBLE);
            lvCamerasAD.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        }
    }

    private void enableControls()
    {
        // Only the enabled state changes; the stored play-sound value is kept while it is
        // disabled.
        swPlaySound.setEnabled(swShowNotification.isChecked());
    }

    @Override
    public void onClick(View ClickedView)
    {
        // The reset button is the only view registered with this click listener, so a reference
        // comparison is enough.
        if (ClickedView == btnResetTips)
        {
            resetQuickTips();
        }
    }

    /**
     * The stored quick-tip flags are cleared first, and FPTApplication.initializeQuickTipFlags is
     * called after them.
     */
    private void resetQuickTips()
    {
        // Set the flags to their default values
        Settings.setUserSelectedAuth(false);
        Settings.setUserAddedAuth(false);
        Settings.setUserHasAuthenticated(false);
        Settings.setUserHasLongClickedPhoto(false);
        Settings.setUserHasTappedToSelectPhoto(false);
        Settings.setUserHasTappedToViewFullPhoto(false);
        Settings.setUserHasDoubleTappedPhoto(false);
        FPTApplication.initializeQuickTipFlags();

        // Reset the Navigation Drawer
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Clears the navigation_drawer_learned key in the default shared preferences, using apply
        // so the write happens asynchronously.
        sp.edit().putBoolean("navigation_drawer_learned", false).apply();

        Utilities.ToastShort(mainActivity.getString(R.string.mobile_settings_tips_reset));
    }
}
