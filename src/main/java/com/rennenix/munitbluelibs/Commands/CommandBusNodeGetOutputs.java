/*
 * Reads a bus node's output state as three 16-bit words and expands the low ten bits of each into
 * per-output 0/1 fields. These are the switch value, the override value, the override mask and the
 * resulting effective output.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeGetOutputs extends CommandBusNodeGetData {

    @Override
    public String getName() {
        return "BusNodeGetOutputs";
    }

    @Override
    public MBusNodeDataType getBusNodeDataType() {
        return MBusNodeDataType.GET_DATA_TYPE_MUNIT_OUTPUTS;
    }

    @Override
    @SneakyThrows
    public void parseResponse(ByteBuffer payload, JSONObject results) {
        final int dataSW = UnsignedByteBuffer.getUnsignedShort(payload);
        final int dataOverride = UnsignedByteBuffer.getUnsignedShort(payload);
        final int dataMask = UnsignedByteBuffer.getUnsignedShort(payload);
        // Bits 10 to 15 of each word are never read.
        for (int i = 0; i < 10; i++) {
            int position = 1 << i;
            results.put("output_sw" + i, ((dataSW & position) > 0) ? 1 : 0);
            results.put("output_overide_value" + i, ((dataOverride & position) > 0) ? 1 : 0);
            results.put("output_override_mask" + i, ((dataMask & position) > 0) ? 1 : 0);
            // Where the mask bit is set, the override bit decides; otherwise the switch bit does.
            // For example, with SW=0x0001, override=0x0000 and mask=0x0001, output0 is 0 even
            // though the switch bit is 1.
            results.put("output" + i, (((dataMask & position) > 0 ? dataOverride & position : dataSW & position) > 0) ? 1 : 0);
        }
    }
}
