/*
 * Sends NODE_CMD_OUTPUT_LED with four bytes of data: the "mask" hex string as a 16-bit value, then
 * the "values" hex string as a 16-bit value.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeExecOutputLED extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_OUTPUT_LED;
    }

    @Override
    public String getName() {
        return "BusNodeOutputLED";
    }

    @Override
    @SneakyThrows
    protected byte[] getData(JSONObject args) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Hex parsing means mask "0003" and values "0001" become the bytes 03 00 01 00. A string
        // that is not hex throws NumberFormatException.
        UnsignedByteBuffer.putUnsignedShort(bb, Integer.parseInt(args.getString("mask"), 16));
        UnsignedByteBuffer.putUnsignedShort(bb, Integer.parseInt(args.getString("values"), 16));

        return bb.array();
    }
}
