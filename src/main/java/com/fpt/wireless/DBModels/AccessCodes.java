/*
 * Reads and writes the access_codes table of account id, code and status through the shared
 * writable database from FPTDBHelper. Reads come back either as a cursor already moved to its
 * first row or as a JSON array of id, account and code. updateAccessStatus applies a JSON array of
 * id/status pairs back onto rows. insert and update refuse blank values or an account/code pair
 * already held by another row, and return 0 in that case.
 */
package com.fpt.wireless.DBModels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fpt.wireless.FPTApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessCodes {
    /**
     * Integer values written to the status column; updateAccessStatus stores whatever integers
     * arrive in the JSON.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_VALID = 1;
    public static final int STATUS_INVALID = -1;

    /**
     * Shared database from the helper singleton; no method here closes it.
     */
    private final SQLiteDatabase db;

    public AccessCodes(Context context) {
        db = FPTDBHelper.getInstance(context).getWritableDatabase();
    }

    public int count() {
        // count(*) always yields exactly one row, so this reads the total, 0 for an empty table.
        Cursor cursor = db.rawQuery("select count(*) from access_codes",null);
        cursor.moveToFirst();

        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    public Cursor getAll() {
        // Ordered by account and then code; status is selected though the JSON export leaves it
        // out.
        Cursor cursor = db.query(TableName,
                new String[]{"_id", "acct_id", "access_code", "status"},
                null,
                null,
                null,
                null,
                "acct_id, access_code");
        // Returned open; the caller must close it.
        if (cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    public JSONArray getAllAsJsonArray() {
        JSONArray resultSet = new JSONArray();
        Cursor cursor = this.getAll();
        // With no rows isAfterLast is true at once and an empty array is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JSONObject rowObject = new JSONObject();
            try {
                rowObject.put("id", cursor.getInt( cursor.getColumnIndex("_id")));
                rowObject.put("acct_id", cursor.getInt( cursor.getColumnIndex("acct_id")));
                rowObject.put("access_code",cursor.getString( cursor.getColumnIndex("access_code")));
                resultSet.put(rowObject);
            }
            catch (Exception e) {
                Log.d(FPTApplication.applicationID, e.getMessage() );
            }
            cursor.moveToNext();
        }
        cursor.close();
        return resultSet;
    }

    public void updateAccessStatus(JSONArray jsonStatus) {
        // Each element needs integer id and status; one missing either is logged and skipped while
        // the rest are still applied.
        for (int i=0; i < jsonStatus.length(); i++) {
            try {
                JSONObject js = jsonStatus.getJSONObject(i);
                updateStatus(js.getInt("id"), js.getInt("status"));
            }
            catch (JSONException e) {
                Log.e(FPTApplication.applicationID, e.getMessage());
            }
        }
    }

    // Whether another row than _id holds these codes
    public boolean exists(String acct_id, String access_code, long _id) {
        // insert passes 0, so every row whose _id is not 0 is checked; update passes its own id so
        // a row never conflicts with itself.
        String[] whereArgs = {acct_id, access_code, String.valueOf(_id)};
        Cursor cursor = db.query(TableName,
                new String[]{"acct_id", "access_code"},
                "acct_id=? and access_code=? and _id<>?",
                whereArgs,
                null,
                null,
                null);
        boolean result = (cursor != null && cursor.getCount() > 0);
        if (cursor != null)
            cursor.close();
        return result;
    }

    public long insert(String acct_id, String access_code, int status) {
        // Stays 0 when the input is rejected; otherwise db.insert gives the new row id, or -1 on
        // failure.
        long result = 0;
        // A null acct_id or access_code throws NullPointerException here.
        if (!acct_id.isEmpty() && !access_code.isEmpty() && !exists(acct_id, access_code, 0)) {
            ContentValues values = new ContentValues();
            values.put("acct_id", acct_id);
            values.put("access_code", access_code);
            values.put("status", status);
            result = db.insert(TableName, null, values);
        }

        return result;
    }

    public int update(long id, String acct_id, String access_code, int status) {
        // Rows changed: 0 when rejected or when no row has this id.
        int result = 0;
        if (!acct_id.isEmpty() && !access_code.isEmpty() && !exists(acct_id, access_code, id)) {
            ContentValues values = new ContentValues();
            values.put("acct_id", acct_id);
            values.put("access_code", access_code);
            values.put("status", status);
            // Matches only the row with this _id.
            result = db.update(TableName, values, "_id = " + id, null);
        }
        return result;
    }

    public int updateStatus(long _id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // No blank or duplicate check here; returns the number of rows changed.
        int result = db.update(TableName, values, "_id = " + _id, null);
        return result;
    }

    public int delete(long _id) {
        // Returns the number of rows removed, 0 when the id is absent.
        int result = db.delete(TableName, "_id = " + _id, null);
        return result;
    }

    /**
     * Used by getAll, exists, insert, update and the delete methods; count writes the table name
     * literally.
     */
    private static final String TableName = "access_codes";

}
