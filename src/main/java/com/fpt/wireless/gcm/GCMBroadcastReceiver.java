package com.fpt.wireless.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

// Receives push messages and hands them to GCMIntentService, keeping the device awake meanwhile
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // startWakefulService holds a wake lock until the service calls completeWakefulIntent with
        // this intent.
        startWakefulService(context, intent.setClass(context, GCMIntentService.class));
    }
}
