/*
 * Decodes the bus node's LIN monitor frame table into JSON string fields. As a
 * CommandBusNodeGetData subclass it supplies the command name and the data type to request, and it
 * parses the reply payload.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.Helper;
import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CommandBusNodeGetLinMonitorFrame extends CommandBusNodeGetData {

    @Override
    public String getName() {
        return "BusNodeGetLinMonitorFrame";
    }

    @Override
    public MBusNodeDataType getBusNodeDataType() {
        return MBusNodeDataType.GET_DATA_TYPE_LIN_MONITOR_FRAME;
    }

    @Override
    @SneakyThrows
    public void parseResponse(ByteBuffer payload, JSONObject results) {
        // Reads four 13-byte records in a row, 52 bytes in all: index, length, a 16-bit interval,
        // id, then eight data bytes. Keys end in 0 to 3, and a shorter payload throws
        // BufferUnderflowException.
        for(int i = 0; i < 4; i++) {
            // get() returns a signed byte, so 0xC8 is stored as "-56".
            results.put("idx" + i, String.valueOf(payload.get()));
            results.put("length" + i, String.valueOf(payload.get()));
            results.put("interval" + i, String.valueOf(UnsignedByteBuffer.getUnsignedShort(payload)));
            results.put("id" + i, String.valueOf(payload.get()));
            byte[] data = new byte[8];
            payload.get(data);
            results.put("data" + i, Helper.dataToHex(data));
        }
    }
}
