/*
 * Shows the chosen camera's settings as a table of checkboxes, spinners and text fields, built at
 * runtime from a JSON array stored with the camera in the local database. It also lets an admin
 * save those values and queue a retrieve or update request. Every network step runs as a
 * WirelessAPI_Task whose reply comes back through processFinish. processFinish then calls
 * processNextAction, which runs the step held in nextAction, so a user action becomes a chain of
 * async calls. The last step of each chain refreshes the request buttons. The user's unsaved
 * inputs and the camera whose settings are already fetched survive a recreate through the
 * saved-instance bundle.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.wireless.CommonCode.IAsyncResponse;
import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI_Task;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettingsFragment extends Fragment implements IAsyncResponse, INotifyEvent, View.OnClickListener {

	/**
	 * One setting in the table. It holds the token sent to the server, the list of choices, and
	 * whichever control was created for it. getValue reads the checkbox first, then the edit text,
	 * then the spinner, so only one control is expected to be set.
	 */
	private class CameraSetting {
		public String token;
		/**
		 * Keyed by the label shown in the spinner and mapped to the code that is sent; selections
		 * keeps the labels in input order for the spinner adapter.
		 */
		public LinkedHashMap<String, String> values;
		public String[] selections;
		public Spinner spinner;
		public EditText editText;
		public CheckBox checkBox;
		/**
		 * A code to select once, the first time a spinner's list is loaded after the spinner
		 * exists; the time zone spinner uses it because its list arrives later.
		 */
		public String initialValue;
		/**
		 * Pairs a start spinner with its stop spinner so that turning one off can move the other.
		 */
		public CameraSetting linkedSetting;

		public CameraSetting(String id) {
			token = id;
			initialValue = "";
			linkedSetting = null;
		}

		/**
		 * Parses "code=Label|code=Label". For example, "N=No|Y=Yes" gives selections {"No","Yes"}
		 * and values No→N, Yes→Y. An entry with no '=' is used as both label and code. Empty input
		 * returns false and leaves the existing lists untouched.
		 */
		public boolean loadSelections(String strSelections) {
			if (strSelections.isEmpty()) {return false;}

			String curValue = "";
			// Keep the current code before the lists are replaced, so the same choice can be
			// reselected in the new list.
			if (spinner != null) {
				curValue = getValueByPosition(spinner.getSelectedItemPosition()).trim();
			}

			values = new LinkedHashMap<String, String>();
			String[] aSelections = strSelections.split("\\|");
			selections = new String[aSelections.length];
			for (int i = 0; i < aSelections.length; i++) {
				String[] aValues = aSelections[i].split("=");
				// An entry without a code is its own code
				if (aValues.length == 1) {aValues = new String[]{aValues[0], aValues[0]};}
				if (aValues.length == 2) {values.put(aValues[1], aValues[0]);}
				selections[i] = aValues[1];
			}

			// Update the attached spinner control if necessary.
			if (spinner != null) {
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity,
						android.R.layout.simple_spinner_item, selections);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(dataAdapter);

				// initialValue is used only when there is no current choice, and then it is
				// cleared, so later reloads (for example after a region change) keep the user's
				// pick instead.
				if (curValue.isEmpty() && !initialValue.isEmpty()) {
					curValue = initialValue;
					initialValue = "";
				}

				if (curValue.isEmpty()) {
					spinner.setSelection(0);
				}
				else {
					// getIndexByValue returns 0 when the code is not in the new list, so the first
					// entry is selected.
					int ix = getIndexByValue(curValue);
					spinner.setSelection(ix);
				}
			}
			return true;
		}

		/**
		 * Walks values in insertion order and returns the position of the first entry whose code
		 * equals value exactly. It returns 0 when there is no list or no match, so 0 also means
		 * "not found".
		 */
		public int getIndexByValue(String value) {
			if (values == null) {return 0;}

			String selValue;
			int i=0;
			for(Map.Entry<String, String> set :
					values.entrySet()) {
				selValue = set.getValue();
				if (selValue.equals(value)) {return i;}
				i++;
			}
			return 0;
		}

		public String getValueByPosition(int position) {
			// Maps position → label → code. For example, with the lists above, position 1 gives
			// "Yes", then "Y".
			String value = values.get(selections[position]);
			return value;
		}

		public String getValue() {
			String value = "";

			if (checkBox != null) {
				if (checkBox.isChecked()) {value = "Y";}
				else {value = "N";}
			}
			else if (editText != null) {
				value = editText.getText().toString();
			}
			else if (spinner != null) {
				value = getValueByPosition(spinner.getSelectedItemPosition());
			}
			// Emits one JSON member with a trailing comma, such as "bright":"Y",;
			// buildCameraSettings joins these and drops the last comma.
			return JSONObject.quote(token) + ":" + JSONObject.quote(value) + ",";
		}
	}

	/**
	 * Listener for spinners whose token contains _start or _stop.
	 */
	private class StartStopListener implements AdapterView.OnItemSelectedListener {
		private CameraSetting cameraSetting;

		public StartStopListener(CameraSetting cs) {
			cameraSetting = cs;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String value = cameraSetting.getValueByPosition(position);
			// When this spinner is set to a code equal to OFF ignoring case, the linked spinner
			// moves to its entry whose code exactly matches that same string, or to position 0 if
			// it has none.
			if (value.equalsIgnoreCase("OFF") && (cameraSetting.linkedSetting != null)) {
				cameraSetting.linkedSetting.spinner.setSelection(cameraSetting.linkedSetting.getIndexByValue(value));
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Listener for the region spinner; a new region means a new list of time zones.
	 */
	private class RegionItemSelected implements AdapterView.OnItemSelectedListener {
		private CameraSetting cameraSetting;

	    public RegionItemSelected(CameraSetting cs) {
	        cameraSetting = cs;
	    }

	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String region = cameraSetting.getValueByPosition(position);

			// A blank region code sends no request. The reply comes back to processFinish as
			// GetTimeZones and refills csTimeZone's list.
			if (!region.trim().isEmpty()) {
				task = new WirelessAPI_Task(view.getContext(), region);
				// Uses self because inside this listener class, this refers to the listener, not
				// the fragment.
				task.callback = self;
				task.execute(WirelessAPI_Task.GetTimeZones);
			}
		}

	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	};

	private View view;

	// Used to call back to MainActivity to update section.
	private MainActivity mainActivity;

	// Store info for currently select camera here.
	private List<CameraSetting> cameraSettingList;

	/**
	 * Steps for processNextAction. An update runs UPDATE_SETTINGS_SAVE (save the values), then
	 * UPDATE_SETTINGS (send the request), then REFRESH_BUTTONS (ask what is pending), then NONE.
	 * Retrieve follows the same path. Each step waits for its task's processFinish before the next
	 * one runs.
	 */
	private final int ACTION_NONE = 0;
	private final int ACTION_REFRESH_BUTTONS = 1;
	private final int ACTION_UPDATE_SETTINGS = 2;
	private final int ACTION_RETRIEVE_SETTINGS = 3;
	private final int ACTION_UPDATE_SETTINGS_SAVE = 4;
	private final int ACTION_RETRIEVE_SETTINGS_SAVE = 5;
	private final int ACTION_CANCEL_UPDATE = 6;
	private final int ACTION_CANCEL_RETRIEVE = 7;

	/**
	 * Holds the raw InquireSettings result: 0 means nothing is pending, 1 a retrieve and 2 an
	 * update, as refreshMenus reads it.
	 */
	private int pendingRequest;
	/**
	 * Set by refreshMenus; it decides whether the cancel button cancels an update or a retrieve.
	 */
	private boolean cancelUpdate;

	private boolean settingsLoaded;
	/**
	 * Set in onStop so that a table build in progress stops early.
	 */
	private boolean stopping;
	/**
	 * ID of the camera whose settings were already fetched into the local database;
	 * getSettingsFromServer skips the network for it.
	 */
	private int settingsSavedForCamera;
	/**
	 * savedCameraID and savedInputSettings hold the user's restored inputs as a JSON object; they
	 * are applied only when that camera is shown again.
	 */
	private int savedCameraID;
	private String savedInputSettings;
	private boolean canAdminCamera;
	private CameraSetting csTimeZone;
	private int selectedCameraID;
	/**
	 * The pending step that processNextAction will run after the current dialog or task finishes.
	 */
	private int nextAction;
	/**
	 * The most recently started task; onStop cancels only this one.
	 */
	private WirelessAPI_Task task;

	private TextView tvCameraDesc;
	private TableLayout settingsTable;
	private Button btnUpdateSettings;
	private Button btnRetrieveSettings;
	private Button btnCancelSettings;
	private LinearLayout llButtonContainer;
	private ScrollView svSettings;
	private CameraSettingsFragment self;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
		mainActivity.onFragmentAttached(NavigationDrawerData.idCameraSettings);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Ask for options menu to be called.
		setHasOptionsMenu(true);

		self = this;
		pendingRequest = ACTION_NONE;
		cameraSettingList = new ArrayList<CameraSetting>();
		view = inflater.inflate(R.layout.camera_settings_fragment, container, false);
		settingsTable = (TableLayout)view.findViewById(R.id.settingsTable);
		llButtonContainer = (LinearLayout)view.findViewById(R.id.llButtonContainer);
		btnUpdateSettings = (Button)view.findViewById(R.id.btnUpdateSettings);
		btnRetrieveSettings = (Button)view.findViewById(R.id.btnRetrieveSettings);
		btnCancelSettings = (Button)view.findViewById(R.id.btnCancelSettings);
		btnUpdateSettings.setOnClickListener(this);
		btnRetrieveSettings.setOnClickListener(this);
		btnCancelSettings.setOnClickListener(this);

		svSettings = (ScrollView)view.findViewById(R.id.svSettings);
		// With the scroll view focusable before its children, a touch outside a text field takes
		// focus away from that field. Returning false still lets the scroll view scroll.
		svSettings.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		svSettings.setFocusable(true);
		svSettings.setFocusableInTouchMode(true);
		svSettings.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent evt){
				v.requestFocusFromTouch();
				return false;
			}
		});

		// Note the currently selected camera.
		selectedCameraID = Settings.getSelectedCameraID();
		nextAction = ACTION_NONE;
		stopping = false;
		settingsLoaded = false;
		canAdminCamera = false;

		tvCameraDesc = (TextView)view.findViewById(R.id.tvCameraDesc);
		tvCameraDesc.setOnClickListener(this);

		if (savedInstanceState == null) {
			// Initialize other control state.
			settingsSavedForCamera = 0;
			savedCameraID = 0;
			savedInputSettings = "";
		}
		else {
			settingsSavedForCamera = savedInstanceState.getInt("SettingsSavedForCameraID");
			savedCameraID = savedInstanceState.getInt("CameraID");
			// The inputs are read back only when a camera was saved; onSaveInstanceState writes 0
			// when the table was never fully loaded.
			if (savedCameraID > 0) {savedInputSettings = savedInstanceState.getString("InputSettings");}
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If no camera is selected to begin with, let the user pick one;
		// if not, initialize using the currently selected cameraID.
		if (selectedCameraID == 0) {
			// With no camera yet, the picker opens; the chosen camera then arrives through
			// onNotify.
			selectCamera();
		}
		else {
			onNotify(selectedCameraID);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		stopping = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save current camera ID and settings in case user switches contexts.
		super.onSaveInstanceState(outState);
		outState.putInt("SettingsSavedForCameraID", settingsSavedForCamera);
		// Only a fully built table is saved, so a build cut short by onStop does not store a
		// partial set of values.
		if (settingsLoaded) {
			outState.putInt("CameraID", selectedCameraID);
			outState.putString("InputSettings", buildCameraSettings());
		}
		else {
			outState.putInt("CameraID", 0);
			outState.putString("InputSettings", "");
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		stopping = true;

		if (task != null) {
			// Cancelling the task stops a reply from driving the fragment after it has stopped.
			task.cancel(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only show this fragment's menu while the nav drawer is closed.
		if (!mainActivity.mNavigationDrawerFragment.isDrawerOpen()) {
			inflater.inflate(R.menu.camera_settings_menu, menu);
			refreshMenus();
		}
	}

	public void onClick(View v) {
		if (v == tvCameraDesc) {
			selectCamera();
		}
		else if (selectedCameraID > 0) {
			if (v == btnUpdateSettings) {
				nextAction = ACTION_UPDATE_SETTINGS_SAVE;
				confirm(mainActivity.getString(R.string.camera_settings_update));
			} else if (v == btnRetrieveSettings) {
				nextAction = ACTION_RETRIEVE_SETTINGS_SAVE;
				confirm(mainActivity.getString(R.string.camera_settings_retrieve));
			} else if (v == btnCancelSettings) {
				if (cancelUpdate) {
					nextAction = ACTION_CANCEL_UPDATE;
					confirm(mainActivity.getString(R.string.camera_settings_cancel_update));
				} else {
					nextAction = ACTION_CANCEL_RETRIEVE;
					confirm(mainActivity.getString(R.string.camera_settings_cancel_retrieve));
				}
			}
		}
	}

	/**
	 * Called by the camera picker and from onActivityCreated. It reloads admin rights before
	 * fetching, so the buttons shown later match this camera.
	 */
	public void onNotify(final int value) {
		selectedCameraID = value;
		canAdminCamera = Cameras.canAdmin(selectedCameraID);
		getSettingsFromServer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.selectCamera:
				selectCamera();
				break;
			case R.id.refresh:
				// Clearing both IDs forces a new fetch and discards any restored inputs.
				settingsSavedForCamera = 0;
				savedCameraID = 0;
				getSettingsFromServer();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	public void confirm(String msg) {
		// With no camera, the queued step is dropped and no dialog is shown.
		if (selectedCameraID <= 0) {
			nextAction = ACTION_NONE;
		}
		else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int btn) {
					if (btn == DialogInterface.BUTTON_POSITIVE) {
						// Yes runs the queued step; No clears it, so a later processFinish does
						// not run it.
						processNextAction();
					} else if (btn == DialogInterface.BUTTON_NEGATIVE) {
						nextAction = ACTION_NONE;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.yes, dialogClickListener);
			builder.setNegativeButton(R.string.no, dialogClickListener);
			builder.show();
		}
	}

	///////////////////////////////////////////////////////////////////////
	// Show the camera picker; the chosen camera comes back through onNotify.
	public void selectCamera() {
		CameraDialog cd = new CameraDialog(mainActivity);
		cd.callback = this;
		cd.show();
	}

	public void saveSettings() {
		// Reads module_id and model from the local camera row to address the save, then sends all
		// current inputs as one JSON object.
		Cursor camera = new Cameras(mainActivity).getCameras(selectedCameraID);
		String moduleID = camera.getString(camera.getColumnIndex("module_id"));
		String model = camera.getString(camera.getColumnIndex("model"));
		camera.close();
		String cameraSettings = buildCameraSettings();
		task = new WirelessAPI_Task(view.getContext(), moduleID, model, cameraSettings);
		task.callback = this;
		task.execute(WirelessAPI_Task.SaveCameraSettings);
	}

	private void getSettingsFromServer() {
		if (selectedCameraID > 0) {
			// Queues REFRESH_BUTTONS so the request buttons are updated after the settings load.
			nextAction = ACTION_REFRESH_BUTTONS;
			// If this camera's settings are already stored locally, processFinish is called
			// directly with result 1, so both cases load through the same path.
			if (settingsSavedForCamera == selectedCameraID) {
				processFinish(WirelessAPI_Task.GetCameraSettings, 1, "");
			} else {
				task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
				task.callback = this;
				task.execute(WirelessAPI_Task.GetCameraSettings);
			}
		}
	}

	// Build JSON string from fields.
	private String buildCameraSettings() {
		StringBuilder settings = new StringBuilder();

		for(CameraSetting setting : cameraSettingList) {
			settings.append(setting.getValue());
		}
		// Drop the trailing comma.
		if (settings.length() > 0) {
			settings.deleteCharAt(settings.length() - 1);
		}
		settings.insert(0, "{");
		settings.append("}");
		return settings.toString();
	}

	// IAsyncResponse callback event.
	public void processFinish(int request, int result, String data) {
		// Cleared first so that onStop does not cancel a task that has already finished.
		task = null;

		// If user cancelled out of window, exit now.
		if (result == -999) {
			return;
		}

		switch (request) {
			case WirelessAPI_Task.GetCameraSettings:
				if (result == 1) {
					settingsSavedForCamera = selectedCameraID;
					loadSettingsForCamera();
				}
				break;
			case WirelessAPI_Task.SaveCameraSettings:
				// A failed save that returns a message shows it and returns before
				// processNextAction, so the queued request is not sent.
				if ((result == -1) && (!data.isEmpty())) {
					Utilities.showDialog(getActivity(), mainActivity.getString(R.string.save_settings_title), data);
					return;
				}
				break;
			case WirelessAPI_Task.InquireSettings:
				// The result is stored as is; refreshMenus maps 0, 1 and 2 to the buttons shown.
				pendingRequest = result;
				refreshMenus();
				break;
			case WirelessAPI_Task.GetTimeZones:
				if (result == 1) {
					csTimeZone.loadSelections(data);
				}
				break;
		}
		// Every other outcome, including a failed fetch, moves the chain on by one step.
		processNextAction();
	}

	private void refreshMenus() {
		if (btnUpdateSettings != null) {
			if (pendingRequest == ACTION_NONE) {
				btnCancelSettings.setVisibility(View.GONE);
				btnUpdateSettings.setVisibility(View.VISIBLE);
				btnRetrieveSettings.setVisibility(View.VISIBLE);
			} else {
				btnUpdateSettings.setVisibility(View.GONE);
				btnRetrieveSettings.setVisibility(View.GONE);
				btnCancelSettings.setVisibility(View.VISIBLE);

				// 1 = retrieve pending, 2 = update pending.
				if (pendingRequest == 1) {
					cancelUpdate = false;
					btnCancelSettings.setText(R.string.cancel_retrieve);
				}
				else if (pendingRequest == 2) {
					cancelUpdate = true;
					btnCancelSettings.setText(R.string.cancel_update);
				}
			}
		}
	}

	// Run the step queued in nextAction.
	public void processNextAction() {
		switch (nextAction) {
			case ACTION_RETRIEVE_SETTINGS_SAVE:
				nextAction = ACTION_RETRIEVE_SETTINGS;
				saveSettings();
				break;
			case ACTION_UPDATE_SETTINGS_SAVE:
				nextAction = ACTION_UPDATE_SETTINGS;
				saveSettings();
				break;
			case ACTION_RETRIEVE_SETTINGS:
				nextAction = ACTION_REFRESH_BUTTONS;
				task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
				task.callback = this;
				task.execute(WirelessAPI_Task.RequestRetrieveSettings);
				break;
			case ACTION_UPDATE_SETTINGS:
				nextAction = ACTION_REFRESH_BUTTONS;
				task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
				task.callback = this;
				task.execute(WirelessAPI_Task.RequestUpdateSettings);
				break;
			case ACTION_CANCEL_RETRIEVE:
				nextAction = ACTION_REFRESH_BUTTONS;
				task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
				task.callback = this;
				task.execute(WirelessAPI_Task.CancelRetrieveSettings);
				break;
			case ACTION_CANCEL_UPDATE:
				nextAction = ACTION_REFRESH_BUTTONS;
				task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
				task.callback = this;
				task.execute(WirelessAPI_Task.CancelUpdateSettings);
				break;
			case ACTION_REFRESH_BUTTONS:
				nextAction = ACTION_NONE;
				updateRequestButtons();
				break;
		}
	}

	/**
	 * Rebuilds the table from the camera's stored settings JSON. Each array element gives group,
	 * token_id, label, control_type, value, maxlen and selections. Each element becomes one
	 * caption-and-control row, plus a header row whenever the group changes, and a CameraSetting
	 * is added to cameraSettingList.
	 */
	public void loadSettingsForCamera() {
		Cursor camera = new Cameras(mainActivity).getCameraSettings(selectedCameraID);
		if (camera == null) {
			tvCameraDesc.setText(R.string.camera_settings_no_camera_selected);
			return;
		}

		try {
			tvCameraDesc.setText(camera.getString(camera.getColumnIndex("description")));
			String settings = camera.getString(camera.getColumnIndex("settings"));
			// An empty settings string returns here and leaves the previous table in place; the
			// finally block still closes the cursor.
			if (settings.isEmpty()) {return;}

			if (settingsTable.getChildCount() > 0) {settingsTable.removeAllViews();}
			cameraSettingList.clear();

			String lastGroup = "";
			CameraSetting startSetting = null;
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rowParams.bottomMargin = 10;
			TableRow.LayoutParams headerParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The header spans both columns; the caption and the control each get width 0 and
			// weight 1, so they split the row equally.
			headerParams.span = 2;
			TableRow.LayoutParams captionParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			captionParams.weight = 1.0f;
			captionParams.width = 0;
			TableRow.LayoutParams controlParams = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			controlParams.weight = 1.0f;
			controlParams.width = 0;
			int dip1 = Utilities.DIPtoPixels(1);
			int dip2 = Utilities.DIPtoPixels(2);
			int dip4 = Utilities.DIPtoPixels(4);
			int dip10 = Utilities.DIPtoPixels(10);
			int index;

			try {
				JSONObject savedValues = null;
				// A saved snapshot is used only for the camera it was taken from; a token missing
				// from it throws a JSONException, which shows a toast and stops the build.
				if (selectedCameraID == savedCameraID) {
					savedValues = new JSONObject(savedInputSettings);
				}
				JSONArray jsonSettings = new JSONArray(settings);

				// The loop checks stopping on each pass, so onStop ends a long build between rows.
				for (index = 0; (index < jsonSettings.length()) && !stopping; index++) {
					TableRow row = new TableRow(mainActivity);
					row.setLayoutParams(rowParams);

					JSONObject settingFld = jsonSettings.getJSONObject(index);

					String group = settingFld.getString("group");
					int pos = group.indexOf(")");
					// Strips a short numeric prefix: "2) Image" has ")" at index 1 and becomes
					// "Image". With no ")" (index -1), the whole string is kept and trimmed; a ")"
					// at index 4 or later is left as it is.
					if (pos < 4) {group = group.substring(pos + 1).trim();}
					// Headers are emitted on change only, so fields of one group must be next to
					// each other in the array to share a header.
					if (!group.equals(lastGroup)) {
						// Show group header as a section break.
						row.setPadding(dip4, dip2, dip2, dip2);
						TextView tv = new TextView(mainActivity);
						row.setBackgroundColor(mainActivity.getResources().getColor(R.color.SettingsHeaderBackground));
						tv.setTextColor(mainActivity.getResources().getColor(R.color.SettingsHeaderText));
						tv.setLayoutParams(headerParams);
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.camera_settings_header_textsize));
						tv.setText(group);
						row.addView(tv);
						settingsTable.addView(row);

						// The header used the row, so the field gets a new one.
						row = new TableRow(mainActivity);
						row.setLayoutParams(rowParams);
						lastGroup = group;
					}

					String token = settingFld.getString("token_id");
					CameraSetting cameraSetting = new CameraSetting(token);

					// Get caption.
					String caption = settingFld.getString("label");

					// Create a text view for the caption.
					TextView tv = new TextView(mainActivity);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainActivity.getResources().getDimension(R.dimen.camera_settings_caption_textsize));
					tv.setText(caption);
					tv.setPadding(dip4, dip1, dip10, dip1);
					tv.setLayoutParams(captionParams);
					row.setBackgroundColor(mainActivity.getResources().getColor(R.color.SettingsFieldBackground));
					tv.setTextColor(mainActivity.getResources().getColor(R.color.SettingsFieldText));
					row.addView(tv);

					// Get field data.
					int ctrlType = settingFld.getInt("control_type");
					String value = "";
					if (savedValues != null) {
						value = savedValues.getString(token);
					}
					// An empty saved value falls back to the stored value, so a field the user
					// cleared reloads with its stored value.
					if (value.isEmpty()) {value = settingFld.getString("value");}
					int maxLen = settingFld.getInt("maxlen");
					// Called before any spinner exists, so this only fills values and selections.
					cameraSetting.loadSelections(settingFld.getString("selections"));

					// Handle Yes and No values as a checkbox field.
					if ((ctrlType == 2) &&
							(cameraSetting.values.size() == 2) &&
							(cameraSetting.values.containsKey("Yes")) &&
							(cameraSetting.values.containsKey("No")) ) {
						ctrlType = 1;
					}
					// 1 = checkbox, 2 = spinner, 3 = edit text.
					switch (ctrlType) {
						case 1:
							CheckBox checkBox = new CheckBox(mainActivity);
							checkBox.setChecked(value.equalsIgnoreCase("Y"));
							checkBox.setGravity(Gravity.RIGHT);
							checkBox.setLayoutParams(controlParams);
							row.addView(checkBox);
							cameraSetting.checkBox = checkBox;
							break;

						case 2:
							Spinner spinner = new Spinner(mainActivity);
							spinner.setGravity(Gravity.RIGHT);
							spinner.setLayoutParams(controlParams);
							ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mainActivity,
									android.R.layout.simple_spinner_item, cameraSetting.selections);
							dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinner.setAdapter(dataAdapter);
							spinner.setSelection(cameraSetting.getIndexByValue(value));
							row.addView(spinner);
							cameraSetting.spinner = spinner;

							// See if it's a time zone field.
							if (token.equals("timezone")) {
								// The time zone list depends on the region, so the stored code is
								// kept in initialValue and selected once the GetTimeZones reply
								// fills the list.
								csTimeZone = cameraSetting;
								csTimeZone.initialValue = value;
							}
							else if (token.equals("region")) {
								spinner.setOnItemSelectedListener(new RegionItemSelected(cameraSetting));
							}
							else {
								// Each _stop spinner is linked both ways to the most recent _start
								// spinner above it; startSetting is not reset after a pair is
								// made.
								if (token.contains("_start")) {
									spinner.setOnItemSelectedListener(new StartStopListener(cameraSetting));
									startSetting = cameraSetting;
								}
								else if (token.contains("_stop")) {
									spinner.setOnItemSelectedListener(new StartStopListener(cameraSetting));
									if (startSetting != null) {
										startSetting.linkedSetting = cameraSetting;
										cameraSetting.linkedSetting = startSetting;
									}
								}

							}
							break;

						case 3:
							EditText editText = new EditText(mainActivity);
							// A maxlen of 0 or less puts no length limit on the field.
							if (maxLen > 0) {editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});}
							editText.setText(value);
							editText.setLayoutParams(controlParams);
							row.addView(editText);
							cameraSetting.editText = editText;
							break;

						default:
							break;
					}

					settingsTable.addView(row);
					cameraSettingList.add(cameraSetting);
				}

				// Marked loaded only when the loop ran to the end, which onSaveInstanceState
				// relies on.
				if (!stopping) {
					settingsLoaded = true;
				}
			} catch (JSONException err) {
				Toast.makeText(mainActivity, err.getMessage(), Toast.LENGTH_LONG).show();
				FPTLog.error("loadSettingsForCamera: " + err.getMessage());
			}

		} finally {
			camera.close();
		}
	}

	/*
	Show or hide update/retrieve buttons based on camera role.
	 */
	public void updateRequestButtons() {
		// For admins, the button bar is shown and the server is asked which request is pending.
		// The reply sets the buttons through processFinish and refreshMenus.
		if (canAdminCamera) {
			llButtonContainer.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp =  llButtonContainer.getLayoutParams();
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			llButtonContainer.setLayoutParams(lp);

			// Check for pending requests.
			task = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
			task.callback = this;
			task.execute(WirelessAPI_Task.InquireSettings);
		}
		else {
			// For others, the bar is made invisible and shrunk to 2dp instead of being removed
			// from the layout.
			llButtonContainer.setVisibility(View.INVISIBLE);
			ViewGroup.LayoutParams lp =  llButtonContainer.getLayoutParams();
			lp.height = Utilities.DIPtoPixels(2);
			llButtonContainer.setLayoutParams(lp);
		}
	}
}
