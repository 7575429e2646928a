/*
 * Lists cameras as switches bound to a per-camera boolean in Settings, keyed by the camera ID
 * followed by the setting name passed to the constructor. Toggling a switch writes the new value
 * under that key, finding the camera from the switch's tag. Each row holder keeps its own copy of
 * the setting name so reading builds the same key.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fpt.wireless.DBModels.Settings;

public class CameraSettingsAdapter extends CursorAdapter implements
        CompoundButton.OnCheckedChangeListener {
    private Context ctx;

    private LayoutInflater inflater;
    private int layoutID;

    public int descIndex;
    public int idIndex;

    /**
     * Key suffix shared by every row; one adapter serves exactly one setting.
     */
    private String setting;

    public CameraSettingsAdapter(Context context, Cursor c, int layout, String set) {
        super(context, c, 0);
        ctx = context;
        inflater = ((Activity)context).getLayoutInflater();
        layoutID = layout;
        setting = set;

        descIndex = c.getColumnIndex("description");
        // Resolved once from the constructor's cursor and reused for every row.
        idIndex = c.getColumnIndex("_id");
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View mLoadItemView = inflater.inflate(layoutID, parent, false);

        RowHolder rowHolder = new RowHolder(mLoadItemView, setting);
        mLoadItemView.setTag(rowHolder);

        return mLoadItemView;
    }

    public void bindView(View mLoadItemView, Context context, Cursor cursor) {
        // Obtain RowHolder object
        RowHolder rowHolder =(RowHolder)mLoadItemView.getTag();
        // Populate the row
        rowHolder.populateRow(cursor, this, idIndex, descIndex);
    }

    /*********************************** EVENT HANDLERS **********************************/
    public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
        int cameraID = (int) compoundButton.getTag();
        // Example: camera 7 with a setting named "Alerts" stores the value under "7Alerts".
        Settings.setBoolean(String.valueOf(cameraID) + setting, isChecked);
    }

    /*********************************** PRIVATE CLASS **********************************/
    private static class RowHolder {
        private Context context;
        private Switch swSetting;
        private String setting;

        public RowHolder(View mView, String set) {
            // Save the context
            context = mView.getContext();
            // Initialize views
            swSetting = (Switch)mView.findViewById(R.id.swSMSOption);
            setting = set;
        }

        public void populateRow(Cursor cursor, CompoundButton.OnCheckedChangeListener ccl, int idIndex, int descIndex) {
            int cameraID = cursor.getInt(idIndex);
            swSetting.setTag(cameraID);
            swSetting.setText(cursor.getString(descIndex));
            // Reads the same key that onCheckedChanged writes.
            swSetting.setChecked(Settings.getBoolean(String.valueOf(cameraID) + setting));
            // Attached after setChecked so binding a fresh row does not write the value back; the
            // tag is set first, so a recycled row's existing listener writes under the new
            // camera's key.
            swSetting.setOnCheckedChangeListener(ccl);
        }
    }
}
