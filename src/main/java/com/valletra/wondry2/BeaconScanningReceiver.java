/*
 * Starts BeaconScanningService for every broadcast this receiver gets, ignoring the intent's
 * action and extras.
 */
package com.valletra.wondry2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BeaconScanningReceiver extends BroadcastReceiver {

    public BeaconScanningReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, BeaconScanningService.class);
        context.startService(i);
    }
}
