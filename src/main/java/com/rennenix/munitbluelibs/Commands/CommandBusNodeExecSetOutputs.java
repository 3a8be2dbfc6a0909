/*
 * Sends NODE_CMD_SET_OUTPUT with four bytes of data: a 16-bit mask followed by 16-bit values, both
 * parsed from hex-string arguments.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeExecSetOutputs extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_SET_OUTPUT;
    }

    @Override
    public String getName() {
        return "BusNodeSetOutputs";
    }

    @Override
    @SneakyThrows
    protected byte[] getData(JSONObject args) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Mask "0003" with values "0001" gives the bytes 03 00 01 00. A string that is not hex
        // throws NumberFormatException.
        UnsignedByteBuffer.putUnsignedShort(bb, Integer.parseInt(args.getString("mask"), 16));
        UnsignedByteBuffer.putUnsignedShort(bb, Integer.parseInt(args.getString("values"), 16));

        return bb.array();
    }
}
