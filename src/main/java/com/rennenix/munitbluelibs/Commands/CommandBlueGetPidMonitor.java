/*
 * Reads the device's watched PID list into results as string entries named pid_serial_N and
 * pid_data_type_N.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class CommandBlueGetPidMonitor extends CommandBase
{
    public CommandBlueGetPidMonitor()
    {
    }

    @Override
    protected void implementation(CommandQueue queue) throws Exception
    {
        JSONObject pidMonitors = queue.results;

        //Create packet
        MBusPacket requestPkt = new MBusPacket();

        requestPkt.setSerialNumber(0);
        requestPkt.setCommand(MBusCommand.BlueGetWatchedPids);

        // Send packet
        MBusPacket packet = getPacketResponse(requestPkt,true);

        // Stream data
        ByteBuffer bb = ByteBuffer.wrap(packet.getPayload());
        bb.order(ByteOrder.LITTLE_ENDIAN);

        int i =0;
        // Each entry is 6 bytes: a 4-byte serial and a 2-byte data type. i is incremented only
        // after the type is written, so both keys of a pair share one index; a 12-byte payload
        // gives indices 0 and 1. An empty payload adds no keys.
        while (bb.hasRemaining()) {
            pidMonitors.put("pid_serial_" + i, String.valueOf(UnsignedByteBuffer.getUnsignedInt(bb)));
            pidMonitors.put("pid_data_type_" + (i++), String.valueOf(UnsignedByteBuffer.getUnsignedShort(bb)));
        }
    }

    public String getName(){return "BlueGetPidMonitor";}
}
