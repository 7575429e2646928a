/*
 * Shows the selected camera's photos in a grid and lets the user build a multi-photo selection,
 * then delete, save, share or request hi-res copies of it, or download photos for the camera.
 * After onCreateView restores any saved selection, onActivityCreated either opens CameraDialog,
 * which reaches onNotify through the INotifyEvent callback, or calls onNotify directly. onNotify
 * then calls loadPhotos, which opens a new cursor, re-aligns saved selections by photo ID and
 * rebuilds the adapter. selectedPositions and selectedPhotoIDs are parallel lists matched by
 * index. selectPhoto and onNotify expect onCreateOptionsMenu to have already set actionMenu.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.CommonCode.StorageAccess;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI_Task;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Photos;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.services.DownloadPhotosIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PhotoGridFragment extends Fragment implements INotifyEvent,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private View view;
	private GridView gridView;
	/**
	 * Cursor over the current camera's photos, owned by this fragment: it is closed before each
	 * reload and in onDestroyView.
	 */
	private Cursor photos;
	private MainActivity mainActivity;
	/**
	 * Zero means no camera has been chosen yet, which makes onActivityCreated open the camera
	 * dialog.
	 */
	private int selectedCameraID;
	private PhotoGridAdapter photoAdapter;
	/**
	 * Cell width from computeImageDimensions, passed to DIPtoPixels for the column width and given
	 * as is to the adapter.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Row count of the current cursor. It is shown in the camera toast and gates the quick tips.
	 */
	private int photoCount = 0;
	private Menu actionMenu;
	private MenuItem miShare;
	private MenuItem miRequestHiRes;
	private BroadcastReceiver notificationBroadcastReceiver;
	/**
	 * True while at least one photo is selected. In that state a tap toggles selection instead of
	 * opening the slideshow.
	 */
	private boolean selectionMode;
	/**
	 * Grid position to scroll to after a load. It comes from the "PhotoPosition" argument and is
	 * refreshed by the receiver before a reload.
	 */
	private int startingPhotoPosition;
	/**
	 * Selected grid positions. They are saved in the instance state with the matching IDs in
	 * selectedPhotoIDs, and the two lists are paired by index.
	 */
	private ArrayList<Integer> selectedPositions;
	private ArrayList<Integer> selectedPhotoIDs;
	/**
	 * Controls whether the hi-res request action may be shown.
	 */
	private boolean canAdminCamera;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		mainActivity = (MainActivity) activity;
		mainActivity.onFragmentAttached(NavigationDrawerData.idViewPhotos);
		selectedCameraID = Settings.getSelectedCameraID();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		selectedCameraID = Settings.getSelectedCameraID();
		setHasOptionsMenu(true);

		// getArguments() must be non-null. A missing key yields 0, which means no scroll.
		startingPhotoPosition = getArguments().getInt("PhotoPosition");
		canAdminCamera = Cameras.canAdmin(selectedCameraID);

		// On a fresh start the selection is empty. Otherwise it is restored under the keys written
		// in onSaveInstanceState.
		if (savedInstanceState == null) {
			selectionMode = false;
			selectedPositions = new ArrayList<Integer>();
			selectedPhotoIDs = new ArrayList<Integer>();
		} else {
			selectionMode = savedInstanceState.getBoolean("Selection Mode");

			selectedPositions = savedInstanceState
					.getIntegerArrayList("Selected Positions");
			selectedPhotoIDs = savedInstanceState
					.getIntegerArrayList("Selected IDs");
		}
		
		Settings.setPhotoViewerGridMode(true);
		Utilities.cancelDownloadNotification();

		view = inflater.inflate(R.layout.photogrid_fragment, container, false);
		gridView = (GridView) view.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no camera chosen, the dialog takes over. Otherwise onNotify runs with the same ID,
		// so the selection restored above is kept.
		if (selectedCameraID == 0)
			selectCamera(); // Prompt user to select a camera
		else
			onNotify(selectedCameraID); // Proceed as if the user already set this camera
	}

	@Override
	public void onStart() {
		super.onStart();
		Utilities.cancelNewPhotoNotification();

		// Register receiver for download IntentService Notification
		notificationBroadcastReceiver = new NotificationBroadcastReceiver();
		// Only broadcasts whose action is exactly this string reach NotificationBroadcastReceiver.
		IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
		mainActivity.registerReceiver(notificationBroadcastReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Pairs with the registration in onStart, so the receiver only runs while the fragment is
		// started.
		if (notificationBroadcastReceiver != null)
			mainActivity.unregisterReceiver(notificationBroadcastReceiver);
		
		Runtime.getRuntime().gc();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys must match those read back in onCreateView.
		savedInstanceState.putBoolean("Selection Mode", selectionMode);
		savedInstanceState.putIntegerArrayList("Selected Positions",
				selectedPositions);
		savedInstanceState.putIntegerArrayList("Selected IDs",
				selectedPhotoIDs);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is only built while the drawer is closed. Otherwise actionMenu and the item
		// fields keep their earlier values.
		if (!mainActivity.mNavigationDrawerFragment.isDrawerOpen()) {
			inflater.inflate(R.menu.viewphotos_menu, menu);

			// Hide any visible menu items not associated with this fragment
			actionMenu = menu;
			actionMenu.findItem(R.id.viewFull).setVisible(false);
			actionMenu.findItem(R.id.viewGrid).setVisible(false);
			actionMenu.findItem(R.id.playSlideShow).setVisible(false);
			actionMenu.findItem(R.id.stopSlideShow).setVisible(false);
			actionMenu.findItem(R.id.save).setVisible(false);
			actionMenu.findItem(R.id.delete).setVisible(false);
			// Download is offered only when a camera is chosen (ID above 0) and auto-download is
			// off for it.
			actionMenu.findItem(R.id.download).setVisible(
					!Settings.getAutoDownload(Settings.getSelectedCameraID())
							&& Settings.getSelectedCameraID() > 0);
			miRequestHiRes = actionMenu.findItem(R.id.requestHiRes);
			// findItem returns null when the menu has no item with that ID, hence the checks here
			// and wherever these fields are used.
			if (miRequestHiRes != null) {
				miRequestHiRes.setVisible(false);				
			}
			miShare = actionMenu.findItem(R.id.share);
			if (miShare != null) {
				miShare.setVisible(false);				
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Handled items return true. Anything else goes to the superclass.
		switch (id) {
		case R.id.selectCamera: // (Re)select a camera
			selectCamera();
			break;
		case R.id.delete:
			confirmDelete();
			break;
		case R.id.share:
			sharePhotos();
			break;
		case R.id.requestHiRes:
			confirmRequest();
			break;
		case R.id.download:
			confirmDownload();
			break;
		case R.id.save:
			savePhotos();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void selectCamera() {
		CameraDialog cd = new CameraDialog(getActivity());
		// Registering this fragment as the callback lets the dialog reach onNotify.
		cd.callback = this;
		cd.show();
	}

	public void confirmDownload() {
		// Prompt user to confirm
		if (selectedCameraID > 0) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int btn) {
					switch (btn) {
					case DialogInterface.BUTTON_POSITIVE:
						DownloadPhotosIntentService
								.startDownload(view.getContext(),
										Settings.getSelectedCameraID(), true);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setMessage("Download photos for "
					+ Settings.getSelectedCameraDesc() + "?");
			builder.setPositiveButton("Yes", dialogClickListener);
			builder.setNegativeButton("No", dialogClickListener);
			builder.show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Selection mode on?
		if (selectionMode) {
			// Yes, toggle selection
			selectPhoto(position);
			Settings.setUserHasTappedToSelectPhoto(true);
		} else {
			// No; view photo in fullscreen slideshow mode
			Bundle args = new Bundle();
			args.putInt("PhotoPosition", position);
			// The adapter's row ID, narrowed to int, is handed to the slideshow with the position.
			args.putInt("PhotoID", (int) id);
			PhotoSlideFragment slideFragment = new PhotoSlideFragment();
			mainActivity.photoSlideFragment = slideFragment;
			slideFragment.setArguments(args);

			// Display slideshow fragment
			FragmentManager frgManager = getFragmentManager();
			// Swaps the grid for the slideshow in R.id.container. The transaction is not added to
			// the back stack.
			frgManager.beginTransaction()
					.replace(R.id.container, slideFragment).commit();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Toggle selection of this photo; selection mode then applies to any photos subsequently clicked upon
		selectPhoto(position);
		Settings.setUserHasLongClickedPhoto(true);
		
		// The static flag is cleared, so this tip shows at most once per process.
		if (photoCount > 0 && FPTApplication.showHowToTapToSelectQuickTip) {
			FPTApplication.showHowToTapToSelectQuickTip = false;
			Utilities.showQuickTip(mainActivity,
					mainActivity.getString(R.string.photo_grid_single_tap_tip));
		}
		
		return true;
	}

	public void selectPhoto(int position) {
		// Maps the grid position to a cursor row to get that photo's _id.
		photos.moveToPosition(position); // Move to photo selected
		int photoID = photos.getInt(photos.getColumnIndex("_id")); // Determine photo ID

		// remove(i) takes a primitive int, so it removes by index, not by value. Example: with
		// positions [3,5] and IDs [a,b], tapping 3 again leaves [5] and [b], and selection mode
		// stays on.
		if (selectedPositions.contains(position)) { // Toggle selection off
			int i = 0;
			for (i = 0; i < selectedPositions.size(); i++) {
				if (selectedPositions.get(i) == position) {
					selectedPositions.remove(i);	
					break;
				}
			}
			for (i = 0; i < selectedPhotoIDs.size(); i++) {
				if (selectedPhotoIDs.get(i) == photoID) {
					selectedPhotoIDs.remove(i);
					break;
				}
			}
			// Selection mode ends only when the last photo is deselected.
			selectionMode = selectedPositions.size() > 0; // Any photos still selected?
		} else { // Toggle selection on
			selectedPositions.add(position);
			selectedPhotoIDs.add(photoID);
			selectionMode = true; // Selection mode start
		}

		// Highlight selected/unhighlight deselected photo
		if (photoAdapter != null)
			photoAdapter.Refresh(selectedPositions);

		// Display applicable actions
		actionMenu.findItem(R.id.save).setVisible(selectionMode);
		actionMenu.findItem(R.id.delete).setVisible(selectionMode);
		if (miRequestHiRes != null)
			miRequestHiRes.setVisible(selectionMode && canAdminCamera);
		if (miShare != null)
			miShare.setVisible(selectionMode);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (photos != null)
			photos.close();
	}

	@Override
	public void onNotify(int value) { // New camera selected
		// Selection is reset only when the stored camera differs from the one in Settings. A call
		// with the same camera leaves a restored selection in place.
		if (selectedCameraID != Settings.getSelectedCameraID()) {
			selectionMode = false;
			selectedPositions.clear();
			selectedPhotoIDs.clear();
			selectedCameraID = Settings.getSelectedCameraID();

			// Reset menu commands to account for selection mode being off
			actionMenu.findItem(R.id.save).setVisible(selectionMode);
			actionMenu.findItem(R.id.delete).setVisible(selectionMode);
			if (miRequestHiRes != null)
				miRequestHiRes.setVisible(selectionMode && canAdminCamera);
			if (miShare != null)
				miShare.setVisible(selectionMode);
		}

		canAdminCamera = Cameras.canAdmin(selectedCameraID);
		// Loads the camera passed in. From onActivityCreated this is selectedCameraID.
		loadPhotos(value);
		
		// Shows the camera description with the photo count just loaded, e.g. "Front gate  (12)".
		Toast.makeText(FPTApplication.getAppContext(),
				Settings.getSelectedCameraDesc() + "  ("
						+ String.valueOf(photoCount) + ")",
				Toast.LENGTH_SHORT).show();
	}

	public void loadPhotos(int cameraID) {
		// Closes the old cursor before replacing it, so only one is open at a time.
		if (photos != null)
			photos.close();
		photos = new Photos(view.getContext()).getCameraPhotos(cameraID);

		// Keep existing selections (if in effect)
		if (selectedPositions.size() > 0)
			repositionSelections(); // Resets selected positions to account for any added photos with newer activity dates

		// Size the grid cells and populate the grid
		computeImageDimensions();
		gridView.setColumnWidth(Utilities.DIPtoPixels(imageWidth));

		photoCount = photos.getCount();
		// The adapter gets the selection list so it can highlight those cells.
		photoAdapter = new PhotoGridAdapter(view.getContext(), photos, 0,
				selectedPositions, imageWidth, imageHeight);
		gridView.setAdapter(photoAdapter);
		
		// Restore scroll position
		if (startingPhotoPosition > 0) {
			gridView.setSelection(startingPhotoPosition);
		}
		
		// Show launch tip for this / long pressing on photo
		if (photoCount > 0 && FPTApplication.showHowToTapToViewFullQuickTip) {
			FPTApplication.showHowToTapToViewFullQuickTip = false;
			Utilities.showQuickTip(mainActivity,
					mainActivity.getString(R.string.photo_grid_fullscreen_tip));
		} else if (photoCount > 0 && FPTApplication.showHowToLongClickQuickTip) {
			FPTApplication.showHowToLongClickQuickTip = false;
			Utilities.showQuickTip(mainActivity,
					mainActivity.getString(R.string.photo_grid_long_press_tip));
		}
	}

	private void computeImageDimensions() {
		// Compute how many full images can be displayed and the width of each
		int scrnWidth = Utilities.getScreenWidthInDP(mainActivity);
		// Number of 160-wide cells that fit. Example: a width of 480 gives 3 cells, each 160 minus
		// the converted 3-unit gap, with height width/1.33 rounded (157 gives 118).
		int wholeImages = scrnWidth / 160;
		imageWidth = scrnWidth / wholeImages
				- Utilities.DIPtoPixels(3);
		imageHeight = (int) (Math.round(imageWidth / 1.33d)); // ratio 4:3;
	}

	public void repositionSelections() {
		// Resets selected photos to account for possible new photos added to start of list since last time reviewed
		// Iterate through list of photos in list and select any photos on current page that were previously selected
		Collections.sort(selectedPhotoIDs); // Ascending order
		// Positions are rebuilt from scratch. IDs whose photo is no longer in the cursor are
		// dropped.
		selectedPositions.clear(); // Reset array, adding existing positions back later

		photos.moveToFirst();

		// One forward walk of the cursor serves all IDs, visited from largest to smallest. This
		// relies on the cursor listing _id in descending order: the walk stops once the cursor's
		// ID falls below the target. Example: cursor IDs [9,7,4] and selection [4,8]: 8 stops at 7
		// and is removed, then 4 is found at position 2.
		for (int listIX = selectedPhotoIDs.size() - 1; listIX >= 0; listIX--) {
			int photoID = selectedPhotoIDs.get(listIX);
			boolean matchFound = false;

			while (!photos.isAfterLast()) {
				if (photoID == photos.getInt(photos.getColumnIndex("_id"))) {
					matchFound = true;
					break;
				} else if (photoID > photos.getInt(photos.getColumnIndex("_id"))) {
					break;
				} else
					photos.moveToNext();
			}

			// After a match the cursor stays on that row, and the next, smaller ID continues from
			// there. Removing at listIX is harmless because lower indices are still unvisited. The
			// later descending sort of positions lines them up index by index with the ascending
			// IDs.
			if (matchFound) { // Position could change given added photos
				selectedPositions.add(photos.getPosition());
			} else // Photo may not be listed, remove
				selectedPhotoIDs.remove(listIX);
		}

		// Sort selected positions is descending order (descending position to preserve deletion order)
		Collections.sort(selectedPositions, Collections.reverseOrder());
	}

	public void confirmDelete() {
		// Delete without asking if only one photo is selected and the setting doesn't require confirmation
		if (selectedPositions.size() < 2
				&& !Settings.getSinglePhotoConfirmDelete())
			deletePhotos();
		else {
			// Prompt user to confirm
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int btn) {
					switch (btn) {
					case DialogInterface.BUTTON_POSITIVE:
						deletePhotos();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						//no action
						break;
						
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Plural suffix for the prompt, e.g. "… 3 photos?".
			String s = (selectedPositions.size() > 1 ? "s" : "");
			builder.setMessage(getString(R.string.delete)
					+ String.valueOf(selectedPositions.size()) + " " + getString(R.string.photo)
					+ s + "?");
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNegativeButton(R.string.no, dialogClickListener);
			builder.show();
		}
	}

	public void deletePhotos() {
		int photoID;

		Iterator<Integer> it = selectedPhotoIDs.iterator();
		// The camera ID comes from whatever row the cursor currently points at.
		int cameraID = photos.getInt(photos.getColumnIndex("camera_id"));

		while (it.hasNext()) {
			photoID = it.next();
			deletePhoto(cameraID, photoID);
		}

		// Reset selection mode
		selectedPositions.clear();
		selectedPhotoIDs.clear();
		selectionMode = false;

		// The selection is already cleared, so the reload skips repositioning and just rebuilds
		// the grid.
		loadPhotos(cameraID); // Reloads and rebuilds grid	
	}
	
	public void savePhotos() {
		int photoID;

		Iterator<Integer> it = selectedPhotoIDs.iterator();
		int cameraID = photos.getInt(photos.getColumnIndex("camera_id"));

		while (it.hasNext()) {
			photoID = it.next();
			// Unlike sharing, saving clears the selection and reloads the grid afterwards.
			Photos.save(photoID);
		}

		// Reset selection mode
		selectedPositions.clear();
		selectedPhotoIDs.clear();
		selectionMode = false;

		loadPhotos(cameraID); // Reloads and rebuilds grid
	}
	
	public void sharePhotos() {
		int photoID;

		Iterator<Integer> it = selectedPhotoIDs.iterator();
		int cameraID = photos.getInt(photos.getColumnIndex("camera_id"));

		Intent intent = new Intent();
		// Sends every selected photo as a JPEG file URI built from its camera and photo IDs. The
		// selection is left as it is.
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/jpeg");
		
		ArrayList<Uri> files = new ArrayList<Uri>();
		
		while (it.hasNext()) {
			photoID = it.next();
			File file = new File(StorageAccess.getPhotoFileName(cameraID, photoID)); 
			Uri uri = Uri.fromFile(file);
			
			files.add(uri);
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		startActivity(intent);
	}

	public void deletePhoto(int cameraID, int photoID) {
		Photos.delete(cameraID, photoID);
	}

	public void confirmRequest() {
		// Ask user to confirm request
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btn) {
				switch (btn) {
				case DialogInterface.BUTTON_POSITIVE:
					requestHiResPhoto();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					//no action
					break;
					
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String s = (selectedPositions.size() > 1 ? "s" : "");
		builder.setMessage(mainActivity.getString(R.string.photo_grid_hi_res) + s
				+ "?");
		builder.setPositiveButton(R.string.yes, dialogClickListener);
		builder.setNegativeButton(R.string.no, dialogClickListener);
		builder.show();
	}

	public void requestHiResPhoto() {		
		if (photos != null) {
			// Drops photos that are already hi-res, so only the rest are requested.
			removeSelectedHDPhotos();

			// Process remaining selected photos
			if (selectedPhotoIDs.size() > 0) {
				WirelessAPI_Task task = new WirelessAPI_Task(view.getContext(),
						selectedCameraID, Cameras.getModuleID(selectedCameraID),
						selectedPhotoIDs);
				task.execute(WirelessAPI_Task.RequestHiResPhoto);
			}

			// Reset selection mode
			String s = (selectedPositions.size() > 1 ? "s" : "");
			selectionMode = false;
			selectedPositions.clear();
			selectedPhotoIDs.clear();

			// Clear highlighting in grid
			if (photoAdapter != null)
				photoAdapter.Refresh(selectedPositions);

			// Tell user what happened
			Toast.makeText(FPTApplication.getAppContext(), 
						mainActivity.getString(R.string.photo_grid_toast) + s + " "
									+ getString(R.string.sent),
										Toast.LENGTH_LONG).show();
		}
	}
	
	private void removeSelectedHDPhotos() {
		// Remove any hi-res photos from selection being processed
		for (int i = selectedPositions.size() - 1; i >= 0; i--) {
			// Check for previous photo being hi-res
			int position = selectedPositions.get(i);
			int photoID = selectedPhotoIDs.get(i);
			photos.moveToPosition(position);

			if (photos.getInt(photos.getColumnIndex("hi_res")) == 1
					&& photos.getInt(photos.getColumnIndex("_id")) == photoID) {
				selectedPositions.remove(i);
				selectedPhotoIDs.remove(i); // Leave row alone
			}
		}
	}
	
	private class NotificationBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only "New Photo" broadcasts act here. Other types are ignored.
			String broadcast = intent.getStringExtra("Broadcast Type");
			
			if (broadcast.equals("New Photo")) {
            	int cameraID = intent.getIntExtra("Camera ID", 0);

                // Reload grid for new (downloaded) photo only if this is currently selected camera
                if (cameraID == selectedCameraID) {
					// Keeps the current scroll spot before the reload, which otherwise scrolls to
					// startingPhotoPosition.
					startingPhotoPosition = gridView.getFirstVisiblePosition();
					loadPhotos(cameraID);
                }
			}
		}
	}
}
