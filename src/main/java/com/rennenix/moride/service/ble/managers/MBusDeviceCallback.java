/*
 * Events a device layer reports to its owner: link loss, incoming events and PID data, pairing
 * keys, bond removal and failed writes, plus plugin commands to handle with a result callback.
 */
package com.rennenix.moride.service.ble.managers;

import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;

import org.json.JSONObject;

public interface MBusDeviceCallback {
    void bluetoothDisconnected();
    void eventReceived(MBusEvent mBusEvent);
    void pidReceived(MBusPidData mBusPidData);
    void bluetoothEncryptionKeyFound(int val);
    void writeFailed();
    void bluetoothEncryptionRemoved();
    void handlePluginCommand(String id, JSONObject params,
                             ICommandListener resultCallback);
}
