/*
 * Sends a pairing key and a name to the device, both taken from the queue's args.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

class CommandBluePairingCode extends CommandBase
{

	@Override
	public void implementation(CommandQueue queue) throws Exception
	{
		JSONObject json=queue.args;

		int key = json.getInt("key");
		String name = json.getString("name");
		if(name == null) name = "";
		// Names are cut to 24 characters so they fit the fixed name field.
		if(name.length() > 24)
			name = name.substring(0, 24);

		//Create packet
		MBusPacket requestPkt=new MBusPacket();
		
		requestPkt.setSerialNumber(0);
		requestPkt.setCommand(MBusCommand.BluePairingCode);
		
		/////////////////////////////////////////////////////////////////
		// Payload packets 
		/////////////////////////////////////////////////////////////////
		
		byte[] write=new byte[4+24];
		// The payload is 28 bytes: the key as a 4-byte little-endian unsigned int, then the ASCII
		// name. The array starts zero-filled, so a shorter name such as Bike leaves 20 trailing
		// zero bytes.
		ByteBuffer bb = ByteBuffer.wrap(write);
		
		// Bytes are read from little endian
		// Try to be platform independent here
		// Java works in Big Endian as default..
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		// Write command
                UnsignedByteBuffer.putUnsignedInt(bb,key);            
                 
                byte[] nameBuf = name.getBytes("US-ASCII");
                bb.put(nameBuf);
		
		/////////////////////////////////////////////////////////////////
		// End payload
		/////////////////////////////////////////////////////////////////

		Thread.sleep(100);
		
		// Write data into packet
		requestPkt.writeBytes(write);
		// Send packet
		getPacketResponse(requestPkt,true);
	}
        
        /**
         * The reported name is BlueSetKey, not a name derived from the class.
         */
        public String getName(){return "BlueSetKey";}	
}
