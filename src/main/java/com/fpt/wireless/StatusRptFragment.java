/*
 * Shows the stored status of one camera (battery, signal, storage card, temperature, firmware,
 * photo counts, last message) from a local cursor, loads that camera's history page into a
 * WebView, and lets users who can administer the camera request or cancel a status report through
 * the web service. onActivityCreated either opens the camera dialog or calls onNotify with the
 * saved selection. onNotify, which is also the dialog's callback, stores the camera id, loads its
 * status and then updates the request button. Each web service task reports back through
 * processFinish, which either reloads the status or sets the button text and the action string
 * together. A broadcast receiver, registered from onStart to onStop, reloads the status when a
 * new-report broadcast names the selected camera.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fpt.wireless.CommonCode.Encryption;
import com.fpt.wireless.CommonCode.IAsyncResponse;
import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.CommonCode.WirelessAPI_Task;
import com.fpt.wireless.DBModels.Cameras;
import com.fpt.wireless.DBModels.FPTLog;
import com.fpt.wireless.DBModels.Settings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * This fragment reports device status details to the user. It can request the
 * web service to return status reports on demand (handled by a button) and
 *  receives notifications when new status reports have been generated.
 *
 */
public class StatusRptFragment extends Fragment implements IAsyncResponse, INotifyEvent, View.OnClickListener {

	/**
	 * Set in onAttach; used to register and unregister the receiver and to check the drawer state
	 * when the menu is built.
	 */
	private MainActivity mainActivity;
    private View view;

    /**
     * Zero means no camera is chosen: onClick ignores the request button while it is zero, and
     * processFinish reloads after GetStatusReport only when it is positive.
     */
    private int selectedCameraID;
    private ImageView ivBattery;
    private TextView tvVolts;
    private ImageView ivSignal;
    private TextView tvCardSize;
    private TextView tvCardSpace;
    private TextView tvTemp;
    private TextView tvFirmware;
    private TextView tvIPAddress;
    private TextView tvPhotosMTD;
    private TextView tvPhotosLifetime;
    private TextView tvStatusDate;
    private TextView tvLastMsg;
    private ScrollView scrollView2;
    private Button btnRequest;
    /**
     * True from onCreateView until the first automatic refresh, so loadStatusForCamera sends at
     * most one GetStatusReport for each created view.
     */
    private boolean updateStatus;
    private WebView browser;
    /**
     * Holds "Request" or "Cancel" and decides which web call the button sends; processFinish
     * always sets it together with the button text so the two match.
     */
    private String action = "Request";
    /**
     * Set when state is restored, so the next updateRequestButton skips the InquireStatusReport
     * call and keeps the restored text and action.
     */
    private boolean justRestored;
	private TextView tvCameraDesc;
	private TextView tvModuleID;

	/**
	 * Created in onStart and unregistered in onStop, so notifications are handled only while the
	 * fragment is started.
	 */
	private BroadcastReceiver notificationBroadcastReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be a MainActivity; any other activity makes this cast throw.
        this.mainActivity = (MainActivity) activity;
        mainActivity.onFragmentAttached(NavigationDrawerData.idStatusRpt);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        view = inflater.inflate(R.layout.status_rpt_fragment, container, false);

        //hold on to important controls
        ivBattery = (ImageView) view.findViewById(R.id.ivBattery);
        tvVolts = (TextView) view.findViewById(R.id.tvVolts);
        ivSignal = (ImageView) view.findViewById(R.id.ivSignal);
        tvCardSize = (TextView) view.findViewById(R.id.tvCardSize);
        tvCardSpace = (TextView) view.findViewById(R.id.tvCardSpace);
        tvTemp = (TextView) view.findViewById(R.id.tvTemp);
        tvFirmware = (TextView) view.findViewById(R.id.tvFirmware);
        tvIPAddress = (TextView) view.findViewById(R.id.tvIPAddress);
        tvPhotosMTD = (TextView) view.findViewById(R.id.tvPhotosMTD);
        tvPhotosLifetime = (TextView) view.findViewById(R.id.tvPhotosLifetime);
        tvStatusDate = (TextView) view.findViewById(R.id.tvStatusDate);
        tvLastMsg = (TextView) view.findViewById(R.id.tvLastMsg);
        scrollView2 = (ScrollView) view.findViewById(R.id.scrollView2);
        btnRequest = (Button)view.findViewById(R.id.btnRequest);
        // The button stays hidden until updateRequestButton finds that the user can administer the
        // selected camera.
        btnRequest.setVisibility(View.INVISIBLE);
        btnRequest.setOnClickListener(this);
        justRestored = false;
        
