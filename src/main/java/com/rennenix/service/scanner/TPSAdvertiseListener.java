/*
 * Callback contract for tire-sensor advertisement updates, which also supplies the address used to
 * filter scans.
 */
package com.rennenix.service.scanner;

import com.rennenix.service.tps.TirePressureSensorData;

public interface TPSAdvertiseListener {
    public void onSensorDataUpdated(final String tpsAddress, final TirePressureSensorData data);
    public String getAddress();
}
