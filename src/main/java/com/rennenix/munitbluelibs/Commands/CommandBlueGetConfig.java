/*
 * Reads the device configuration into the queue's results: the LIN master and basic flags plus
 * five named device slots. An unsupported reply leaves results untouched.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandBlueGetConfig extends CommandBase
{

    public CommandBlueGetConfig() {

    }

    @Override
    public void implementation(CommandQueue queue) throws Exception
    {
        JSONObject config = queue.results;

        //Create packet
        MBusPacket requestPkt = new MBusPacket();

        requestPkt.setSerialNumber(0);
        requestPkt.setCommand(MBusCommand.BlueGetConfig);

        MBusPacket packet = getPacketResponse(requestPkt,true, MBusErrorCode.ERROR_CODE_NOT_SUPPORTED);

        // A device without the config command answers with an error packet: there is no config to read
        if(packet.getCommand()==MBusCommand.ERROR)
        {
            return;
        }

        // Stream data
        ByteBuffer bb = ByteBuffer.wrap(packet.getPayload());
        // Payload layout: a linMaster byte, an isBasic byte, then five 25-byte slots, each one
        // active byte and a 24-byte ASCII name, 127 bytes in all.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        int linMaster = UnsignedByteBuffer.getUnsignedByte(bb);
        int isBasic = UnsignedByteBuffer.getUnsignedByte(bb);

        // Write config from munit to json object

        config.put("linMaster", linMaster);
        config.put("isBasic", isBasic);

        JSONArray devices = new JSONArray();

        for(int i = 0; i < 5; i++){
            JSONObject device = new JSONObject();

            // Only a value of exactly 1 counts as active.
            device.put("isActive", UnsignedByteBuffer.getUnsignedByte(bb) == 1 ? true : false);

            byte[] devName = new byte[24];
            bb.get(devName);
            // trim drops zero padding and spaces at both ends, so a name shorter than 24 bytes
            // comes back without its fill.
            device.put("name", new String(devName, "US-ASCII").trim());
            devices.put(device);
        }

        config.put("devices", devices);
    }

    public String getName(){return "BlueGetConfig";}
}
