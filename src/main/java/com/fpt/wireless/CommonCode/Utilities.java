/*
 * Shared static helpers for the app. They send in-app broadcasts under one action string with a
 * type extra, and post and cancel system notifications tied to per-camera counters in the Cameras
 * table. They also convert calendar dates to integer year-plus-day-of-year values, and handle
 * sizes, screen measures, dialogs, toasts, SMS and launcher badges. Senders and receivers share
 * the key constants declared at the top, so a receiver tells message kinds apart by the
 * BROADCAST_TYPE extra. Each notification kind posts under a fixed ID, so a new one replaces the
 * old rather than stacking, and the matching cancel methods also reset the stored counters.
 */
package com.fpt.wireless.CommonCode;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.FPTApplication;
import com.fpt.wireless.MainActivity;
import com.fpt.wireless.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Utilities {

	/**
	 * Action string shared by every broadcast built here; a receiver must register for this action
	 * to get any of the four message kinds.
	 */
	public static final String INTENT_SERVICE_NOTIFICATION = "Intent Service Notification";
	/**
	 * Extra key whose value is one of the BT_ constants below and decides which other extras the
	 * broadcast carries.
	 */
	public static final String BROADCAST_TYPE = "Broadcast Type";
	public static final String BT_NEW_PHOTO = "New Photo";
	public static final String BT_NEW_STATUS_RPT = "New Status Report";
	public static final String BT_SHOW_DIALOG = "Show Dialog";
	public static final String BT_ACCESS_DENIED = "Access Denied";
	public static final String CAMERA_ID = "Camera ID";
	public static final String PHOTO_ID = "Photo ID";
	public static final String TITLE = "Title";
	public static final String MESSAGE = "Message";
	/**
	 * Fixed notification IDs: posting again with the same ID replaces the shown notification, and
	 * cancelNotification takes the same ID to remove it.
	 */
	public static final int NEW_PHOTO_NOTIFICATION_ID = 100;	
	public static final int NEW_STATUS_REPORT_NOTIFICATION_ID = 200;
	public static final int DOWNLOADING_NOTIFICATION_ID = 300;

    /**
     * Asks the receiving screen to show a dialog, passing the text in the TITLE and MESSAGE
     * extras.
     */
    public static void broadcastDialogMessage(Context context, String title, String message) {
        Intent i = new Intent(INTENT_SERVICE_NOTIFICATION);
        i.putExtra(BROADCAST_TYPE, BT_SHOW_DIALOG);
        i.putExtra(TITLE, title);
        i.putExtra(MESSAGE, message);
        context.sendBroadcast(i);
    }

    /**
     * CAMERA_ID and PHOTO_ID go in as int extras, so a receiver has to read them back as ints.
     */
    public static void broadcastNewPhotoMessage(Context context, int cameraID, int photoID) {
        Intent i = new Intent(INTENT_SERVICE_NOTIFICATION);
        i.putExtra(BROADCAST_TYPE, BT_NEW_PHOTO);
        i.putExtra(CAMERA_ID, cameraID);
        i.putExtra(PHOTO_ID, photoID);
        context.sendBroadcast(i);
    }

    public static void broadcastNewStatusRptMessage(Context context, int cameraID) {
        Intent i = new Intent(INTENT_SERVICE_NOTIFICATION);
        i.putExtra(BROADCAST_TYPE, BT_NEW_STATUS_RPT);
        i.putExtra(CAMERA_ID, cameraID);
        context.sendBroadcast(i);
	}

	/**
	 * Marks that authentication is needed even when no broadcast goes out; the broadcast itself
	 * fires only while a main activity is set, and at most once per day.
	 */
	public static void broadcastAccessDeniedMessage(int cameraID) {
		Settings.setNeedToAuthenticate(true);
		if (FPTApplication.mainActivity != null) {
			// only let these messages generate once per day
			if (Utilities.getCurrentJDate() > Settings.getLastAccessDeniedDate()) {
				// Today's value is stored before sending, so later calls on the same day fail the
				// check above; a later day always gives a larger integer, so a plain greater-than
				// comparison works.
				Settings.setLastAccessDeniedDate(Utilities.getCurrentJDate());
				Intent i = new Intent(INTENT_SERVICE_NOTIFICATION);
				i.putExtra(BROADCAST_TYPE, BT_ACCESS_DENIED);
				i.putExtra(CAMERA_ID, cameraID);
				// Sent through the stored activity because this method takes no context of its
				// own.
				FPTApplication.mainActivity.sendBroadcast(i);
			}
		}
	}
	
	/**
	 * Bumps this camera's status report counter, then builds the message from every camera whose
	 * counter is above zero, one description per line. The single notification therefore lists all
	 * cameras with unseen reports.
	 */
	public static void sendNewStatusReportNotification(int cameraID) {
		
		Cameras cam = new Cameras(FPTApplication.getAppContext());
		cam.incNotifications(cameraID, "status_rpt_notifications");
		Cursor c = cam.getCameras("status_rpt_notifications > 0", null, null, null);
		String msg = "";
		int count = 0;
		if (c != null) {
			count = c.getCount();
			while (!c.isAfterLast()) {
				msg = msg + c.getString(c.getColumnIndex("description")) + " \r\n";
				c.moveToNext();
			}
			c.close();
		}
		
		// The title is plural when more than one camera has pending reports: a count of 2 gives
		// "New Camera Status Reports Received".
		String title = "New Camera Status Report" + ((count > 1) ? "s" : "") + " Received";
		// Sound is always on for status reports, while photo notifications follow the user's sound
		// setting.
		sendNotification(NEW_STATUS_REPORT_NOTIFICATION_ID, title, msg, true);
	}
	
	public static void sendNewPhotoNotification(String msg) {
		
		String title = "New " + FPTApplication.applicationID + " Photo Available";
		sendNotification(NEW_PHOTO_NOTIFICATION_ID, title, msg, Settings.getNewPhotoPlaySound());
	}
	
	/**
	 * Tapping opens MainActivity and auto-cancel then removes the notification; the big text style
	 * lets long, multi-line messages expand.
	 */
	private static void sendNotification(int notificationID, String title, String msg, boolean playSound) {
		
		Context context = FPTApplication.getAppContext();
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		
		mBuilder.setSmallIcon(R.drawable.ic_launcher);		
		mBuilder.setContentTitle(title);
		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		mBuilder.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);
		if (playSound) {
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mBuilder.setSound(soundUri);
		}
		mBuilder.setAutoCancel(true);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(notificationID, mBuilder.build());

	}
		
	/**
	 * Posts or updates the single download notification, and does nothing when the user has turned
	 * photo notifications off. While incomplete it shows an animated icon and a spinning progress
	 * bar; once complete it swaps in the normal icon and plays the optional sound.
	 */
	public static void sendDownloadNotification(String title, String msg, boolean complete) {
		
		if (Settings.getNewPhotoShowNotification()) {
			Context context = FPTApplication.getAppContext();
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, MainActivity.class), 0);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			
			if (complete) {
				mBuilder.setSmallIcon(getNotificationIcon());
				if (Settings.getNewPhotoPlaySound()) {
					Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					mBuilder.setSound(soundUri);
				}
			} else {
				mBuilder.setSmallIcon(R.drawable.download_animation);	
			}
			mBuilder.setContentTitle(title);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
			mBuilder.setContentText(msg);
			mBuilder.setContentIntent(contentIntent);
			// With max and progress both 0, passing indeterminate true shows a spinning bar, while
			// passing false removes the bar from the notification.
			mBuilder.setProgress(0, 0, !complete);
			
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
			mNotificationManager.notify(DOWNLOADING_NOTIFICATION_ID, mBuilder.build());
		}
	}	
	   
    /**
     * From Lollipop on the dedicated notification drawable is used; earlier versions fall back to
     * the launcher icon.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.notification : R.drawable.ic_launcher;
    }
    
    
	/**
	 * Also zeroes the status_rpt_notifications counters, so the next report starts a fresh camera
	 * list.
	 */
	public static void cancelNewStatusReportNotification() {
		
		cancelNotification(NEW_STATUS_REPORT_NOTIFICATION_ID);					
		new Cameras(FPTApplication.getAppContext()).clearNotifications("status_rpt_notifications");
	}
	
	public static void cancelNewPhotoNotification() {
		
		cancelNotification(NEW_PHOTO_NOTIFICATION_ID);	
		new Cameras(FPTApplication.getAppContext()).clearNotifications("photo_notifications");
	}
	
	/**
	 * Resets the stored download count and clears the launcher badge, so both match the dismissed
	 * notification.
	 */
	public static void cancelDownloadNotification() {
		
		cancelNotification(DOWNLOADING_NOTIFICATION_ID);
		Settings.setPhotoDownloadCount(0);
        Utilities.RemoveBadge();
		
	}
	
	public static void cancelNotification(int notificationID) {
		
		NotificationManager mNotificationManager = (NotificationManager) FPTApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(notificationID);
	}
	
	/**
	 * Returns today as an int made of the four-digit year followed by the three-digit day of year.
	 */
	public static int getCurrentJDate() {
		Calendar cal = Calendar.getInstance();		
		return calendarToJDate(cal);		
	}

	/**
	 * A negative count moves backwards, and Calendar.add rolls over month and year ends: adding 1
	 * on a year's last day gives the next year with day 001.
	 */
	public static int getTodayPlusDaysJDate(int days) {
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, days);
		return calendarToJDate(cal);
	}

	/**
	 * Parses with the given SimpleDateFormat pattern in the default time zone; unparsable input is
	 * logged and yields 0.
	 */
	public static int stringToJDate(String format, String date) {
		int result;
		
		try {
			Calendar cal = Calendar.getInstance(); 
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			cal.setTime(sdf.parse(date));
			result = calendarToJDate(cal);

		} catch (ParseException e) {
			FPTLog.error("Utilities.stringToJDate: " + e.getMessage());
			result = 0;
		}
		
		return result;
	}
	
	public static int calendarToJDate(Calendar cal) {
		// The day of year is zero-padded to three digits so that values compare in date order: day
		// 7 is written 007 after the year, and day 45 is written 045.
		String sJDate = String.valueOf(cal.get(Calendar.YEAR)) + String.format("%03d", cal.get(Calendar.DAY_OF_YEAR));
		int result;
		try {
			// Seven digits always fit in an int; the catch only logs and returns 0 if parsing ever
			// fails.
			result = Integer.parseInt(sJDate);
		} catch (NumberFormatException e) {
			FPTLog.error("Utilities.calendarToJDate: "+e.getMessage());
			result = 0;
		}
		
		return result;
	}
	
	
	/**
	 * Picks the largest unit the size exceeds and divides by 1.024E09, 1.024E06 or 1024, keeping
	 * two decimals. For example, 2048 gives "2.00K" and 3.0E06 gives "2.93MB". A size of 1024 or
	 * less is printed as a raw double, so 500 gives "500.0bytes".
	 */
	public static String getDiskSize(double size) {
		try {
			double gb;
			double mb;
			double k;
			String sDiskSize;
			if (size > 1.024E09) {
				gb = size / 1.024E09;
				sDiskSize = String.format("%.2f", gb) + "GB";
			} else if (size > 1.024E06) {
				mb = size / 1.024E06;
				sDiskSize = String.format("%.2f", mb) + "MB";
			} else if (size > 1024) {
				k = size / 1024;
				sDiskSize = String.format("%.2f", k) + "K";
			} else {
				sDiskSize = String.valueOf(size) + "bytes";
			}
			return sDiskSize;
		} catch (Exception e) {
			FPTLog.error("Utilities.getDiskSize: " + e.getMessage());
			return "";
		}
	}

	/**
	 * Checks only the Wi-Fi network's state, so a device connected through mobile data alone
	 * returns false.
	 */
	public static boolean isConnectedToWiFi() {

		ConnectivityManager manager = (ConnectivityManager) FPTApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);		
		NetworkInfo mWiFi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mWiFi.isConnected();
	}
	
	/**
	 * Shows a non-cancelable alert whose single OK button just closes it; the context has to be
	 * one that can host a dialog.
	 */
	public static void showDialog(Context context, String sTitle, String sMsg) {

		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(sTitle);
		adb.setMessage(sMsg);
		adb.setCancelable(false);
		adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Nothing to do
			}
		});
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.show();

	}
	
	/**
	 * Shows the quick_tip_dialog layout with no title bar, at 320 by 320 dp. Because it is not
	 * cancelable, it closes only through its own close view.
	 */
	public static void showQuickTip(Context context, String sTip) {
		
		final Dialog dlgQuickTip = new Dialog(context);
		dlgQuickTip.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgQuickTip.setContentView(R.layout.quick_tip_dialog);
		TextView tvTip = (TextView) dlgQuickTip.findViewById(R.id.tvTip);
		TextView btnClose = (TextView) dlgQuickTip.findViewById(R.id.btnClose);
		
		tvTip.setText(sTip);
		
		dlgQuickTip.setCancelable(false);
		Window window = dlgQuickTip.getWindow();
		// The size is set on the window after setContentView, so it overrides the layout's own
		// size.
		window.setLayout(DIPtoPixels(320), DIPtoPixels(320));
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				dlgQuickTip.dismiss();
				
			}
		});
		
		dlgQuickTip.show();
		
	}
	
	/**
	 * Converts dp to pixels using the app's display density and truncates the result: 320 dp at
	 * density 2.0 gives 640.
	 */
	public static int DIPtoPixels(int dips) {   
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, FPTApplication.getAppContext().getResources().getDisplayMetrics());   
	}
	
	public static int getScreenWidthInDP(Activity activity) {
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Divides pixels by density and rounds: 1080 pixels at density 2.625 give 411 dp.
		int width = Math.round((float) displaymetrics.widthPixels / displaymetrics.density);
		
		return width;
	}
	
	public static int getScreenHeightInDP(Activity activity) {
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = Math.round((float) displaymetrics.heightPixels / displaymetrics.density);
		
		return height;
	}
	
	/**
	 * Formats width first, then height, e.g. "411dp X 731dp".
	 */
	public static String getScreenDimensionsInDP(Activity activity) {
		
		return String.valueOf(getScreenWidthInDP(activity))+"dp X "+String.valueOf(getScreenHeightInDP(activity))+"dp";
	}
	
	public static void ToastShort(String sMsg) {
		Toast.makeText(FPTApplication.getAppContext(), sMsg, Toast.LENGTH_SHORT).show();
	}
	
	public static void ToastLong(String sMsg) {
		Toast.makeText(FPTApplication.getAppContext(), sMsg, Toast.LENGTH_LONG).show();
	}
	
    /**
     * True when the device has any phone radio type; SIM state and permissions are not checked.
     */
    public static boolean CanSendSMS() {
    	
		TelephonyManager manager = (TelephonyManager) FPTApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    	
    	return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }	
	
	/**
	 * Sends a single text with no sent or delivery callbacks, so the caller gets no confirmation.
	 */
	public static void SendSMS(String phoneNbr, String sMsg) {
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(phoneNbr, null, sMsg, null, null);		
	}

    /**
     * Sets the launcher icon badge through the ShortcutBadger library.
     */
    public static void SetBadge(int badgeCount) {
        ShortcutBadger.applyCount(FPTApplication.getAppContext(), badgeCount);
    }

    public static void RemoveBadge() {
        ShortcutBadger.removeCount(FPTApplication.getAppContext());
    }
}
