/*
 * Lists every log row from FPTLog in a ListView through LogAdapter, shows a row's full message in
 * a dialog when it is tapped, and, on the host's delete menu item, asks for confirmation before
 * clearing the log and reloading. The fragment keeps one log cursor at a time: loadLogs closes the
 * previous one before querying again, and onDestroyView closes the last one.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fpt.wireless.CommonCode.TabFragment;
import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.DBModels.FPTLog;

/**
 * 
 * This fragment lists the system log and shows the full log message when user
 * clicked on a row.
 * 
 */
public class SystemLogTabFragment extends Fragment implements TabFragment, AdapterView.OnItemClickListener {
    /**
     * Replaced on each loadLogs call and closed in onDestroyView; onItemClick reads the tapped
     * row's message from it.
     */
    private Cursor logCursor;
	private ListView lvLog;
	/**
	 * Captured in onCreateView and used for the confirmation dialog and the cancel toast.
	 */
	private Activity activity;

	public SystemLogTabFragment() {

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = this.getActivity();
        
        View view = inflater.inflate(R.layout.fragment_system_log_tab, container, false);

        lvLog = (ListView) view.findViewById(R.id.lvLog);
        loadLogs();

        return view;
    }

   	private void loadLogs() {

   		// The old cursor is closed before it is replaced, so a reload after clearing does not
   		// leave it open.
   		if (logCursor != null) {
   			logCursor.close();
   		}
   		logCursor = FPTLog.getAll();
        LogAdapter logAdapter = new LogAdapter(getActivity(), logCursor, 0);
        lvLog.setAdapter(logAdapter);
        lvLog.setOnItemClickListener(this);
        
   	}
   	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logCursor.close();
    }

   	/**
   	 * Confirmation dialog for log deletion.
   	 */
    private void confirmDeleteLog() {
     	// confirm deletion
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
      	alertDialogBuilder.setTitle(R.string.delete);
        alertDialogBuilder.setMessage(R.string.log_delete_all);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Deletes every log row, then reloads so the list shows the now empty log.
            	FPTLog.clearAll();
                loadLogs();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Choosing "no" only closes the dialog and shows a toast; the log is kept.
                dialog.cancel();
                Toast.makeText(activity, R.string.log_delete_cancel, Toast.LENGTH_SHORT).show();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
    
	/**
	 * Called by the tab host with the chosen menu id; only the delete item is handled here.
	 */
	public void onMenuItemSelected(int menuID) {

    	if (menuID == R.id.delete) {
	        confirmDeleteLog();
    	}
	}
	
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// show log dialog
    	logCursor.moveToPosition(position);
    	// If the position lies past the last row, the cursor ends up after the last row and no
    	// dialog is shown.
    	if (!logCursor.isAfterLast()) {
            Utilities.showDialog(getActivity(), "Log Message", logCursor.getString(logCursor.getColumnIndex("message")));
    	}
    }
}
