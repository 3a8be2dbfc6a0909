/*
 * Callback contract through which IBlueDevice tells each attached plugin about state changes, bus
 * events, PID data and settings or device changes, and asks it which connection state it wants
 * reported.
 */
package com.rennenix.munitbluelibs.Model;

import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusPidData;

import java.util.List;

public interface IBlueDevicePlugin
{
    void reportConnectionStatusChanged(IBlueDevice device, MBlueConnectionState newState);

    void processEvent(IBlueDevice iBlueDevice, MBusEvent event);

    void processPidData(IBlueDevice iBlueDevice, List<MBusPidData> pids);

    /**
     * Returning null leaves the device's reported state unaffected. Returning a state with a
     * higher value than the device's own state replaces it in getConnectionState.
     */
    MBlueConnectionState requestedConnectionState(IBlueDevice iBlueDevice);

    void settingsChanged();
    void munitChanged(IBlueDevice iBlueDevice);
}
