/*
 * Decodes the GET_DATA_TYPE_MUNIT_INPUTS reply, a single 16-bit little-endian bitmask, into the
 * 0/1 fields input0 to input10.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeGetInputs extends CommandBusNodeGetData {

    public MBusNodeDataType getBusNodeDataType() { return MBusNodeDataType.GET_DATA_TYPE_MUNIT_INPUTS; }

    @SneakyThrows
    public void parseResponse(ByteBuffer payload, JSONObject results) {
        int data = UnsignedByteBuffer.getUnsignedShort(payload);

        // Bit i gives input i: data 0x0005 sets input0 and input2 to 1 and the rest to 0. Bits 11
        // to 15 are ignored.
        for (int i = 0; i < 11; i++) {
            results.put("input" + i, ((1 << i) & data) > 0 ? 1 : 0);
        }
    }

    @Override
    public String getName() {
        return "BusNodeGetInputs";
    }
}
