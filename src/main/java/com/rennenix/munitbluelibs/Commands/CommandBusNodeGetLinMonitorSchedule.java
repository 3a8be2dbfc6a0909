/*
 * Fetches the LIN monitor scheduler setting from a bus node. Only the first payload byte is read,
 * and it is stored as the string field "interval".
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CommandBusNodeGetLinMonitorSchedule extends CommandBusNodeGetData {
    @Override
    public String getName() {
        return "BusNodeGetLinMonitorSchedule";
    }

    @Override
    public MBusNodeDataType getBusNodeDataType() {
        return MBusNodeDataType.GET_DATA_TYPE_LIN_MONITOR_SCHEDULER;
    }

    @Override
    @SneakyThrows
    public void parseResponse(ByteBuffer payload, JSONObject results) {
        // The byte is signed, so the range is -128 to 127.
        results.put("interval", String.valueOf(payload.get()));
    }
}
