/*
 * Decodes the GET_DATA_TYPE_MUNIT_CURRENT reply, which holds ten unsigned 16-bit currents, then
 * supply voltage, then temperature. It also derives totalCurrent and totalWatts from these values.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeGetCurrents extends CommandBusNodeGetData {

    @Override
    public String getName() {
        return "BusNodeGetCurrent";
    }

    public MBusNodeDataType getBusNodeDataType() { return MBusNodeDataType.GET_DATA_TYPE_MUNIT_CURRENT; }

    @SneakyThrows
    public void parseResponse(ByteBuffer payload, JSONObject results) {
        int totalCurrent = 0;
        // The reply must hold at least 24 bytes: ten currents plus voltage plus temperature.
        for (int i = 0; i < 10; i++) {
            int current = UnsignedByteBuffer.getUnsignedShort(payload);

            results.put("current" + i, current);
            results.put("short" + i, (i == 2) ? "1" : "0");

            totalCurrent += current;
        }
        int voltage = UnsignedByteBuffer.getUnsignedShort(payload);
        results.put("supplyVoltage", voltage);
        results.put("totalCurrent", totalCurrent);
        // For voltage 12000 and total current 2500, this gives 12.0 * 2500 / 1000 = 30.0.
        results.put("totalWatts", voltage / 1000.0 * totalCurrent / 1000.0);
        // Same offset of 500 as in the app-data reply: raw 520 gives 20.
        results.put("temperature", UnsignedByteBuffer.getUnsignedShort(payload) - 500);
    }
}
