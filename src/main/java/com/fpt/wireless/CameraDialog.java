/*
 * Shows a dialog without a title that lists active cameras by description, using its own
 * CameraAdapter, and forwards the adapter's chosen value to callback. The dialog is the adapter's
 * listener, so a selection first dismisses it and then passes the value on; the cursor opened in
 * onCreate is closed in onStop.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.fpt.wireless.CommonCode.INotifyEvent;
import com.fpt.wireless.DBModels.Cameras;

public class CameraDialog extends Dialog implements INotifyEvent {
    public Activity activity;
    public ListView listView;
    public INotifyEvent callback = null;

    public CameraDialog(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, or the platform rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camera_dialog);

        listView = (ListView) findViewById(R.id.listView);
        Cameras cs = new Cameras(activity);

        Cursor cursor = cs.getCameras("(active = 1)", null,
                new String[] {"_id", "description"}, "description");
        CameraAdapter adapter = new CameraAdapter(activity, cursor, 0, R.layout.camera_selection_item);
        adapter.callback = this;
        listView.setAdapter(adapter);
    }

    // Each picker is shown once: its cursor closes when it is dismissed
    @Override
    protected void onStop() {
        super.onStop();
        ((CameraAdapter) listView.getAdapter()).getCursor().close();
    }

    @Override
    public void onNotify(int value) {
        // Dismisses first so the dialog is gone before the caller acts on the value; callback may
        // be null, in which case the value is dropped.
        dismiss();
        if (callback != null) {
            callback.onNotify(value);
        }
    }
}
