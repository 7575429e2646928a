/*
 * Keeps app preferences as key/value text rows in the SQLite "settings" table, and every typed
 * accessor converts its value to and from a string. Writes go through "insert or replace" with the
 * existing row's _id looked up by key, so rewriting a key overwrites that key's row instead of
 * adding a second one. The AES key, selected camera ID and selected camera description are also
 * cached in FPTApplication static fields. Their getters query the database only while the cache
 * holds its unset marker (empty string or -1). initialize seeds six keys with "true".
 */
package com.fpt.wireless.DBModels;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fpt.wireless.FPTApplication;

public class Settings {

	/**
	 * Used only by the read query in getString; the write statements name the table "settings"
	 * literally, so a rename must change both.
	 */
	private final static String TableName = "settings";
	
	/**
	 * Runs on the database handle passed in rather than one from FPTDBHelper. Because it uses
	 * "insert or replace", each call resets these six keys to true even if the user has changed
	 * them.
	 */
	public static void initialize(SQLiteDatabase db) {
		
		String[] keys = new String[]{
			"NewPhotoAutoDownload", "NewPhotoWiFiOnly", 
			"NewPhotoShowNotification", "NewPhotoPlaySound",
			"SinglePhotoConfirmDelete", "SinglePhotoConfirmHiResRequest"
		};
		
		// Matched to keys by index, so both arrays must keep the same length and order.
		String[] values = new String[]{
			String.valueOf(true), String.valueOf(true),
			String.valueOf(true), String.valueOf(true),
			String.valueOf(true), String.valueOf(true)
		};
		
		for (int i=0; i < keys.length; i++) {
			// The key and value are spliced into the SQL text between single quotes, so any key
			// added above must not contain a quote character. The subquery supplies the current
			// _id for that key, or null when the key has no row yet.
			String sql = "insert or replace into settings (_id, key, value) values " +
					"((select _id from settings where key = '" + keys[i] + "'), " + 
					"'" + keys[i] + "', " + "'" + values[i] + "')";
			
			db.execSQL(sql);
		}
	}
	
	private static void setString(String key, String value) {
		
		// Null is stored as the empty string, which getInteger later reads as 0 and getBoolean
		// reads as false.
		String s = ((value == null) ? "" : value);
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getWritableDatabase();
	    
		// Bound arguments are used here, and the key is bound twice: once for the _id subquery and
		// once for the key column.
		String sql = "insert or replace into settings (_id, key, value) values " +
				"((select _id from settings where key = ?), ?, ?)";
		db.execSQL(sql, new Object[]{key, key, s});
	}
	
	private static String getString(String key) {
		return getString(key, "");
	}
	
	/**
	 * defaultValue is returned only when no row matches. A row that exists wins even if its value
	 * is the empty string. The cursor is closed whether or not a row was found.
	 */
	private static String getString(String key, String defaultValue) {
		SQLiteDatabase db = FPTDBHelper.getInstance(FPTApplication.getAppContext()).getReadableDatabase();
		String value = defaultValue;
		
		Cursor cursor = db.query(TableName, new String[]{"key", "value"},
				"key=?", new String[]{key}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				value = cursor.getString(cursor.getColumnIndex("value"));
			}
			cursor.close();
		}
		
