/*
 * Contract for one managed device connection, which an owner can start, stop, enable, mark
 * deleted, query for status, address and serial number, send commands to with an asynchronous
 * result, and hand PID data to broadcast.
 */
package com.rennenix.moride.service.ble.managers;

import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;

import org.json.JSONException;
import org.json.JSONObject;

public interface IMoServiceConnection {
    JSONObject getStatus() throws JSONException;

    void setEnabled(boolean enabled);

    boolean isDeleted();

    String getAddress();

    void stop();

    void start();

    void broadCastPidData(MBusPidData mBusPidData);

    void executeCommand(String id, JSONObject params,
                        ICommandListener resultCallback);

    long getSerialNumber();

    void setDeleted();
}
