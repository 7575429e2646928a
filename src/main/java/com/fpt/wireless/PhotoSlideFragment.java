/*
 * Shows the selected camera's photos one per page in a swipeable pager backed by a database
 * cursor, and runs a timed slideshow plus delete, save, share, high-resolution request and
 * download actions from the options menu. Camera selection, delete, save and new-photo broadcasts
 * all lead to loadPhotos, which reopens the cursor, builds a fresh adapter and restores a saved
 * page. photoSelected runs after each load and each page change to clear the current photo's new
 * flag and set menu items from its hi_res and archive columns. The cursor, its column indexes and
 * photoCount are shared by every handler and are refreshed together in loadPhotos.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.CommonCode.StorageAccess;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI_Task;
import com.fpt.wireless.Controls.TouchViewPager;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.services.DownloadPhotosIntentService;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements INotifyEvent so the camera picker dialog can call onNotify with the chosen camera.
 */
public class PhotoSlideFragment extends Fragment implements INotifyEvent {

	private View view;
	private MenuItem miPlaySlide;
	private MenuItem miStopSlide;
	private MenuItem miRequestHiRes;
	private MenuItem miSave;
	private ViewPager viewPager;
	private MainActivity mainActivity;
	private int selectedCameraID;
	/**
	 * Page to restore on the next load; 0 means no restore, and loadPhotos resets it to 0 after
	 * use.
	 */
	private int startingPhotoPosition;
	/**
	 * _id of the photo expected at startingPhotoPosition, used to find it again if rows have
	 * shifted; 0 skips the check.
	 */
	private int startingPhotoID;
	private Handler handler;
	private Runnable runnable;
	/**
	 * Null until the first loadPhotos; each reload closes and replaces it, and onDestroyView
	 * closes it.
	 */
	private Cursor photos = null;
	/**
	 * Column indexes for the current cursor, looked up again on every load.
	 */
	private int idIndex;
	private int hiResIndex;
	private int archiveIndex;
	private int newIndex;
	/**
	 * Row count of the current cursor; the slideshow uses it to decide when to wrap.
	 */
	private int photoCount = 0;
	private PhotoPagerAdapter photoAdapter;
	private BroadcastReceiver notificationBroadcastReceiver;
	/**
	 * Gates the high-resolution request menu item; refreshed whenever a camera is loaded.
	 */
	private boolean canAdminCamera;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must be a MainActivity, otherwise this cast throws.
        mainActivity = (MainActivity) activity;
        mainActivity.onFragmentAttached(NavigationDrawerData.idViewPhotos);
        selectedCameraID = Settings.getSelectedCameraID();
    }	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		selectedCameraID = Settings.getSelectedCameraID();
		setHasOptionsMenu(true);
		Settings.setPhotoViewerGridMode(false);
		Utilities.cancelDownloadNotification();
		// Missing keys read as 0, which opens on the first page with no photo-ID check.
		startingPhotoPosition = getArguments().getInt("PhotoPosition");
		startingPhotoID = getArguments().getInt("PhotoID");
		canAdminCamera = Cameras.canAdmin(selectedCameraID);

		view = inflater.inflate(R.layout.photoslide_fragment, container, false);

		viewPager = (TouchViewPager) view.findViewById(R.id.vpPhotos);
		// Keeps up to three pages built on each side of the current one.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setOnPageChangeListener(new ViewPageListener());

		handler = new Handler();
		// Slideshow step: advance one page, wrapping back to the first, and reschedule
		runnable = new Runnable() {
			public void run() {
				int position = viewPager.getCurrentItem();
				// With 5 photos, position 4 wraps to 0; with 0 photos, 0 >= -1 so the pager stays
				// at 0.
				if (position >= photoCount - 1) {
					position = 0;
				} else {
					position++;
				}
				viewPager.setCurrentItem(position, true);
				// Reschedules itself every 3.5 seconds until stopSlide or onDestroyView removes
				// the pending callback.
				handler.postDelayed(runnable, 3500);
			}
		};

		return view;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Camera ID 0 means none is selected, so the picker opens and photos stays null until its
		// callback runs.
		if (selectedCameraID == 0) {
			selectCamera();
		} else {
			onNotify(selectedCameraID);
		}
	}		
	
	@Override
	public void onStart() {
		super.onStart();
		Utilities.cancelNewPhotoNotification();
		notificationBroadcastReceiver = new NotificationBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"Intent Service Notification");
		// Registered on the activity in onStart and removed in onStop, so broadcasts arrive only
		// while started.
		mainActivity.registerReceiver(notificationBroadcastReceiver, intentFilter);
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		if (notificationBroadcastReceiver != null) {
			mainActivity.unregisterReceiver(notificationBroadcastReceiver);
		}
		Runtime.getRuntime().gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels a pending slideshow step so it cannot touch the pager after the view is gone.
		handler.removeCallbacks(runnable);
		if (photos != null) {
			photos.close();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Items are only added while the navigation drawer is closed, so the item fields can stay
		// null.
		if (!mainActivity.mNavigationDrawerFragment.isDrawerOpen()) {
			inflater.inflate(R.menu.viewphotos_menu, menu);
			menu.findItem(R.id.viewGrid).setVisible(false);
			menu.findItem(R.id.viewFull).setVisible(false);

			miPlaySlide = menu.findItem(R.id.playSlideShow);

			miStopSlide = menu.findItem(R.id.stopSlideShow);
			miStopSlide.setVisible(false);

			miRequestHiRes = menu.findItem(R.id.requestHiRes);
			miRequestHiRes.setVisible(false);

			miSave = menu.findItem(R.id.save);
			miSave.setVisible(false);

			// Download is offered only for a selected camera that does not download automatically.
			menu.findItem(R.id.download).setVisible(
					!Settings.getAutoDownload(Settings.getSelectedCameraID())
							&& Settings.getSelectedCameraID() > 0);

			// The cursor is null before a camera is chosen, so visibility falls back to the
			// defaults above.
			if (photos != null && photos.moveToPosition(viewPager.getCurrentItem())) {
				miRequestHiRes.setVisible(photos.getInt(hiResIndex) == 0 && canAdminCamera);
				miSave.setVisible(photos.getInt(archiveIndex) == 0);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.selectCamera:
			selectCamera();
			break;

		case R.id.delete:
			// Halts the slideshow so the page cannot change while the delete confirmation is open.
			stopSlide();
			if (Settings.getSinglePhotoConfirmDelete()) {
				confirmDelete();
			} else {
				deletePhoto();
			}
			break;

		case R.id.share:
			if (photos != null && photos.moveToPosition(viewPager.getCurrentItem())) {
				// The file path is built from the row's camera_id and _id and shared as a file
				// URI.
				String photoFileName = StorageAccess.getPhotoFileName(photos.getInt(
						photos.getColumnIndex("camera_id")),
						photos.getInt(photos.getColumnIndex("_id")));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpg");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoFileName)));
				startActivity(Intent.createChooser(shareIntent,
						mainActivity.getString(R.string.photo_slide_share_image)));
			}
			break;

		case R.id.viewGrid:
			switchToGridMode();
			break;

		case R.id.requestHiRes:
			stopSlide();
			if (Settings.getSinglePhotoConfirmHiResRequest()) {
				confirmRequest();
			} else {
				requestHiResPhoto();
			}
			break;

		case R.id.playSlideShow:
			startSlide();
			break;

		case R.id.stopSlideShow:
			stopSlide();
			break;

		case R.id.download:
			confirmDownload();
			break;
			
		case R.id.save:
			savePhoto();
			break;

		default:
			// Unhandled IDs go to the superclass; every handled ID returns true.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void confirmDownload() {
		// No dialog is shown when no camera is selected.
		if (selectedCameraID > 0) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int btn) {
					switch (btn) {
					case DialogInterface.BUTTON_POSITIVE:
						// The camera ID is read from Settings again when Yes is tapped, not when
						// the dialog opens.
						DownloadPhotosIntentService.startDownload(view.getContext(),
								Settings.getSelectedCameraID(), true);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setMessage(mainActivity.getString(R.string.photo_slide_download_photos)
					+ Settings.getSelectedCameraDesc() + "?");
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNegativeButton(R.string.no, dialogClickListener);
			builder.show();
		}
	}

	public void switchToGridMode() {
		stopSlide();
		Bundle args = new Bundle();
		// Passes the current page so the grid can open at the same photo.
		args.putInt("PhotoPosition", viewPager.getCurrentItem());
		PhotoGridFragment gridFragment = new PhotoGridFragment();
		gridFragment.setArguments(args);

		FragmentManager frgManager = getFragmentManager();
		frgManager.beginTransaction().replace(R.id.container, gridFragment).commit();
	}

	private void selectCamera() {
		stopSlide();
		CameraDialog cd = new CameraDialog(getActivity());
		// The dialog reports the chosen camera back through onNotify.
		cd.callback = this;
		cd.show();
	}


	@Override
	public void onNotify(int value) {
		// selectedCameraID is re-read from Settings, while the passed value is the camera that
		// gets loaded.
		selectedCameraID = Settings.getSelectedCameraID();
		canAdminCamera = Cameras.canAdmin(selectedCameraID);
		if (!canAdminCamera && miRequestHiRes != null) {
			miRequestHiRes.setVisible(false);
		}
		loadPhotos(value);
	}

	public void loadPhotos(int cameraID) {
		// Closes the previous cursor before replacing it.
		if (photos != null) {
			photos.close();
		}
		photos = new Photos(view.getContext()).getCameraPhotos(cameraID);
		idIndex = photos.getColumnIndex("_id");
		hiResIndex = photos.getColumnIndex("hi_res");
		archiveIndex = photos.getColumnIndex("archive");
		newIndex = photos.getColumnIndex("new");
		photoCount = photos.getCount();

		// Clears the old adapter's loaded and viewed ID sets before it is replaced by one built on
		// the new cursor.
		if (photoAdapter != null) {
			photoAdapter.loadedPhotoIDs.clear();
			photoAdapter.viewedPhotoIDs.clear();
		}

		photoAdapter = new PhotoPagerAdapter(view.getContext(), photos);
		viewPager.setAdapter(photoAdapter);
		Settings.setUserHasTappedToViewFullPhoto(true);

		if (startingPhotoPosition > 0) {
			// Rows may have shifted since the position was saved. If the saved photo moved from
			// position 2 to 3, this scan finds its _id and uses 3. If the _id is not found, the
			// saved position is kept.
			if (startingPhotoID > 0) {
				photos.moveToPosition(startingPhotoPosition);
				if (startingPhotoID != photos.getInt(idIndex)) {
					photos.moveToFirst();
					while (!photos.isAfterLast()) {
						if (startingPhotoID == photos.getInt(idIndex)) {
							startingPhotoPosition = photos.getPosition();
							break;
						}
						photos.moveToNext();
					}
				}
			}
			// ViewPager clamps an index past the end to the last page, as after deleting the final
			// photo.
			viewPager.setCurrentItem(startingPhotoPosition);
			// Cleared so a later reload does not jump back to this page.
			startingPhotoPosition = 0;
			startingPhotoID = 0;
		}
		// Updates the new flag and menu items for whichever page is now current.
		photoSelected();

		// The static flag limits the tip to once per process, and only when there are photos.
		if (photoCount > 0 && FPTApplication.showHowToDoubleTapQuickTip) {
			FPTApplication.showHowToDoubleTapQuickTip = false;
			Utilities.showQuickTip(mainActivity, mainActivity.getString(R.string.photo_slide_tip));
		}
	}

	public void startSlide() {
		if (miPlaySlide != null) {
			miPlaySlide.setVisible(false);
		}

		if (miStopSlide != null) {
			miStopSlide.setVisible(true);
		}
		// Runs the first step at once, so the pager advances immediately and then every 3.5
		// seconds.
		runnable.run();
	}

	public void stopSlide() {
		if (miPlaySlide != null) {
			miPlaySlide.setVisible(true);
		}

		if (miStopSlide != null) {
			miStopSlide.setVisible(false);
		}
		// Removing the callbacks cancels the pending step and does nothing if the slideshow is not
		// running.
		handler.removeCallbacks(runnable);
	}

	public void photoSelected() {
		int photoID;

		// On an empty cursor, moving to position 0 leaves it after the last row, which the check
		// below detects.
		photos.moveToPosition(viewPager.getCurrentItem());
		if (photos.isAfterLast()) {
			if (miRequestHiRes != null) {
				miRequestHiRes.setVisible(false);
			}
			if (miSave != null) {
				miSave.setVisible(false);
			}
		} else {

			photoID = photos.getInt(idIndex);

			// The cursor still holds new = 1 until it is reloaded, so viewedPhotoIDs stops the
			// flag being cleared again for this adapter.
			if (photos.getInt(newIndex) == 1 && !photoAdapter.viewedPhotoIDs.contains(photoID)) {
				Photos.setNew(photoID, false);
				photoAdapter.viewedPhotoIDs.add(photoID);
			}

			if (canAdminCamera && miRequestHiRes != null) {
				miRequestHiRes.setVisible(photos.getInt(hiResIndex) == 0);
			}
			if (miSave != null) {
				miSave.setVisible(photos.getInt(archiveIndex) == 0);
			}
		}
	}

	private class ViewPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			photoSelected();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any manual drag stops the slideshow.
			if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				stopSlide();
			}
		}
	}

	public void confirmDelete() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btn) {
				switch (btn) {
				case DialogInterface.BUTTON_POSITIVE:
					deletePhoto();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.photo_slide_delete_photo);
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNegativeButton(R.string.no, dialogClickListener);
		builder.show();
	}

	public void deletePhoto() {
		// After deleting, the reload keeps the same index, so the following photo moves into view.
		if (photos != null && photos.moveToPosition(viewPager.getCurrentItem())) {
			int pos = viewPager.getCurrentItem();
			int cameraID = photos.getInt(photos.getColumnIndex("camera_id"));
			Photos.delete(cameraID, photos.getInt(photos.getColumnIndex("_id")));
			startingPhotoPosition = pos;
			loadPhotos(cameraID);
		}
	}

	public void savePhoto() {
		if (photos != null) {
			int pos = viewPager.getCurrentItem();
			// Reloading after the save refreshes the archive column, so the save item hides for
			// this photo.
			int cameraID = photos.getInt(photos.getColumnIndex("camera_id"));
			photos.moveToPosition(pos);
			Photos.save(photos.getInt(photos.getColumnIndex("_id")));
			// The current page is kept across the reload.
			startingPhotoPosition = pos;
			loadPhotos(cameraID);
		}
	}

	public void confirmRequest() {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btn) {
				switch (btn) {
				case DialogInterface.BUTTON_POSITIVE:
					requestHiResPhoto();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.photo_grid_hi_res) + "?");
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNegativeButton(R.string.no, dialogClickListener);
		builder.show();
	}

	public void requestHiResPhoto() {
		if (photos != null) {
			int pos = viewPager.getCurrentItem();
			photos.moveToPosition(pos);

			ArrayList<Integer> aPhotoIDs = new ArrayList<Integer>();
			aPhotoIDs.add(photos.getInt(photos.getColumnIndex("_id")));
			// Sends the current photo's _id as a one-item list to the asynchronous API task for
			// the selected camera.
			WirelessAPI_Task task = new WirelessAPI_Task(view.getContext(),
					selectedCameraID, Cameras.getModuleID(selectedCameraID), aPhotoIDs);
			task.execute(WirelessAPI_Task.RequestHiResPhoto);
			// The toast reports only that the request was sent, not whether it succeeded.
			Toast.makeText(FPTApplication.getAppContext(),
					R.string.photo_slide_request_sent, Toast.LENGTH_LONG).show();
		}
	}

	private class NotificationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only new-photo broadcasts for the camera on screen cause a reload.
			if (intent.getStringExtra("Broadcast Type").equals("New Photo")) {
				int cameraID = intent.getIntExtra("Camera ID", 0);
				if (cameraID == selectedCameraID) {
					// Saves the current page and its photo's _id so loadPhotos can find the same
					// photo after new rows shift positions. On the first page the saved position
					// is 0, so no restore happens and the pager shows the first row.
					startingPhotoPosition = viewPager.getCurrentItem();
					if (photos.moveToPosition(startingPhotoPosition)) {
						startingPhotoID = photos.getInt(idIndex);
					}
					loadPhotos(cameraID);
				}
			}
		}
	}
}
