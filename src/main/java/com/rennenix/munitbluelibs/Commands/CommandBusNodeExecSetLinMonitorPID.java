/*
 * Sends NODE_CMD_SET_DEVICE_LIN_MONITOR_WATCH_PID with a 3-byte payload. The payload holds one
 * unsigned byte each for the integer arguments monitor0, monitor1 and monitor2.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CommandBusNodeExecSetLinMonitorPID extends CommandBusNodeExec {
    @Override
    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_SET_DEVICE_LIN_MONITOR_WATCH_PID;
    }

    @Override
    public String getName() {
        return "BusNodeSetLinMonitorPID";
    }

    @Override
    @SneakyThrows
    protected byte[] getData(JSONObject args) {
        ByteBuffer bb = ByteBuffer.allocate(3);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // The order of the three puts fixes byte positions 0, 1 and 2. A missing key makes
        // JSONObject.getInt throw before the packet is built.
        UnsignedByteBuffer.putUnsignedByte(bb, args.getInt("monitor0"));
        UnsignedByteBuffer.putUnsignedByte(bb, args.getInt("monitor1"));
        UnsignedByteBuffer.putUnsignedByte(bb, args.getInt("monitor2"));

        return bb.array();
    }
}
