/*
 * Sends NODE_CMD_INPUT_LED with a 4-byte payload, which getData builds from two hex-string
 * arguments: a 16-bit mask followed by 16-bit values.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import org.json.JSONObject;

class CommandBusNodeExecInputLED extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_INPUT_LED;
    }

    @Override
    public String getName() {
        return "BusNodeInputLED";
    }

    @Override
    @SneakyThrows
    protected byte[] getData(JSONObject args) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Both arguments are parsed as hex, so "00ff" becomes 255 and is written as the bytes ff
        // 00. A non-hex string throws NumberFormatException.
        UnsignedByteBuffer.putUnsignedShort(bb, Integer.parseInt(args.getString("mask"), 16));
        UnsignedByteBuffer.putUnsignedShort(bb, Integer.parseInt(args.getString("values"), 16));

        return bb.array();
    }
}
