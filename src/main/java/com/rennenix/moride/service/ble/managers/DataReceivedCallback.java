/*
 * Handler for the bytes from a characteristic read or notification.
 */
package com.rennenix.moride.service.ble.managers;

import android.bluetooth.BluetoothDevice;

public interface DataReceivedCallback {
    void onDataReceived(BluetoothDevice device, byte[] value);
}
