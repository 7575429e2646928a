package com.fpt.wireless;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.fpt.wireless.CommonCode.IAsyncResponse;
import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI_Task;
import com.fpt.wireless.DBModels.AccessCodes;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.Settings;
import com.fpt.wireless.services.DownloadPhotosIntentService;

public class AuthenticationFragment extends Fragment implements
		View.OnClickListener, IAsyncResponse,
		INotifyEvent
{
		private Menu actionMenu;
		private AuthenticationAdapter dataAdapter;
		private Cursor cursor;
		private ListView lvMain;
		private View view;
		private long selectedID = -1;
		private EditText edtAcctID;
		private EditText edtAccessCode;
		private AccessCodes dbAccessCodes;
		private MainActivity mainActivity;
		private String acctID;
		private String accessCode;
		private static final int ACTION_BROWSE = 0;
		private static final int ACTION_ADD = 1;
		private static final int ACTION_EDIT = 2;
		private int currentAction = ACTION_BROWSE;

		@Override
		public void onAttach(Activity activity) {
				super.onAttach(activity);
				// The host activity must be a MainActivity, or this cast throws.
				mainActivity = (MainActivity) activity;
				mainActivity.onFragmentAttached(NavigationDrawerData.idCameraMgt);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
														 Bundle savedInstanceState) {

				//This line is required to get the menu item to show
				setHasOptionsMenu(true);
				// Retaining the instance keeps cursor, selectedID and the credentials across
				// configuration changes, so onDestroy closes the cursor only when the fragment is
				// finally destroyed.
				setRetainInstance(true);

				//Place our OnCreateView logic into the view
				view = inflater.inflate(R.layout.authentication_fragment,
						container, false);
				lvMain = (ListView) view.findViewById(R.id.lvMain);
				lvMain.setOnItemClickListener(new AccessItemClickListener());

				// Set up the button click listeners
				Button btnAuthenticate = (Button) view
						.findViewById(R.id.btnAuthenticate);
				btnAuthenticate.setOnClickListener(this);

				//Look up access codes in the Db
				dbAccessCodes = new AccessCodes(view.getContext());

				// delay the call until after the fragment view is finished
				Handler handler = new Handler();
				// Until this runs, cursor and dataAdapter are null, so list refreshes and row
				// clicks depend on it having run.
				handler.post(new Runnable() {
						@Override
						public void run() {
								// initialize code here
								initializeListViewWithData();
						}
				});

				//Restore persisted variables
				if (savedInstanceState != null) {
						currentAction = savedInstanceState.getInt("CurrentAction");
						// The row and typed values are only saved while the add or edit dialog is
						// open.
						if (currentAction != ACTION_BROWSE) {
								// Read with getInt because onSaveInstanceState stores the id with
								// putInt after casting it to int.
								selectedID = savedInstanceState.getInt("SelectedID");
								acctID = savedInstanceState.getString("AcctID");
								accessCode = savedInstanceState.getString("AccessCode");
						}
				}
				else {
						//Show edit dialog for new users to enter API Key
						if (dbAccessCodes.count() == 0) {
								// On a fresh start with no stored codes, open the add dialog
								// straight away.
								showEditDialog(true);
						}
				}

				return view;
		}

		@Override
		public void onStart() {
				super.onStart();
				//Force re-authentication
				if (Settings.getNeedToAuthenticate()) {
						authenticate(getView());

						//Flag that user has authenticated
						Settings.setUserHasAuthenticated(true);
				}
		}

		@Override
		public void onDestroy() {
				super.onDestroy();
				if (cursor != null) {
						cursor.close();
				}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

				// Menu items are added only while the drawer is closed. actionMenu stays unset
				// until this runs.
				if (!mainActivity.mNavigationDrawerFragment.isDrawerOpen()) {
						// Show menu for this fragment
						inflater.inflate(R.menu.authentication_menu, menu);
						actionMenu = menu;
						actionMenu.findItem(R.id.add_auth).setVisible(true);
						// Edit and delete are shown only when a row is selected. An id of -1 means
						// no selection.
						actionMenu.findItem(R.id.edit_auth).setVisible(selectedID >= 0);
						actionMenu.findItem(R.id.delete_auth).setVisible(selectedID >= 0);
				}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				switch (item.getItemId()) {
						case R.id.add_auth:
								showEditDialog(true);
								return true;
						case R.id.edit_auth:
								showEditDialog(false);
								return true;
						case R.id.delete_auth:
								confirmDeleteAccess();
								return true;
						default:
								return super.onOptionsItemSelected(item);
				}
		}

		@Override
		public void onSaveInstanceState(Bundle bundle) {
				super.onSaveInstanceState(bundle);

				bundle.putInt("CurrentAction", currentAction);
				if (currentAction != ACTION_BROWSE) {
						bundle.putInt("SelectedID", (int) selectedID);
						bundle.putString("AcctID", edtAcctID.getText().toString());
						bundle.putString("AccessCode", edtAccessCode.getText()
								.toString());
				}
		}

		private class AccessItemClickListener implements ListView.OnItemClickListener {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position, long id) {
						//Enable buttons
						actionMenu.findItem(R.id.edit_auth).setVisible(true);
						actionMenu.findItem(R.id.delete_auth).setVisible(true);
						selectedID = id;
						// The cursor may still point at the last bound row
						cursor.moveToPosition(position);
						// Kept so the edit dialog and the delete confirmation show this row's
						// values.
						acctID = cursor
								.getString(cursor.getColumnIndex("acct_id"));
						accessCode = cursor.getString(cursor
								.getColumnIndex("access_code"));

						dataAdapter.selectRow(v, cursor);
				}
		}

		private void initializeListViewWithData() {
				if (cursor != null) {
						cursor.close();
				}
				cursor = dbAccessCodes.getAll();

				dataAdapter = new AuthenticationAdapter(view.getContext(), cursor, 0);

				lvMain.setAdapter(dataAdapter);
		}

		@Override
		public void onClick(View view) {
				if (view.getId() == R.id.btnAuthenticate)
				{
						authenticate(this.getView());

						//Flag that user has authenticated
						Settings.setUserHasAuthenticated(true);
				}
		}

		public void addAccess() {
				long id = dbAccessCodes.insert(acctID, accessCode, AccessCodes.STATUS_PENDING);
				// The list refreshes and the added flag is set only when insert returns a nonzero
				// id.
				if (id != 0) {
						refreshListView();

						//Flag that user has added a new AuthID and AccessCode
						Settings.setUserAddedAuth(true);
				}
		}

		public void updateAccess() {
				// Updated credentials go back to STATUS_PENDING. The list refreshes only if a row
				// changed.
				int count = dbAccessCodes.update(selectedID, acctID, accessCode, AccessCodes.STATUS_PENDING);
				if (count != 0) {
						refreshListView();
				}
		}

		public void deleteAccess() {
				dbAccessCodes.delete(selectedID);
				// Reset to -1, the no-selection value, which is also why edit and delete are
				// hidden below.
				selectedID = -1;
				refreshListView();

				actionMenu.findItem(R.id.edit_auth).setVisible(false);
				actionMenu.findItem(R.id.delete_auth).setVisible(false);
		}

		public void authenticate(View v) {
                /*
                 * Send the API request to authenticate accessCode/acctID.
                 * Use AsyncTask since this is a network IO operation
                 */

				// Instantiate task and pass in this so that the result can be passed back
				WirelessAPI_Task task = new WirelessAPI_Task(v.getContext());
				// Setting the callback routes the result to processFinish.
				task.callback = this;
				task.execute(WirelessAPI_Task.Authenticate);
		}

		//Callback task for authentication and getCameras API requests
		@Override
		public void processFinish(int operationCompleted, int responseCode, String msg) {
				//Check for no camera error
				if (Cameras.getCameraCount() == 0) {
						// With no cameras this shows only the toast. None of the steps below run,
						// so NeedToAuthenticate stays true.
						Utilities.ToastLong(mainActivity.getString(R.string.authentication_credentials));
				}
				else {
						// Authentication is a two-step chain: Authenticate, then GetStatusReport.
						// Both results come back here, and any operation other than Authenticate
						// is treated as the final step.
						if (operationCompleted == WirelessAPI_Task.Authenticate) {
								//A new user was authenticated, get his cameras now
								WirelessAPI_Task task = new WirelessAPI_Task(view.getContext());
								task.callback = this;
								task.execute(WirelessAPI_Task.GetStatusReport);
						}
						else {
								initializeCameras();

								//Reset download error counter so we can download photos again with authId changes
								FPTApplication.hasShownAccessError = false;
								FPTApplication.hasShownDownloadError = false;

								//Download photos after authenticating
								if ((!Settings.getNewPhotoWiFiOnly()) || (Utilities.isConnectedToWiFi())) {
										DownloadPhotosIntentService.startDownload(view.getContext(), false);
								}

								Cameras.setSelectedCamera();

								//Refresh the list view
								refreshListView();

								//No longer need to authenticate
								Settings.setNeedToAuthenticate(false);
						}
				}
		}

		private void initializeCameras() {
				Cameras dbCameras = new Cameras(mainActivity);
				// Only active cameras, ordered by _id.
				Cursor cursor = dbCameras.getCameras("(active = 1)", null, new String[]{"_id"}, "_id");
				if (cursor != null) {
						for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
								//Initialize the auto download setting of each active camera
								int cameraID = cursor
										.getInt(cursor.getColumnIndex("_id"));
								// Writes back the value just read, so every active camera gets an
								// explicitly stored auto-download setting.
								if (Settings.getAutoDownload(cameraID)) {
										Settings.setAutoDownload(cameraID, true);
								}
								else {
										Settings.setAutoDownload(cameraID, false);
								}

						}
						cursor.close();
				}
		}

		@Override
		public void onNotify(int cameraID) {
		}

		private void refreshListView() {

				//Need to authenticate again to load photos
				Settings.setNeedToAuthenticate(true);

				// Close the old cursor first, since swapCursor hands the old one back without
				// closing it.
				cursor.close();
				cursor = dbAccessCodes.getAll();
				dataAdapter.swapCursor(cursor);
		}

		private void showEditDialog(boolean add) {

				LayoutInflater li = LayoutInflater.from(view.getContext());
				View promptView = li.inflate(R.layout.authentication_entry, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						view.getContext());
				alertDialogBuilder.setView(promptView);

				// onSaveInstanceState saves the dialog fields only when this is not ACTION_BROWSE.
				// Both dialog buttons reset it.
				currentAction = add ? ACTION_ADD : ACTION_EDIT;

				edtAcctID = (EditText) promptView.findViewById(R.id.edtAcctID);
				edtAccessCode = (EditText) promptView.findViewById(R.id.edtAccessCode);
				final boolean actionAdd = add;

				// Add pre-fills only the account ID. Edit pre-fills both values from the selected
				// row.
				if (add) {
						edtAcctID.setText(acctID);
				}
				else {
						edtAcctID.setText(acctID);
						edtAccessCode.setText(accessCode);
				}

				//Select all the text and activate keyboard.
				//Need to call selectAll() so typing replaces the prior value, not just requestFocus()
				edtAcctID.selectAll();
				edtAcctID.requestFocus();
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				// setup a dialog window
				String btnText = add ? mainActivity.getString(R.string.add)
						: mainActivity.getString(R.string.update);

				// Not cancelable, so only the two buttons close the dialog and reset
				// currentAction.
				alertDialogBuilder.setCancelable(false).setPositiveButton(btnText,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
										// get user input and set it to the variables for getting cameras
										acctID = edtAcctID.getText().toString().trim();
										accessCode = edtAccessCode.getText().toString().trim();

										if (actionAdd)
												addAccess();
										else
												updateAccess();

										// Authenticate with the credentials just added or updated.
										authenticate(getView());

										//Flag that user has authenticated
										Settings.setUserHasAuthenticated(true);
										currentAction = ACTION_BROWSE;
								}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
										currentAction = ACTION_BROWSE;
										dialog.cancel();
								}
						});

				// create an alert dialog
				AlertDialog alertD = alertDialogBuilder.create();

				alertD.show();

				// The flag is static and cleared here, so the tip shows once per process.
				if (FPTApplication.showAcctInfoQuickTip) {
						FPTApplication.showAcctInfoQuickTip = false;
						String tipStr = getResources().getString(R.string.authentication_tip);
						String webURL = FPTApplication.WEB_URL;
						// The tip string carries a [WEB_URL] placeholder that is filled in here.
						tipStr = tipStr.replace("[WEB_URL]", webURL);
						Utilities.showQuickTip(mainActivity, tipStr);
				}

		}

		private void confirmDeleteAccess()
		{
				AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(mainActivity);
				// set title
				alertDialogBuilder.setTitle(R.string.delete);

				// set dialog message
				alertDialogBuilder.setMessage(mainActivity.getString(R.string.authentication_delete_text) + acctID + "/" + accessCode)
						.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
										// Delete first, then re-authenticate against the remaining
										// codes.
										deleteAccess();

										//Re-authenticate
										authenticate(getView());

										//Flag that user has authenticated
										Settings.setUserHasAuthenticated(true);

								}
						})
						.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
										Toast.makeText(mainActivity, R.string.authentication_canceled, Toast.LENGTH_SHORT).show();
								}
						});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
		}
}
