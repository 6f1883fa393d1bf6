/*
 * Adapts the older adapter-level LE scan API. The scanner registers itself as the scan callback,
 * so each onLeScan result goes straight to dispatchDevice, and stop must hand the same instance
 * back to unregister it.
 */
package com.valletra.phy_sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Scanner implementation using
 * {@link BluetoothAdapter.LeScanCallback}
 */
@SuppressWarnings("deprecation")
public class LeScanner extends BleScanner implements BluetoothAdapter.LeScanCallback
{
    @SuppressWarnings("unused")
    private static final String TAG = LeScanner.class.getSimpleName();


    @Override
    public void start()
    {
        // Any failure, such as getDefaultAdapter returning null on a device without Bluetooth, is
        // only printed, so the caller gets no sign that scanning did not start.
        try
        {
            BluetoothAdapter.getDefaultAdapter().startLeScan(this);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void stop()
    {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter no scan can be running, so there is nothing to stop.
        if (adapter != null)
            adapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        dispatchDevice(device, rssi, scanRecord);
    }
}
