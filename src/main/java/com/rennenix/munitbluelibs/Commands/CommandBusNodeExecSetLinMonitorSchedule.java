/*
 * Sends NODE_CMD_SET_DEVICE_LIN_MONITOR_SCHEDULER with the integer "interval" argument packed as a
 * 2-byte little-endian unsigned value.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CommandBusNodeExecSetLinMonitorSchedule extends CommandBusNodeExec {

    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_SET_DEVICE_LIN_MONITOR_SCHEDULER;
    }

    @Override
    public String getName() {
        return "BusNodeSetLinMonitorSchedule";
    }

    @Override
    @SneakyThrows
    protected byte[] getData(JSONObject args) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Little-endian order puts the low byte first, so interval 500 (0x01F4) goes out as f4 01.
        UnsignedByteBuffer.putUnsignedShort(bb, args.getInt("interval"));

        return bb.array();
    }
}
