/*
 * Writes the LIN master flag, the basic flag and five device slots from the queue's args to the
 * device. ERROR_CODE_NOT_SUPPORTED replies are accepted, so devices without the command finish
 * without an error.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class CommandBlueSetConfig extends CommandBase
{

	@Override
	public void implementation(CommandQueue queue) throws Exception
	{
		JSONObject config=queue.args;

                 //Create packet
		MBusPacket requestPkt=new MBusPacket();

                requestPkt.setSerialNumber(0);
		requestPkt.setCommand(MBusCommand.BlueSetConfig);

                /////////////////////////////////////////////////////////////////
		// Payload packets
		/////////////////////////////////////////////////////////////////

                byte[] write=new byte[1+1+26*5];
		// The payload is 132 bytes: two flag bytes, then five 26-byte slots, each an active byte
		// plus a 25-byte name field.
		ByteBuffer bb = ByteBuffer.wrap(write);

		// Bytes are read from little endian
		// Try to be platform independent here
		// Java works in Big Endian as default..
		bb.order(ByteOrder.LITTLE_ENDIAN);

                UnsignedByteBuffer.putUnsignedByte(bb,config.getInt("linMaster"));
                UnsignedByteBuffer.putUnsignedByte(bb,config.getInt("isBasic"));

                for(int i = 0; i < 5; i++){
                    // A missing devices array, or a null or absent entry at index i, writes 26
                    // zero bytes so later slots stay aligned. JSONArray.isNull also returns true
                    // past the end of the array, so fewer than five entries are padded.
                    if(!config.has("devices") || config.getJSONArray("devices").isNull(i)){
                        bb.put(new byte[26]);
                        continue;
                    }

                    int isActive = config.getJSONArray("devices").getJSONObject(i).getBoolean("isActive") ? 1 : 0;

                    UnsignedByteBuffer.putUnsignedByte(bb, isActive);

                    String devName = config.getJSONArray("devices").getJSONObject(i).getString("name");

                    if(devName.length() > 24){
                        devName = devName.substring(0, 24);
                    }

                    // Names are at most 24 characters, so the zero-filled 25-byte field always
                    // ends with at least one zero byte.
                    byte[] devNameBytes = new byte[25];
                    byte[] rawDevName = devName.getBytes("US-ASCII");

                    for(int j = 0; j < rawDevName.length && j < devNameBytes.length; j++){
                        devNameBytes[j] = rawDevName[j];
                    }

                    bb.put(devNameBytes);
                }

		// Write data into packet
		requestPkt.writeBytes(write);

		/////////////////////////////////////////////////////////////////
		// End payload
		/////////////////////////////////////////////////////////////////

		// Send packet
		getPacketResponse(requestPkt,true, MBusErrorCode.ERROR_CODE_ALL_OK, MBusErrorCode.ERROR_CODE_NOT_SUPPORTED);
	}

        public String getName(){return "BlueSetConfig";}
    }
