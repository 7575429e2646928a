/*
 * Stores cameras in the shared database, keyed by the server's camera id. importCameras syncs a
 * server list: it first marks every row inactive and without admin rights, then upserts each
 * listed camera with active=1 and passes its features to CameraFeatures. Cameras missing from the
 * latest list keep their rows but drop out of every query filtered on active=1. Instance readers
 * return cursors already moved to the first row, which callers read and close. Static helpers open
 * the database through the application context and return single values, with "" or false when no
 * row matches. Status, settings, SMS flag and notification counters are written per camera by _id.
 */
package com.fpt.wireless.DBModels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.FPTApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cameras {
    /**
     * Used by the instance queries; the static methods write "cameras" literally.
     */
    private static final String TableName = "cameras";

    public Cameras(Context context) {
        db = FPTDBHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Reads the counter and writes back one higher, as two separate statements outside any
     * transaction. Nothing changes when no active camera matches. colName must be one of the
     * default columns from getCameras, photo_notifications or status_rpt_notifications, or
     * getColumnIndex returns -1.
     */
    public void incNotifications(int cameraID, String colName) {
        Cursor cameras = getCameras(cameraID);
        if (cameras != null) {
            if (cameras.getCount() > 0) {
                // Reads without moving the cursor, relying on getCameras having already moved to
                // the first row.
                int count = cameras.getInt(cameras.getColumnIndex(colName));
                count++;
                setNotifications(cameraID, count, colName);
            }
            cameras.close();
        }
    }

    /**
     * Writes to the row whatever its active flag; colName goes into the statement as a column
     * name, so it must name a real column.
     */
    public void setNotifications(int cameraID, int count, String colName) {
        ContentValues values = new ContentValues();
        values.put(colName, count);
        db.update("cameras", values, "_id=?", new String[]{String.valueOf(cameraID)} );
    }

    /**
     * Resets the column to 0 on every row, active or not.
     */
    public void clearNotifications(String colName) {
        ContentValues values = new ContentValues();
        values.put(colName, 0);
        db.update("cameras", values, null, null);
    }
    /**
     * Static, so it works without an instance; the settings string is stored as given and read
     * back by getCameraSettings.
     */
    public static void saveSettings(int cameraID, String settings) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("settings",settings);
        db.update("cameras", values, "_id=?", new String[]{String.valueOf(cameraID)} );
    }

    public void importCameras(JSONArray jsonCameras) {
        ContentValues values = new ContentValues();

        values.clear();
        // Deactivate everything first, so cameras absent from this list stay inactive; rows are
        // never deleted here.
        values.put("active", 0);
        values.put("admin_rights", 0);
        db.update(TableName, values, null, null);

        for (int i=0; i < jsonCameras.length(); i++) {
            try {
                JSONObject jsonCamera = jsonCameras.getJSONObject(i);
                String description = jsonCamera.getString("description");
                // Fallback label joins model and module id, e.g. model "X1" and module "M7" give
                // "X1 - M7".
                if (description.isEmpty())
                    description = jsonCamera.getString("model") + " - " + jsonCamera.getString("module_id");
                int cameraID = jsonCamera.getInt("id");
                values.clear();
                // The server id becomes the row key, so the same camera lands on the same row on
                // each import.
                values.put("_id", cameraID);
                values.put("active", 1);
                values.put("module_id", jsonCamera.getString("module_id"));
                values.put("model", jsonCamera.getString("model"));
                values.put("description", description);
                values.put("acct_id", jsonCamera.getInt("acct_id"));
                values.put("admin_rights", jsonCamera.getInt("admin_rights"));
                // Upsert: exists matches regardless of active, so a returning camera is
                // reactivated rather than duplicated.
                if (exists(cameraID))
                    db.update(TableName, values, "_id=?", new String[]{String.valueOf(cameraID)} );
                else
                    db.insert(TableName, null, values);

                // Read after the row is written, so a missing features key still leaves the camera
                // saved but adds no features.
                JSONArray features = jsonCamera.getJSONArray("features");
                CameraFeatures.addFeatures(cameraID, features);

            }
            catch (JSONException e) {
                // A failure on one element is logged and the loop moves on to the next camera.
                Log.e(FPTApplication.applicationID, "Cameras.importCameras: " + e.getMessage());
            }
            catch (Exception e) {
                Log.e(FPTApplication.applicationID, "Cameras.importCameras: " + e.getMessage());
            }
        }

    }

    public boolean exists(int cameraID) {
        Cursor cursor = db.query(TableName,
                new String[]{"_id"},
                "_id=?",
                new String[]{String.valueOf(cameraID)},
                null,
                null,
                null);
        boolean result = (cursor != null && cursor.getCount() > 0);
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Description of the camera, or "" when no row has this id; the active flag is not checked.
     */
    public static String getCameraInfo(int cameraID) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        String[] columns = {"_id", "model", "description"};
        String selection = "(_id = ?)";
        String[] selectionArgs = {String.valueOf(cameraID)};

        Cursor cursor = db.query(
                "cameras",  // The table to query
                columns,            // The columns to return
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null              // The sort order
        );
        String result = "";
        if (cursor == null)
            result = "";
        else {
            cursor.moveToFirst();
            // isFirst is true only when moveToFirst found at least one row.
            if (cursor.isFirst()) {
                result = cursor.getString(cursor.getColumnIndex("description"));
            }
            cursor.close();
        }
        return result;

    }

    /**
     * Every active camera with the default columns, in no set order.
     */
    public Cursor getCameras() {
        String where = "(active = 1)";
        return getCameras(where, null, null, null);

    }

    public Cursor getCameras(int cameraID) {
        // Zero or a negative id means every active camera.
        if (cameraID <= 0)
            return getCameras();
        else {
            String where = "(_id = ?) and (active = 1)";
            return getCameras(where, new String[]{String.valueOf(cameraID)}, null, null);
        }
    }

    public Cursor getCameras(String where, String[] whereArgs, String[] columns, String order) {
        if (columns == null)
            columns = new String[]{"_id", "module_id", "model", "description", "admin_rights", "photo_notifications", "status_rpt_notifications"};

        Cursor cursor = null;
        cursor = db.query(TableName,
                columns,
                where,
                whereArgs,
                null,
                null,
                order);
        // Cursor comes back open on its first row; the caller closes it.
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Status report fields for one camera whatever its active flag; the cursor is empty when the
     * id is absent.
     */
    public Cursor getCameraStatus(int cameraID) {
        String selection = "_id = ?";
        String[] whereArgs = {String.valueOf(cameraID)};
        String[] columns = new String[]{"_id", "description", "battery", "voltage", "signal", "sd_size", "sd_freespace", "temperature", "firmware", "ip_address",
                "photos_mtd", "photos_lifetime", "status_msg", "status_date", "jdate_rpt_downloaded", "module_id"};
        Cursor cursor = db.query(TableName,
                columns,
                selection,
                whereArgs,
                null,
                null,
                null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;

    }

    /**
     * The settings text written by saveSettings, with id and description.
     */
    public Cursor getCameraSettings(int cameraID) {
        String selection = "_id = ?";
        String[] whereArgs = {String.valueOf(cameraID)};
        String[] columns = new String[]{"_id", "description", "settings"};
        Cursor cursor = db.query(TableName,
                columns,
                selection,
                whereArgs,
                null,
                null,
                null);
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;

    }


    public static int getCameraCount() {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        // Counts active cameras only, so cameras dropped at the last import are left out.
        Cursor cursor = db.rawQuery("select count(*) from cameras where active=1",null);
        cursor.moveToFirst();

        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Stores the first active row the query yields as the selected camera; with no sort order that
     * is whichever row SQLite returns first. With no active camera the stored selection is left
     * unchanged.
     */
    public static void setSelectedCamera() {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        String[] columns = {"_id"};
        String selection = "active = 1";

        Cursor cursor = db.query(
                "cameras",  // The table to query
                columns,            // The columns to return
                selection,          // The columns for the WHERE clause
                null,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null              // The sort order
        );

        if (cursor != null)  {
            if (cursor.moveToFirst())
                Settings.setSelectedCameraID(cursor.getInt(cursor.getColumnIndex("_id")));
            cursor.close();
        }

    }

    public static boolean canAdmin(int cameraID) {
        boolean result = false;
        // Id 0 gives false without querying.
        if (cameraID != 0) {
            SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
            String[] columns = {"_id", "admin_rights"};
            String selection = "(_id = ?) and (active = 1)";
            String[] selectionArgs = {String.valueOf(cameraID)};

            Cursor cursor = db.query(
                    "cameras",  // The table to query
                    columns,            // The columns to return
                    selection,          // The columns for the WHERE clause
                    selectionArgs,      // The values for the WHERE clause
                    null,               // don't group the rows
                    null,               // don't filter by row groups
                    null              // The sort order
            );

            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    int i = cursor.getInt(cursor.getColumnIndex("admin_rights"));
                    // Only the value 1 counts as admin; importCameras sets this per camera and
                    // clears it to 0 on all rows beforehand.
                    result = (i == 1);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Module id or "" when no row matches; inactive cameras are included.
     */
    public static String getModuleID(int cameraID) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        String[] columns = {"_id", "module_id"};
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(cameraID)};

        Cursor cursor = db.query(
                "cameras",  // The table to query
                columns,            // The columns to return
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null              // The sort order
        );
        String result = "";

        if (cursor != null)  {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(cursor.getColumnIndex("module_id"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same lookup as getModuleID, returning the description column.
     */
    public static String getDescription(int cameraID) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        String[] columns = {"_id", "description"};
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(cameraID)};

        Cursor cursor = db.query(
                "cameras",  // The table to query
                columns,            // The columns to return
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null              // The sort order
        );
        String result = "";

        if (cursor != null)  {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(cursor.getColumnIndex("description"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Phone number as last written by updateStatus, or "" when no row matches.
     */
    public static String getPhone(int cameraID) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        String[] columns = {"_id", "phone"};
        String selection = "_id = ?";
        String[] selectionArgs = {String.valueOf(cameraID)};

        Cursor cursor = db.query(
                "cameras",  // The table to query
                columns,            // The columns to return
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null              // The sort order
        );
        String result = "";

        if (cursor != null)  {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                result = cursor.getString(cursor.getColumnIndex("phone"));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Copies a status report into the camera row and stamps jdate_rpt_downloaded with
     * Utilities.getCurrentJDate(). Every put comes before the update, so a missing or mistyped
     * JSON key skips the update and nothing is written.
     */
    public static void updateStatus(JSONObject jsonData, int cameraID) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("voltage", jsonData.getDouble("Voltage"));
            values.put("battery", jsonData.getInt("Battery"));
            values.put("signal", jsonData.getInt("Signal"));
            values.put("sd_size", jsonData.getDouble("SDSize"));
            values.put("sd_freespace", jsonData.getDouble("SDFree"));
            values.put("temperature", jsonData.getString("Temperature"));
            values.put("firmware", jsonData.getString("Firmware"));
            values.put("ip_address", jsonData.getString("IPAddress"));
            values.put("photos_mtd", jsonData.getInt("PhotosMTD"));
            values.put("photos_lifetime", jsonData.getInt("PhotosLifetime"));
            values.put("phone", jsonData.getString("Phone"));
            values.put("status_msg", jsonData.getString("Message"));
            values.put("status_date", jsonData.getString("StatusDate"));
            values.put("jdate_rpt_downloaded", Utilities.getCurrentJDate());
            // Changes nothing when no row has this id.
            db.update("cameras", values, "_id=?", new String[]{String.valueOf(cameraID)} );
        }
        catch (JSONException e) {
            Log.e(FPTApplication.applicationID, "Cameras.updateStatus: " + e.getMessage());
        }
        catch (Exception e) {
            Log.e(FPTApplication.applicationID, "Cameras.updateStatus: " + e.getMessage());
        }

    }

    public static void setSendSMS(int cameraID, boolean sendSMS) {
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        ContentValues values = new ContentValues();
        // Stored as 1 or 0; getSendSMS maps only 1 back to true.
        values.put("send_sms", (sendSMS) ? 1: 0);
        db.update("cameras", values, "_id=?", new String[]{String.valueOf(cameraID)} );

    }

    public static boolean getSendSMS(int cameraID) {
        boolean result = false;
        SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
        String[] columns = {"_id", "send_sms"};
        String selection = "(_id = ?)";
        String[] selectionArgs = {String.valueOf(cameraID)};

        Cursor cursor = db.query(
                "cameras",  // The table to query
                columns,            // The columns to return
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null              // The sort order
        );
        if (cursor != null) {
            result = false;
            cursor.moveToFirst();
            // With no matching row the result stays false.
            if (cursor.isFirst()) {
                int i = cursor.getInt(cursor.getColumnIndex("send_sms"));
                result = (i == 1);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Shared writable database assigned in the constructor and used by the instance methods; the
     * static ones fetch their own.
     */
    private final SQLiteDatabase db ;
}
