/*
 * Creates and migrates the app's SQLite schema through one cached helper that the other DBModels
 * classes share. onCreate builds the version-1 tables, seeds settings, then replays every upgrade
 * step from version 1, so fresh installs and upgraded installs end with the same schema. Each
 * UpgradeNNNN step runs only when the stored version is below its own number. onUpgrade calls them
 * in ascending order, so later steps can rely on columns and tables added by earlier ones.
 */
package com.fpt.wireless.DBModels;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.FPTApplication;

public class FPTDBHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so each bump needs
	 * a matching UpgradeNNNN step added to onUpgrade.
	 */
	public static final int DATABASE_VERSION = 4;
	
	private static FPTDBHelper helperInstance = null;
	/**
	 * The helper caches the application context rather than the caller's, so the shared instance
	 * does not hold on to an activity.
	 */
	public static FPTDBHelper getInstance(Context context)
	{
		if (helperInstance == null)
		{
			helperInstance = new FPTDBHelper(context.getApplicationContext());
		}
		return helperInstance;
	}
	
	private FPTDBHelper(Context context)
	{
		super(context, FPTApplication.DATABASE_NAME, null, DATABASE_VERSION);
	}
 
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createTables(db);
		// After the base tables exist, the onUpgrade replay adds archive, download_date,
		// camera_features and send_sms. On an empty database, the photos update in Upgrade0002
		// touches no rows.
		Settings.initialize(db);
		
		// run all the db updates to get the db to the current version in the application
		this.onUpgrade(db, 1, DATABASE_VERSION);
	}
 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// add database upgrade routines here, as needed
		// ever-increasing version numbers
		Upgrade0002(db, oldVersion, newVersion);
		Upgrade0003(db, oldVersion, newVersion);
		Upgrade0004(db, oldVersion, newVersion);
	}
 
	/**
	 * Overriding this with an empty body stops the base class from throwing when the stored
	 * version is higher than DATABASE_VERSION, and the schema is left as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// intentionally does nothing
	}
	
	/**
	 * Builds only the version-1 schema; later columns and tables come from the upgrade steps.
	 * cameras and photos use plain integer primary keys whose values the caller supplies
	 * (Photos.add sets _id), while access_codes, settings and log get autoincremented ids.
	 */
	public void createTables(SQLiteDatabase db)
	{
		String sql = "create table access_codes";
		sql += " (_id integer primary key autoincrement, ";
		sql += " acct_id text not null default '', ";
		sql += " access_code text not null default '', ";
		sql += " status integer default 0) ";
		db.execSQL(sql);
		
		sql = "create table settings";
		sql += " (_id integer primary key autoincrement, ";
		sql += " key text not null default '', ";
		sql += " value text not null default '') ";
		db.execSQL(sql);
		
		sql = "create table cameras";
		sql += " (_id integer primary key, ";
		sql += " active integer default 0, ";
		sql += " description text not null default '', ";
		sql += " module_id text not null default '', ";
		sql += " model text not null default '', ";
		sql += " acct_id integer default 0, ";
		sql += " admin_rights integer default 0, ";
		sql += " photo_notifications integer default 0, ";
		sql += " status_rpt_notifications integer default 0, ";
		sql += " battery integer default 0, ";
		sql += " voltage real default 0, ";
		sql += " signal integer default 0, ";
		sql += " sd_size real default 0, ";
		sql += " sd_freespace real default 0, ";
		sql += " temperature text not null default '', ";
		sql += " firmware text not null default '', ";
		sql += " ip_address text not null default '', ";
		sql += " photos_mtd integer not null default 0, ";
		sql += " photos_lifetime integer not null default 0, ";
		sql += " phone text not null default '', ";
		sql += " status_msg text not null default '', ";
		sql += " status_date text not null default '', ";
		sql += " jdate_rpt_downloaded integer default 0, ";		// used to track whether we've processed or downloaded status report yet or not
		sql += " settings text default '')";

		db.execSQL(sql);
		
		sql = "create table photos";
		sql += " (_id integer primary key, ";
		sql += " camera_id integer default 0, ";
		sql += " hi_res integer default 0, ";			// boolean
		sql += " datetime text not null default '', ";
		sql += " jdate integer default 0, ";
		sql += " new integer default 0) ";
		db.execSQL(sql);
		
		sql = "create table log";
		sql += " (_id integer primary key autoincrement, ";
		sql += " datetime text not null default '', ";
		sql += " jdate integer default 0, ";
		sql += " error integer default 0, ";
		sql += " message text not null default '') ";
		db.execSQL(sql);
	}
	
	private void dropAllTables(SQLiteDatabase db)
	{
		String[] table_names = {"access_codes", "settings", "cameras", "photos", "log"};
		String sql;
		for (String table : table_names)
		{
			sql = "drop table if exists " + table;
			db.execSQL(sql);
		}
	}
	
	/**
	 * The added columns have no default, so existing rows would hold null. The update sets archive
	 * to 0 and download_date to today so that the purge query in Photos, which filters on archive
	 * = 0 and download_date < ?, can match them.
	 */
	private void Upgrade0002(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// add archive and download_date fields to photos
		if (oldVersion < 2)
		{
			db.execSQL("alter table photos add column archive integer ");
			db.execSQL("alter table photos add column download_date integer ");
			
			// set defaults for existing photos
			int jDate = Utilities.getCurrentJDate();
			ContentValues values = new ContentValues();
			values.put("archive", 0);
			values.put("download_date", jDate);
			db.update("photos", values, null, null);
		}
	}
	
	/**
	 * camera_features exists only through this step, so a fresh install gets it when onCreate
	 * replays the upgrades.
	 */
	private void Upgrade0003(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// add camera_features table
		if (oldVersion < 3)
		{	
			String sql = "create table camera_features";
			sql += " (_id integer primary key autoincrement, ";
			sql += " camera_id integer default 0, ";
			sql += "description text not null default '', ";
			sql += " type integer default 0, ";
			sql += " sms_value text not null default '', ";
			sql += " api_action integer default 0, ";
			sql += " requires_admin integer default 0 ) ";
			db.execSQL(sql);
		}
	}
	
	/**
	 * The column default of 0 also fills send_sms in every existing camera row, so no separate
	 * update is needed.
	 */
	private void Upgrade0004(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// send_sms field for cameras
		if (oldVersion < 4)
		{	
			String sql = "alter table cameras add column send_sms integer default 0 ";
			db.execSQL(sql);
		}
	}
	
}
