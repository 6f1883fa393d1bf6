/*
 * Drives the API 21 BluetoothLeScanner. start requests low-latency scanning with no filters, and
 * the private callback unpacks each result into device, RSSI and raw scan-record bytes for
 * dispatchDevice. The callback is held in a field because stopScan identifies the scan to cancel
 * by that same instance.
 */
package com.valletra.phy_sdk.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

/**
 * Scanner implementation for api 21+ using
 * {@link BluetoothLeScanner}
 */
public class LollipopScanner extends BleScanner
{
    @SuppressWarnings("unused")
    private static final String TAG = LollipopScanner.class.getSimpleName();

    ScanResultCallback scanCallback = new ScanResultCallback();

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void start()
    {
        try
        {
            // Low-latency mode delivers results as fast as possible at a higher battery cost; the
            // null filter list means every advertising device is reported.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // getBluetoothLeScanner returns null while Bluetooth is off, and the resulting
            // exception is printed and swallowed here.
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(null, settings, scanCallback);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stop()
    {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
        {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            // The scanner is null while Bluetooth is off, and in that case no scan can be active.
            if (scanner != null)
                scanner.stopScan(scanCallback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private class ScanResultCallback extends ScanCallback
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            super.onScanResult(callbackType, result);
            dispatchDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
        }
    }
}
