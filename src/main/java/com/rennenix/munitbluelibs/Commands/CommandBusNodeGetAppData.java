/*
 * Decodes the GET_DATA_TYPE_MUNIT_APPDATA reply of a bus-node data query into named result fields.
 * Temperature and the calibration bits are always read. The motion, counter, voltage, odo and
 * alarm groups follow, each read only if bytes remain. A shorter reply therefore simply leaves the
 * trailing fields out.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeGetAppData extends CommandBusNodeGetData {

    @Override
    public String getName() {
        return "BusNodeGetAppData";
    }

    public MBusNodeDataType getBusNodeDataType() { return MBusNodeDataType.GET_DATA_TYPE_MUNIT_APPDATA; }

    @SneakyThrows
    public void parseResponse(ByteBuffer payload, JSONObject results) {
        // The raw value is offset by 500, so raw 750 becomes 250.
        results.put("temperature", UnsignedByteBuffer.getUnsignedShort(payload) - 500);
        // Bits 0 to 3 each become a 0/1 flag: calStatus 5 gives cal_tacho 1, cal_loads 0,
        // cal_upright 1, cal_motion 0.
        int calStatus = UnsignedByteBuffer.getUnsignedShort(payload);
        results.put("cal_tacho", ((calStatus & 1) > 0) ? 1 : 0);
        results.put("cal_loads", ((calStatus & 2) > 0) ? 1 : 0);
        results.put("cal_upright", ((calStatus & 4) > 0) ? 1 : 0);
        results.put("cal_motion", ((calStatus & 8) > 0) ? 1 : 0);
        // Each check only tests that at least one byte remains, so every group must arrive whole
        // for its reads to succeed.
        if (payload.hasRemaining()) {
            // Motion components are read as signed shorts, unlike every other field here.
            results.put("motionX", payload.getShort());
            results.put("motionY", payload.getShort());
            results.put("motionZ", payload.getShort());
        }
        if (payload.hasRemaining()) {
            results.put("funFactor", UnsignedByteBuffer.getUnsignedShort(payload));
            results.put("curveCount", UnsignedByteBuffer.getUnsignedShort(payload));
        }
        if (payload.hasRemaining()) {
            results.put("voltage", UnsignedByteBuffer.getUnsignedShort(payload));
        }
        if (payload.hasRemaining()) {
            results.put("odo", UnsignedByteBuffer.getUnsignedInt(payload));
        }
        if (payload.hasRemaining()) {
            results.put("alarm", UnsignedByteBuffer.getUnsignedShort(payload));
        }

    }
}
