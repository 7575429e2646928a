/*
 * Stores and queries downloaded camera photo records in the photos table through the shared
 * FPTDBHelper database. Photo ids come from the caller and double as the primary key, so add
 * inserts or overwrites by id. Each row carries a new flag for unseen photos and an archive flag
 * that keeps a photo out of the age-based purge list. Deleting a photo removes the row and also
 * its stored image through StorageAccess.
 */
package com.fpt.wireless.DBModels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fpt.wireless.CommonCode.StorageAccess;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.FPTApplication;

public class Photos
{
	private static final String TableName = "photos";
	
	/**
	 * Opened once in the constructor and reused by the instance query. The static methods instead
	 * fetch the helper's database on each call.
	 */
	private final SQLiteDatabase db;
	public Photos(Context context)
	{
		FPTDBHelper dbHelper = FPTDBHelper.getInstance(context);
    this.db = dbHelper.getWritableDatabase();
	}
	
	// instance methods
	
	public Cursor getCameraPhotos(int camera_id)
	{
		// Rows come back with the highest _id first, with the cursor already on its first row, and
		// the caller must close it.
		Cursor cursor = this.db.query(TableName, new String[] {"_id", "camera_id", "hi_res", "datetime", "new", "archive"}, "camera_id=?", new String[] {String.valueOf(camera_id)}, null, null, "_id desc");
    if (cursor != null)
    {
        cursor.moveToFirst();
    }
    return cursor;
	}
	
	// static methods
	
	public static Cursor getMostRecentPhotos(int camera_id, int count)
	{
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		// count becomes the SQL LIMIT, so for a count of 10 only the ten highest ids for that
		// camera are returned.
		Cursor cursor = db.query(TableName, new String[] {"_id", "camera_id", "hi_res", "datetime", "new", "archive"}, "camera_id=?", new String[] {String.valueOf(camera_id)}, null, null, "_id desc", Integer.toString(count));
    if (cursor != null)
    {
        cursor.moveToFirst();
    }
    return cursor;
	}
	
	public static boolean exists(int photo_id)
	{
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor cursor = db.query(TableName, new String[] {"_id"}, "_id=?", new String[] {String.valueOf(photo_id)}, null, null, null);
		boolean found = (cursor != null && cursor.getCount() > 0);
		if (cursor != null)
		{
			cursor.close();
		}
		return found;
	}
	
	public static void add(int photo_id, int camera_id, String datetime, int jdate, boolean hi_res)
	{
		// Works as an upsert keyed on photo_id. An existing row is overwritten with every value
		// below, which resets new to 1, archive to 0 and download_date to today. So adding an
		// archived photo again puts it back on the purge list.
		int current_jdate = Utilities.getCurrentJDate();
	  ContentValues values = new ContentValues();	         
    values.put("camera_id", camera_id);
    values.put("hi_res", hi_res ? 1 : 0);
    values.put("datetime", datetime);
    values.put("jdate", jdate);
    values.put("download_date", current_jdate);
    values.put("new", 1);
    // not archived by default
    values.put("archive", 0);
    
    SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
    if (!exists(photo_id))
    {
    	// _id is put only for the insert; the update finds the row through its where clause
    	// instead.
    	values.put("_id", photo_id);
    	db.insert(TableName, null, values);
    }
    else
    {
    	db.update(TableName, values, "_id=?", new String[] {String.valueOf(photo_id)});
    }
	}
	
	public static void save(int photo_id)
	{
		// saves a photo by removing from auto-purge (sets archive to true)
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("archive", 1);
    db.update(TableName, values, "_id=?", new String[] {String.valueOf(photo_id)});
	}
	
	public static void delete(int photo_id)
	{
		// look up the camera id for the photo
		int camera_id = getCameraID(photo_id);
		delete(camera_id, photo_id);
	}
	
	public static void delete(int camera_id, int photo_id)
	{
		// deletes a single photo by id
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		// The row is removed first, and then the image file for this camera and photo id pair is
		// removed through StorageAccess.
		db.delete(TableName, "_id = " + photo_id, null);
		
		StorageAccess.deletePhoto(camera_id, photo_id);
	}
	
	public static int getCameraID(int photo_id)
	{
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor cursor = db.query(TableName, new String[] {"_id", "camera_id"}, "_id=?", new String[] {String.valueOf(photo_id)}, null, null, null);
		int camera_id = 0;
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				camera_id = cursor.getInt(cursor.getColumnIndex("camera_id"));
			}
			cursor.close();
		}
		return camera_id;
	}
	
	public static void setNew(int photo_id, boolean isNew)
	{
		// for marking individual items as new or not new
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("new", isNew ? 1 : 0);
    db.update(TableName, values, "_id=?", new String[] {String.valueOf(photo_id)});
	}
	
	public static void markAllAsViewed(int camera_id)
	{
		// marks all camera photos as old
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("new", 0);
		// A camera_id of 0 means every camera here, not a single camera with id 0.
		if (camera_id == 0)
		{
			// mark all for all cameras
			db.update(TableName, values, null, null);
		}
		else
		{
			// mark all for individual camera
			db.update(TableName, values, "camera_id=?", new String[] { String.valueOf(camera_id) });
		}
	}
	
	public static int getNewCount(int camera_id)
	{
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		// count(*) always yields exactly one row, so moving to the first row and reading column 0
		// is enough. A camera with no new photos gives 0.
		Cursor cursor = db.rawQuery("select count(*) from photos where camera_id=" + String.valueOf(camera_id) + " and new=1", null);
    cursor.moveToFirst();
    int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	public static int getCount(int camera_id)
	{
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from photos where camera_id=" + String.valueOf(camera_id), null);
    cursor.moveToFirst();
    int count = cursor.getInt(0);
		cursor.close();
		return count;
	}
	
	/**
	 * Returns unarchived photos whose download_date is before jDatePurge, ordered by camera and
	 * then by id, so photos kept through save are never listed. For example, with jDatePurge at
	 * day 100, a photo downloaded on day 99 is returned and one from day 100 is not.
	 */
	public static Cursor getPhotosForPurging(int jDatePurge)
	{
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		Cursor cursor = db.query(TableName, new String[] {"_id", "camera_id"}, "download_date < ? and archive = 0", new String[] {String.valueOf(jDatePurge)}, null, null, "camera_id, _id");
    if (cursor != null)
    {
        cursor.moveToFirst();
    }
    return cursor;
	}
	
}
