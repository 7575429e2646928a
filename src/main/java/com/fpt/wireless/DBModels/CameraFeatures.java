package com.fpt.wireless.DBModels;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fpt.wireless.FPTApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-camera feature rows, such as the SMS commands of type FEATURE_TYPE_SMS_COMMAND.
 */
public class CameraFeatures {
    public static final int FEATURE_TYPE_SMS_COMMAND = 1;

    private static final String TableName = "camera_features";

    /**
     * Replaces a camera's feature list. All existing rows are deleted first, so an empty array
     * leaves the camera with none. A bad entry is logged and skipped. The JSON key "require_admin"
     * is stored in column "requires_admin".
     */
    public static void addFeatures(int cameraID, JSONArray jsonFeatures) {
        CameraFeatures.deleteForCamera(cameraID);
        for (int i=0; i < jsonFeatures.length(); i++) {
            try {
                JSONObject f = jsonFeatures.getJSONObject(i);
                String description = f.getString("description");
                int type = f.getInt("type");
                String smsValue = f.getString("sms_value");
                int apiAction = f.getInt("api_action");
                int requiresAdmin = f.getInt("require_admin");
                CameraFeatures.add(cameraID, description, type, smsValue, apiAction, requiresAdmin);
            }
            catch (JSONException e) {
                Log.e(FPTApplication.applicationID, "Cameras.importCameras: " + e.getMessage());
            }
            catch (Exception e) {
                Log.e(FPTApplication.applicationID, "Cameras.importCameras: " + e.getMessage());
            }
        }

    }

    public static void add(int cameraID, String description, int type, String smsValue, int apiAction, int requiresAdmin) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("camera_id", cameraID);
        values.put("description", description);
        values.put("type", type);
        values.put("sms_value", smsValue);
        values.put("api_action", apiAction);
        values.put("requires_admin",  requiresAdmin);

        db.insert(TableName, null, values);
    }

    public static void deleteForCamera(int cameraID) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        db.delete(TableName, "camera_id = " + String.valueOf(cameraID), null);
    }

    /**
     * Without admin rights, features with a non-zero requires_admin are left out. Rows are sorted
     * by description. The cursor starts on the first row and the caller must close it.
     */
    public static Cursor getFeatures(int cameraID, int feature_type, boolean canAdmin) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();

        String adminWhere = "";
        if (!canAdmin)
            adminWhere = " and requires_admin = 0";
        Cursor cursor = db.query(TableName,
                new String[]{"_id", "description", "sms_value","api_action"},
                "camera_id = ? and type = ? " + adminWhere,
                new String[]{String.valueOf(cameraID), String.valueOf(feature_type)},
                null,
                null,
                "description");
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;

    }
}
