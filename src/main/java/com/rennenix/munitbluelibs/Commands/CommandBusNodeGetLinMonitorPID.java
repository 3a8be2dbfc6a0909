/*
 * Reads the three LIN monitor watch PIDs from a bus node. The base class sends the request, and
 * this class turns the first three payload bytes into the "monitor0" to "monitor2" string fields.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CommandBusNodeGetLinMonitorPID extends CommandBusNodeGetData {
    @Override
    public String getName() {
        return "BusNodeGetLinMonitorWatchPID";
    }

    @Override
    public MBusNodeDataType getBusNodeDataType() {
        return MBusNodeDataType.GET_DATA_TYPE_LIN_MONITOR_WATCH_PID;
    }

    @Override
    @SneakyThrows
    public void parseResponse(ByteBuffer payload, JSONObject results) {
        // Each get() reads one signed byte, so a PID above 127 appears as a negative number.
        results.put("monitor0", String.valueOf(payload.get()));
        results.put("monitor1", String.valueOf(payload.get()));
        results.put("monitor2", String.valueOf(payload.get()));
    }
}