		return value;
	}
	
	private static void setInteger(String key, int value) {
		
		setString(key, String.valueOf(value));
	}
	
	/**
	 * Returns 0 when the row is missing, empty or not a number. For example, "42" gives 42, while
	 * "abc" gives 0 because the NumberFormatException is swallowed.
	 */
	private static int getInteger(String key) {
		String value = getString(key);
		int i = 0;
		if (!value.isEmpty()) {
			try {
				i = Integer.parseInt(value);
			} catch (NumberFormatException ex) {} 
		}
		return i;
	}
	
	// Public Methods
	
	public static void setBoolean(String key, boolean value) {
		
		setString(key, String.valueOf(value));
	}
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so a missing key (read as
	 * "") gives false.
	 */
	public static boolean getBoolean(String key) {
		String value = getString(key);
		return Boolean.parseBoolean(value);
	}
	
	/**
	 * The default applies only when no row exists. A stored empty value still gives false, even
	 * with a default of true.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, String.valueOf(defaultValue));
		return Boolean.parseBoolean(value);
	}
	
	// AES Key
	
	public static void setAESKey(String value) {
		
		// Skips the database write when the value matches the cached key. The cache is updated
		// before the row is written.
		if (!value.equals(FPTApplication.aesKey)) {
			FPTApplication.aesKey = value;
			setString("AESKey", value);
		}
	}
	
	public static String getAESKey() {
		// An empty cache is treated as not yet loaded. If the stored key is also empty, every call
		// repeats the query.
		if (FPTApplication.aesKey.isEmpty()) {
			FPTApplication.aesKey = getString("AESKey");
		}
		return FPTApplication.aesKey;
	}
	
	// Mobile ID
	
	public static void setMobileID(int value) {
		setInteger("MobileID", value);
	}
	
	public static int getMobileID() {
		return getInteger("MobileID");
	}

	// GCM Registration ID
	
	public static void setGCMRegistrationID(String value) {
		setString("GCMRegistrationID", value);
	}
	
	public static String getGCMRegistrationID() {
		return getString("GCMRegistrationID");
	}
	
	// GCM Registered App Version
	
	public static void setGCMRegisteredAppVersion(int value) {
		setInteger("GCMRegisteredAppVersion", value);
	}
	
	public static int getGCMRegisteredAppVersion() {
		return getInteger("GCMRegisteredAppVersion");
	}
	
	// Update Wireless Server
	
	public static void setUpdateWirelessServer(boolean value) {
		setBoolean("UpdateWirelessServer", value);
	}
	
	public static boolean getUpdateWirelessServer() {
		return getBoolean("UpdateWirelessServer");
	}
	
	// Need To Authenticate
	
	public static void setNeedToAuthenticate(boolean value) {
		setBoolean("NeedToAuthenticate", value);
	}
	
	public static boolean getNeedToAuthenticate() {
		return getBoolean("NeedToAuthenticate");
	}
	
	// Show System Log
	
	public static void setShowSystemLog(boolean value) {
		setBoolean("ShowSystemLog", value);
	}
	
	public static boolean getShowSystemLog() {
		return getBoolean("ShowSystemLog");
	}
	
	// Auto-Download New Photos by Camera (vs Single)

	public static void setNewPhotoAutoDownloadPerCamera(boolean value) {
		setBoolean("NewPhotoAutoDownloadPerCamera", value);
	}
	
	public static boolean getNewPhotoAutoDownloadPerCamera() {
		return getBoolean("NewPhotoAutoDownloadPerCamera");
	}
	
	// Auto-Download New Photos

	public static void setNewPhotoAutoDownload(boolean value) {
		setBoolean("NewPhotoAutoDownload", value);
	}
	
	public static boolean getNewPhotoAutoDownload() {
		return getBoolean("NewPhotoAutoDownload");
	}

	/**
	 * Builds a per-camera key; for example, camera 12 uses "12-AutoDownload".
	 */
	public static void setAutoDownload(int cameraID, boolean value) {
		setBoolean(String.valueOf(cameraID) + "-" + "AutoDownload", value);
	}
	
	/**
	 * The global NewPhotoAutoDownload value is the base. Only when per-camera mode is on does the
	 * camera's own row count, with the global value as its fallback. Example: global true,
	 * per-camera on, row "12-AutoDownload" = "false" gives false for camera 12, and a camera with
	 * no row gives true.
	 */
	public static boolean getAutoDownload(int cameraID) {
		boolean ad = getNewPhotoAutoDownload();
		if (getNewPhotoAutoDownloadPerCamera()) {
			ad = getBoolean(String.valueOf(cameraID) + "-" + "AutoDownload", ad);
		}
		return ad;
	}

	// Auto-Download WiFi Only
	
	public static void setNewPhotoWiFiOnly(boolean value) {
		setBoolean("NewPhotoWiFiOnly", value);
	}
	
	public static boolean getNewPhotoWiFiOnly() {
		return getBoolean("NewPhotoWiFiOnly");
	}
	
	// Show Notification of New Photos
	
	public static void setNewPhotoShowNotification(boolean value) {
		setBoolean("NewPhotoShowNotification", value);
	}
	
	public static boolean getNewPhotoShowNotification() {
		return getBoolean("NewPhotoShowNotification");
	}
	
	// Play Sound on New Photos
	
	public static void setNewPhotoPlaySound(boolean value) {
		setBoolean("NewPhotoPlaySound", value);
	}
	
	public static boolean getNewPhotoPlaySound() {
		return getBoolean("NewPhotoPlaySound");
	}
	
	// Selected Camera ID
	
	public static void setSelectedCameraID(int value) {
		// The cache is set before the row is written, and then the description is refreshed from
		// Cameras.getDescription so the cached ID and description stay paired.
		FPTApplication.selectedCameraID = value;
		setInteger("SelectedCameraID", value);
		
		setSelectedCameraDesc(Cameras.getDescription(value));
	}
	
	public static int getSelectedCameraID() {
		// -1 marks the cache as unloaded. A missing row loads 0, which ends further queries.
		if (FPTApplication.selectedCameraID == -1) {
			FPTApplication.selectedCameraID = getInteger("SelectedCameraID");
		}
		return FPTApplication.selectedCameraID;
	}
	
	// Selected Camera Description
	
	public static void setSelectedCameraDesc(String value) {
		FPTApplication.selectedCameraDesc = value;
		setString("SelectedCameraDesc", value);
	}

	public static String getSelectedCameraDesc() {
		// Same lazy load as the camera ID, but the empty string is the unset marker.
		if (FPTApplication.selectedCameraDesc.isEmpty()) {
			FPTApplication.selectedCameraDesc = getString("SelectedCameraDesc");
		}
		return FPTApplication.selectedCameraDesc;
	}
	
	// Photo Viewer Grid Mode
	
	public static void setPhotoViewerGridMode(boolean value) {
		setBoolean("PhotoViewerGridMode", value);
	}
	
	public static boolean getPhotoViewerGridMode() {
		return getBoolean("PhotoViewerGridMode");
	}
	
	// Single Photo Confirm Delete
	
	public static void setSinglePhotoConfirmDelete(boolean value) {
		setBoolean("SinglePhotoConfirmDelete", value);
	}
	
	public static boolean getSinglePhotoConfirmDelete() {
		return getBoolean("SinglePhotoConfirmDelete");
	}
	
	// Single Photo Confirm Hi-Res Request
	
	public static void setSinglePhotoConfirmHiResRequest(boolean value) {
		setBoolean("SinglePhotoConfirmHiResRequest", value);
	}
	
	public static boolean getSinglePhotoConfirmHiResRequest() {
		return getBoolean("SinglePhotoConfirmHiResRequest");
	}
	
	// User Has Opened Drawer
	
	public static void setUserHasOpenedDrawer(boolean value) {
		setBoolean("UserHasOpenedDrawer", value);
	}
	
	public static boolean getUserHasOpenedDrawer() {
		return getBoolean("UserHasOpenedDrawer");
	}
	
	// Photo Download Count
	
	public static void setPhotoDownloadCount(int value) {
		setInteger("PhotoDownloadCount", value);
	}
	
	public static int getPhotoDownloadCount() {
		return getInteger("PhotoDownloadCount");
	}
	
	/**
	 * Reads and then writes in two separate statements. Example: a stored 4 is rewritten as 5 and
	 * 5 is returned; a missing count starts from 0, so the first call returns 1.
	 */
	public static int incPhotoDownloadCount() {
		int i = getPhotoDownloadCount() + 1;
		setPhotoDownloadCount(i);
		return i;
	}
	
	// Converted Tiny Folders
	
	public static void setConvertedTinyFolders(boolean value) {
		setBoolean("ConvertedTinyFolders", value);
	}
	
	public static boolean getConvertedTinyFolders() {
		return getBoolean("ConvertedTinyFolders");
	}
	
	// User Has Selected Auth
	
	public static void setUserSelectedAuth(boolean value) {
		setBoolean("UserSelectedAuth", value);
	}
	
	public static boolean getUserSelectedAuth() {
		return getBoolean("UserSelectedAuth");
	}

	// User Has Added Auth

	public static void setUserAddedAuth(boolean value) {
		setBoolean("UserAddedAuth", value);
	}

	public static boolean getUserAddedAuth() {
		return getBoolean("UserAddedAuth");
	}
	
	// User Has Authenticated
	
	public static void setUserHasAuthenticated(boolean value) {
		setBoolean("UserHasAuthenticated", value);
	}
	
	public static boolean getUserHasAuthenticated() {
		return getBoolean("UserHasAuthenticated");
	}
	
	// User Has Long Clicked Photo
	
	public static void setUserHasLongClickedPhoto(boolean value) {
		setBoolean("UserHasLongClickedPhoto", value);
	}
	
	public static boolean getUserHasLongClickedPhoto() {
		return getBoolean("UserHasLongClickedPhoto");
	}
	
	// User Has Tapped To Select Photo
	
	public static void setUserHasTappedToSelectPhoto(boolean value) {
		setBoolean("UserHasTappedToSelectPhoto", value);
	}
	
	public static boolean getUserHasTappedToSelectPhoto() {
		return getBoolean("UserHasTappedToSelectPhoto");
	}
	
	// User Has Tapped To View Full Photo
	
	public static void setUserHasTappedToViewFullPhoto(boolean value) {
		setBoolean("UserHasTappedToViewFullPhoto", value);
	}
	
	public static boolean getUserHasTappedToViewFullPhoto() {
		return getBoolean("UserHasTappedToViewFullPhoto");
	}
	
	// User Has Double Tapped Photo
	
	public static void setUserHasDoubleTappedPhoto(boolean value) {
		setBoolean("UserHasDoubleTappedPhoto", value);
	}
	
	public static boolean getUserHasDoubleTappedPhoto() {
		return getBoolean("UserHasDoubleTappedPhoto");
	}
	
	// Auto Purge Days
	
	public static void setAutoPurgeDays(int value) {
		setInteger("AutoPurgeDays", value);
	}
	
	public static int getAutoPurgeDays() {
		return getInteger("AutoPurgeDays");
	}
	
	// Last Auto Purge Date
	
	public static void setLastAutoPurgeDate(int value) {
		setInteger("LastAutoPurgeDate", value);
	}
	
	public static int getLastAutoPurgeDate() {
		return getInteger("LastAutoPurgeDate");
	}
	
	// Last Access Denied Date
	
	public static void setLastAccessDeniedDate(int value) {
		setInteger("LastAccessDeniedDate", value);
	}
	
	public static int getLastAccessDeniedDate() {
		return getInteger("LastAccessDeniedDate");
	}
	
	// MEID
	
	public static void setMEID(String value) {
		setString("MEID", value);
	}
	
	public static String getMEID() {
		return getString("MEID");
	}
}
