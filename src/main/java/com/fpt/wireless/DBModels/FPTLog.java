/*
 * Records app messages in two places: each info or error call writes to the Android log under the
 * application ID and inserts a row into the log table through the shared FPTDBHelper. Error calls
 * also keep the message in FPTApplication.lastError. getAll, clearAll and clear read and prune
 * that table. appendLog is a separate path that appends plain text lines to a file on external
 * storage.
 */
package com.fpt.wireless.DBModels;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.FPTApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FPTLog
{
	private static final String TableName = "log";
	
	public static void info(String log_string, Context context)
	{
    Log.i(FPTApplication.applicationID, log_string);
    addLog(log_string, false, context);
	}
	
  public static void info(String log_string)
  {
  	// convenience method
  	info(log_string, FPTApplication.getAppContext());
  }
  
  /**
   * Appends one line per call to camsettings.dat in the public Pictures directory, under a folder
   * named by the application ID. The writer opens in append mode so earlier lines are kept, and IO
   * failures are only printed, never thrown to the caller.
   */
  public static void appendLog(String text)
  {       
     File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + FPTApplication.applicationID + "/" + "camsettings" + ".dat");
     if (!logFile.exists())
     {
        try
        {
           logFile.createNewFile();
        }
        catch (IOException e)
        {
           e.printStackTrace();
        }
     }
     try
     {
        //BufferedWriter for performance, true to set append to file flag
        BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
        buf.append(text);
        buf.newLine();
        buf.flush();
        buf.close();
     }
     catch (IOException e)
     {
        e.printStackTrace();
     }
  }
  
  public static void error(String error_string, Context context)
  {
  	FPTApplication.lastError = error_string;
    Log.e(FPTApplication.applicationID, error_string);
    addLog(error_string, true, context);
  }
  
  public static void error(String error_string)
  {
  	// convenience method
  	FPTApplication.lastError = error_string;
    Log.e(FPTApplication.applicationID, error_string);
    addLog(error_string, true, FPTApplication.getAppContext());
  }
	
	/**
	 * datetime holds a readable local timestamp for display, while jdate holds the day number that
	 * clear uses to prune by age. error is stored as 1 or 0.
	 */
	public static void addLog(String message, boolean error, Context context)
	{
		Date date = new Date();
		String sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

    FPTDBHelper dbHelper = FPTDBHelper.getInstance(context);
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    
    ContentValues values = new ContentValues();
    values.put("datetime", sDate);
    values.put("jdate", Utilities.getCurrentJDate());
    values.put("error", error ? 1 : 0);
    values.put("message", message);
    
    db.insert(TableName, null, values);
	}
	
	/**
	 * Returns rows with the highest _id first, with the cursor already on its first row. The
	 * caller must close it, and jdate is not among the selected columns.
	 */
	public static Cursor getAll()
	{
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getReadableDatabase();
		Cursor cursor = db.query(TableName, new String[] {"_id", "datetime", "error", "message"}, null, null, null, null, "_id desc");
    if (cursor != null)
    {
        cursor.moveToFirst();
    }
    return cursor;
	}
	
	public static void clearAll()
	{
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		db.delete(TableName, null, null);
	}
	
	/**
	 * Deletes rows whose jdate is strictly below the value Utilities.getTodayPlusDaysJDate returns
	 * for -greaterThanDaysOld, so rows dated exactly on that cutoff are kept.
	 */
	public static void clear(int greaterThanDaysOld)
	{
		int jDate = Utilities.getTodayPlusDaysJDate(-greaterThanDaysOld);
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
		db.delete(TableName, "jdate < ?", new String[] {String.valueOf(jDate)});
	}
}