        if (savedInstanceState!=null){
        	// The button text and the action are restored as a pair; if no text was saved, the
        	// request label is used.
        	btnRequest.setText(savedInstanceState.getString("btnRequest.Text", getResources().getString(R.string.req_status_rpt)));
	    	action = savedInstanceState.getString("action");
	    	justRestored = true;
        }

        browser = (WebView) view.findViewById(R.id.webView);
        // Links clicked inside the page open in this WebView and not in an outside browser.
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });


        // Cache and history are cleared so each new view starts without pages from an earlier
        // camera.
        browser.clearCache(true);
        browser.clearHistory();
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        //flag for updating status when activity starts
        updateStatus = true;
        // Reset here; the real selection arrives later through onNotify, from onActivityCreated or
        // from the camera dialog.
        selectedCameraID = 0;

		tvCameraDesc = (TextView) view.findViewById(R.id.tvCameraDesc);
        // Tapping the camera description reopens the camera dialog.
        tvCameraDesc.setOnClickListener(this);
		tvModuleID = (TextView) view.findViewById(R.id.tvModuleID);
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //check for camera selection
        if (Settings.getSelectedCameraID()==0) {
            selectCamera();
        }
        else {
            onNotify(Settings.getSelectedCameraID());
        }
    }

    @Override
	public void onStart()
    {
    	super.onStart();
    	
        // Any pending new-report notification is removed because the user is now looking at the
        // reports.
        Utilities.cancelNewStatusReportNotification();

        notificationBroadcastReceiver = new NotificationBroadcastReceiver();
        // Only broadcasts with this action reach the receiver, which then checks the "Broadcast
        // Type" extra and the camera id.
        IntentFilter intentFilter = new IntentFilter("Intent Service Notification");
        mainActivity.registerReceiver(notificationBroadcastReceiver, intentFilter);
    }
    
    @Override
	public void onStop()
    {
    	super.onStop();
    	
    	if (notificationBroadcastReceiver!=null){
    		mainActivity.unregisterReceiver(notificationBroadcastReceiver);
    	}

        // Explicit garbage collection request made after the receiver is unregistered.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The fragment's menu is inflated only while the navigation drawer is closed.
        if (!mainActivity.mNavigationDrawerFragment.isDrawerOpen()) {
            inflater.inflate(R.menu.status_rpt_menu, menu);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){  
	    super.onSaveInstanceState(outState);

	    if (btnRequest!=null)
	    	outState.putString("btnRequest.Text", btnRequest.getText().toString());
	    outState.putString("action", action);
    }  


    public void onClick(View v)
    {
    	if (v == tvCameraDesc) {
            selectCamera();
    	}
    	
    	//request a status report when user clicked on the button
    	else if (v == btnRequest && selectedCameraID!=0) {
    		
    		// Compared ignoring case; any value other than "Request" sends a cancel. Both branches
    		// pass the camera id and its module id, and processFinish receives the matching
    		// request code.
    		if (action.equalsIgnoreCase("Request")) {
            	//call web service
                WirelessAPI_Task requestTask = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
                requestTask.callback = this;
                requestTask.execute(WirelessAPI_Task.RequestStatusReport);
    		}
    		else {
            	//call web service
                WirelessAPI_Task requestTask = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
                requestTask.callback = this;
                requestTask.execute(WirelessAPI_Task.CancelStatusReport);
    		}
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId())
        {
        case R.id.selectCamera:
            selectCamera();
            return true;

        case R.id.refresh:
        	refreshStatusReport();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void selectCamera() {

        CameraDialog cd = new CameraDialog(getActivity());
        // The dialog calls onNotify on this fragment with the camera the user picks.
        cd.callback = this;
        cd.show();

    }

    public void updateRequestButton()
    {
    	// Users who cannot administer the camera get no button. For the others, the first call
    	// after a restore only clears justRestored; later calls ask the service whether a request
    	// is pending.
    	if (Cameras.canAdmin(selectedCameraID)) {
    		btnRequest.setVisibility(View.VISIBLE);
    		
    		if (justRestored){
    			justRestored = false;
    		}
    		else {
	            //call web service to update button state
	            WirelessAPI_Task requestTask = new WirelessAPI_Task(view.getContext(), selectedCameraID, Cameras.getModuleID(selectedCameraID));
	            requestTask.callback = this;
	            requestTask.execute(WirelessAPI_Task.InquireStatusReport);
    		}
    	} else {
    		btnRequest.setVisibility(View.INVISIBLE);
    	}
    	
    	scrollView2.refreshDrawableState();
    }
    
    public void loadStatusForCamera(int cameraID) {

        //camera list
        Cameras cs = new Cameras(getActivity());
        // At most one row is expected. Both branches close the cursor: the empty branch closes it
        // directly, and the other branch closes it in the finally block.
        Cursor camera = cs.getCameraStatus(cameraID);

        if (camera==null||camera.getCount()==0) {
            // With no row, only the description and module id are reset; the other fields keep
            // what the previous camera showed.
            tvCameraDesc.setText("No Camera Selected");
            tvModuleID.setText("");
            if (camera != null) {
                camera.close();
            }
        } else {
            try {
	        	//show camera details
	            tvCameraDesc.setText(camera.getString(camera.getColumnIndex("description")));
	            tvModuleID.setText(camera.getString(camera.getColumnIndex("module_id")));

	        	//set battery
                ivBattery.setVisibility(View.VISIBLE);
	        	switch (camera.getInt(camera.getColumnIndex("battery"))) {
                    case 1:
	        		    ivBattery.setImageResource(R.drawable.battery1);
	        		    break;
                    case 2:
	        		    ivBattery.setImageResource(R.drawable.battery2);
	        		    break;
                    case 3:
	        		    ivBattery.setImageResource(R.drawable.battery3);
	        		    break;
                    case 4:
	        		    ivBattery.setImageResource(R.drawable.battery4);
	        		    break;
                    case 5:
	        		    ivBattery.setImageResource(R.drawable.battery5);
	        		    break;
                    default:
                        ivBattery.setVisibility(View.INVISIBLE);
	        	}
	        	// Formatted to one decimal with the default locale, so 12.345 becomes "12.3
	        	// volts", or "12,3 volts" in a locale that uses a decimal comma.
	        	tvVolts.setText(String.format("%.1f", camera.getDouble(camera.getColumnIndex("voltage"))) + " volts");
	        	
	        	//set signal
                ivSignal.setVisibility(View.VISIBLE);
	        	switch (camera.getInt(camera.getColumnIndex("signal"))) {
                    case 0:
                        ivSignal.setImageResource(R.drawable.signal0);
                        break;
                    case 1:
	        		    ivSignal.setImageResource(R.drawable.signal1);
	        		    break;
                    case 2:
	        		    ivSignal.setImageResource(R.drawable.signal2);
	        		    break;
                    case 3:
	        		    ivSignal.setImageResource(R.drawable.signal3);
	        		    break;
                    case 4:
	        		    ivSignal.setImageResource(R.drawable.signal4);
	        		    break;
                    case 5:
	        		    ivSignal.setImageResource(R.drawable.signal5);
	        		    break;
                    default:
                        ivSignal.setVisibility(View.INVISIBLE);
	        	}

                tvCardSize.setText(Utilities.getDiskSize(camera.getDouble(camera.getColumnIndex("sd_size"))));
                tvCardSpace.setText(Utilities.getDiskSize(camera.getDouble(camera.getColumnIndex("sd_freespace"))));
	        	tvTemp.setText(camera.getString(camera.getColumnIndex("temperature")));
	        	tvFirmware.setText(camera.getString(camera.getColumnIndex("firmware")));
	        	tvIPAddress.setText(camera.getString(camera.getColumnIndex("ip_address")));
	        	tvPhotosMTD.setText(camera.getString(camera.getColumnIndex("photos_mtd")));
	        	tvPhotosLifetime.setText(camera.getString(camera.getColumnIndex("photos_lifetime")));
	        	tvStatusDate.setText(camera.getString(camera.getColumnIndex("status_date")));
	        	tvLastMsg.setText(camera.getString(camera.getColumnIndex("status_msg")));
                String eCameraID = null;
                try {
                    // The encrypted id has '/' replaced by '^' and '+' by '*' and is then
                    // URL-encoded, so it fits in one path segment. If encoding fails, the error is
                    // logged and the page is not loaded.
                    eCameraID = URLEncoder.encode(Encryption.SimpleEncryptString(String.valueOf(cameraID)).replaceAll("/","^").replaceAll("\\+","*"), "UTF-8");
	        	    browser.loadUrl("http://" + FPTApplication.WEB_URL + "/mobile/history/" + eCameraID);
                } catch (UnsupportedEncodingException e) {
                    FPTLog.error("StatusRptFragment.loadStatusForCamera: " + e.getMessage());
                }

	        	//update the status report automatically if the downloaded date is different than today's date
	            if (updateStatus) {
	            	// The day number on which the report was last downloaded is compared with the
	            	// current day number from Utilities; if they differ, one refresh is sent.
	            	int jDateStatusLastUpdated = camera.getInt(camera.getColumnIndex("jdate_rpt_downloaded"));
	            	int todayJDate = Utilities.getCurrentJDate();
	            	
	            	if (todayJDate != jDateStatusLastUpdated) {
	            		// Cleared before the refresh, so the reload that processFinish runs
	            		// afterwards cannot start another refresh, even if the stored day is still
	            		// old.
	            		updateStatus = false;
	            		refreshStatusReport();
	            	}
	            }
            }
            finally {
            	camera.close();
            }
        }
    }

    private void refreshStatusReport()
    {
    	//call web service
        WirelessAPI_Task updateTask = new WirelessAPI_Task(view.getContext());
        updateTask.callback = this;
        updateTask.execute(WirelessAPI_Task.GetStatusReport);
    }


    public void processFinish(int request, int ret, String msg) {  

        //if any failure, show a message
    	if (ret<0 || ret>1) {
    		Toast.makeText(getActivity(), FPTApplication.lastError, Toast.LENGTH_SHORT).show();
    	}

    	switch (request) {
    	
    	//refresh device status complete, reload followed by updating button
    	case WirelessAPI_Task.GetStatusReport:
            // After the reload, updateRequestButton may send an InquireStatusReport, which arrives
            // here as a separate callback.
            if (selectedCameraID>0) {
                loadStatusForCamera(selectedCameraID);
        		updateRequestButton();
   	    	}
            break;

        //request status report complete, set button based on result
        case WirelessAPI_Task.RequestStatusReport:
        	if (btnRequest != null) {
	        	// A result of 1 means the request went through, so the button now offers a cancel;
	        	// 0 or an error puts it back to request.
	        	if (ret==1) {
	        		btnRequest.setText(R.string.cancel_status_rpt);	        	
                    action = "Cancel";
	        	}
	        	else {
	        		btnRequest.setText(R.string.req_status_rpt);
	                action = "Request";
	        	}
        	}
        	break;
        	
        //cancel status report request complete, set button based result
        case WirelessAPI_Task.CancelStatusReport:
        	if (btnRequest != null) {
	        	// A result of 1 means the cancel went through, so the button offers a request
	        	// again; otherwise it keeps offering a cancel.
	        	if (ret==1) {
	        		btnRequest.setText(R.string.req_status_rpt);
	                action = "Request";
	        	}
	        	else {
	        		btnRequest.setText(R.string.cancel_status_rpt);
	                action = "Cancel";
	        	}
        	}
        	break;

        //update request button based on last request result
        case WirelessAPI_Task.InquireStatusReport:
        	if (btnRequest != null) {
	        	// A result of 1 shows the cancel label, so the user can withdraw the pending
	        	// request; any other result shows the request label.
	        	if (ret==1) {
	        		btnRequest.setText(R.string.cancel_status_rpt);
	                action = "Cancel";
	        	}
	        	else {
	        		btnRequest.setText(R.string.req_status_rpt);
	                action = "Request";
	        	}
        	}
        	break;
    	}
    }  

    /**
     * A camera has been selected - load its status and update the request button.
     *
     */
	@Override
	public void onNotify(int value) {
        // The id is stored first so that both the load and the button check use the new camera.
        selectedCameraID = value;
        loadStatusForCamera(selectedCameraID);
        updateRequestButton();
	}

    /**
     * Handle new status report notifications
     */
    private class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String broadcastType = intent.getStringExtra("Broadcast Type");

            if (broadcastType.equals("New Status Report")) {
                int cameraID = intent.getIntExtra("Camera ID", 0);
                // Reports for cameras other than the selected one are ignored.
                if (cameraID == selectedCameraID) {
                    loadStatusForCamera(selectedCameraID);
                    updateRequestButton();
                }
            }
        }

    }

}
