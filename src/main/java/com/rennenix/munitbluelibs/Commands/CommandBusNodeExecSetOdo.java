/*
 * Sends NODE_CMD_SET_ODO with the "odo" argument as its payload. The argument is read as a string,
 * parsed as a decimal long and packed as a 4-byte little-endian unsigned integer.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeExecSetOdo extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_SET_ODO;
    }

    @Override
    @SneakyThrows
    protected byte[] getData(JSONObject args) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // "1000" is written as e8 03 00 00. A string that is not a decimal number throws
        // NumberFormatException.
        UnsignedByteBuffer.putUnsignedInt(bb, Long.parseLong(args.getString("odo")));

        return bb.array();
    }

    @Override
    public String getName() {
        return "BusNodeSetOdo";
    }
}
