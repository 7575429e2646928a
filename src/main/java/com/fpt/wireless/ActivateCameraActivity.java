/*
 * Lets the user enter a camera's MEID, stores it in Settings and asks the portal in a background
 * WirelessAPI_Task whether it is valid. The activity is that task's callback. processFinish then
 * writes either a fixed success text or FPTApplication.lastError into tvResult.
 */
package com.fpt.wireless;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fpt.wireless.CommonCode.IAsyncResponse;
import com.fpt.wireless.CommonCode.WirelessAPI_Task;
import com.fpt.wireless.DBModels.Settings;

// Validates the MEID of a camera with the portal before it is activated
public class ActivateCameraActivity extends Activity implements View.OnClickListener, IAsyncResponse {
    private EditText edtMEID;
    private TextView tvResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_camera_activity);
        edtMEID = (EditText) findViewById(R.id.edtMEID);
        edtMEID.setText(Settings.getMEID());
        tvResult = (TextView) findViewById(R.id.tvResult);
        findViewById(R.id.btnValidate).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so input of only spaces counts as empty and is neither stored nor sent.
        String meid = edtMEID.getText().toString().trim();
        if (meid.isEmpty()) {
            tvResult.setText(R.string.activate_meid_empty);
        } else {
            // The MEID is stored before the portal answers, so the field shows the last MEID
            // entered the next time this screen opens, whether or not it was valid.
            Settings.setMEID(meid);
            WirelessAPI_Task task = new WirelessAPI_Task(this);
            task.meid = meid;
            task.callback = this;
            task.execute(WirelessAPI_Task.ValidateVCCamera);
        }
    }

    @Override
    public void processFinish(int request, int result, String data) {
        // A result of 0 counts as success; any other value shows the text held in
        // FPTApplication.lastError.
        if (result == 0) {
            tvResult.setText(R.string.activate_meid_valid);
        } else {
            tvResult.setText(FPTApplication.lastError);
        }
    }
}
