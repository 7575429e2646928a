package com.fpt.wireless;

import android.app.Activity;
import android.os.Bundle;

/**
 * Calls only the base onCreate. No layout is set.
 */
public class BarCodeActivity extends Activity {

    /**
     * Called when the activity is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
