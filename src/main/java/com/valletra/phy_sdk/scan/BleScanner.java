/*
 * Defines the common scanning contract. Subclasses implement start and stop against a platform
 * scanner and pass each reported device to dispatchDevice. dispatchDevice forwards the device's
 * MAC address, signal strength and raw advertisement bytes to the one registered listener.
 */
package com.valletra.phy_sdk.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Base class for the scanner implementations.
 * <p>
 * Dispatches device scan callbacks to a listener.
 */
public abstract class BleScanner
{
    @SuppressWarnings("unused")
    private static final String TAG = BleScanner.class.getSimpleName();

    private Listener listener;

    public interface Listener
    {
        void onDeviceFound(String macAddress, int rssi, byte[] scanRecord);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public abstract void start();

    public abstract void stop();

    protected void dispatchDevice(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // Results that arrive before setListener is called, or after it is set to null, are
        // dropped without notice.
        if (listener != null)
            listener.onDeviceFound(device.getAddress(), rssi, scanRecord);
    }
}
