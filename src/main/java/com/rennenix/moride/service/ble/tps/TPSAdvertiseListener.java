/*
 * Receives decoded tire pressure data; getAddress names the device to scan for.
 */
package com.rennenix.moride.service.ble.tps;

public interface TPSAdvertiseListener {
    String getAddress();
    void onSensorDataUpdated(String address, TirePressureSensorData tpsData);
}
