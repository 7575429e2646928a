package com.fpt.wireless;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fpt.wireless.CommonCode.StorageAccess;
import com.fpt.wireless.CommonCode.TabFragment;
import com.fpt.wireless.DBModels.Settings;

// Shows the app's version, the mobile ID and the free space for photos
public class AboutTabFragment extends Fragment implements TabFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text is built once when the view is created, so the free space shown is not
        // refreshed while the tab stays open.
        TextView tvAbout = new TextView(getActivity());
        tvAbout.setPadding(20, 20, 20, 20);
        tvAbout.setText(getString(R.string.app_name)
                + "\nVersion " + FPTApplication.getAppVersionName()
                + "\nMobile ID: " + Settings.getMobileID()
                + "\nFree space: " + StorageAccess.getFreeSpaceString());
        return tvAbout;
    }

    public void onMenuItemSelected(int item) {
        // The About page has no menu actions
    }
}
