/*
 * Sends NODE_CMD_SET_DEVICE_LIN_MONITOR_FRAME with a fixed 13-byte little-endian payload. getData
 * writes idx and length as one byte each, then interval as 16 bits and id as one byte. The bytes
 * decoded from the hex "data" argument fill the rest.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.Helper;
import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class CommandBusNodeExecSetLinMonitorFrame extends CommandBusNodeExec {
    @Override
    protected MBusExecCommandType getCommand() {
        return MBusExecCommandType.NODE_CMD_SET_DEVICE_LIN_MONITOR_FRAME;
    }

    @Override
    public String getName() {
        return "BusNodeSetLinMonitorFrame";
    }

    @Override
    @SneakyThrows
    protected byte[] getData(JSONObject args) {
        // The five header bytes leave 8 bytes for the frame data. Data longer than 8 bytes makes
        // put throw BufferOverflowException. Shorter data leaves zeros at the end, because the
        // whole 13-byte array is always returned.
        ByteBuffer bb = ByteBuffer.allocate(13);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        UnsignedByteBuffer.putUnsignedByte(bb, args.getInt("idx"));
        UnsignedByteBuffer.putUnsignedByte(bb, args.getInt("length"));
        UnsignedByteBuffer.putUnsignedShort(bb, args.getInt("interval"));
        UnsignedByteBuffer.putUnsignedByte(bb, args.getInt("id"));

        String configStr = args.getString("data");
        byte[] configuration = Helper.hexToData(configStr);

        bb.put(configuration);

        return bb.array();
    }
}
