/*
 * Requests the device's version block and copies its fields into the queue's results. Only
 * ERROR_CODE_ALL_OK is accepted, and any reply whose command is not BlueGetVersion ends in an
 * exception, so nothing is written unless a proper version reply arrives.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusException;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

class CommandBlueGetVersion extends CommandBase
{

	public CommandBlueGetVersion() {

	}

	@Override
	public void implementation(CommandQueue queue) throws Exception
	{
                JSONObject deviceInfo=queue.results;

		//Create packet
		MBusPacket requestPkt=new MBusPacket();
		
                requestPkt.setSerialNumber(0);
		requestPkt.setCommand(MBusCommand.BlueGetVersion);
		
		/////////////////////////////////////////////////////////////////
		// Payload packets 
		/////////////////////////////////////////////////////////////////
		
		byte[] write=new byte[0];
		
		// Write data into packet
		requestPkt.writeBytes(write);

		/////////////////////////////////////////////////////////////////
		// End payload
		/////////////////////////////////////////////////////////////////
		
		// Send packet
		MBusPacket packet = getPacketResponse(requestPkt,true);
				
		
		// Stream data
		ByteBuffer bb = ByteBuffer.wrap(packet.getPayload());
		// The buffer is wrapped before the command check but is read only for a BlueGetVersion
		// reply.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		if(packet.getCommand()==MBusCommand.BlueGetVersion){
                    
			// Fixed part: software and bootloader versions (2 bytes each), SAP serial and serial
			// number (4 bytes each), device type (2 bytes), then the known, ready-to-pair and
			// unlocked flags (1 byte each), 17 bytes in all.
			int softVersion=UnsignedByteBuffer.getUnsignedShort(bb);
			
			int bootVersion=UnsignedByteBuffer.getUnsignedShort(bb);
			
			long sapSerial=UnsignedByteBuffer.getUnsignedInt(bb);			
				
			long serialNumber=UnsignedByteBuffer.getUnsignedInt(bb);
                        
                        int deviceType = UnsignedByteBuffer.getUnsignedShort(bb);
			
			int known= UnsignedByteBuffer.getUnsignedByte(bb);
			
			int readyToPair= UnsignedByteBuffer.getUnsignedByte(bb);
			
			int unlocked= UnsignedByteBuffer.getUnsignedByte(bb);
			
			// Optional encryption, defaults to 1 when not sent
			int encryptionType=1;
			
			// Only a reply longer than the 17 fixed bytes carries the encryption type.
			if (bb.hasRemaining())
			{
				encryptionType=UnsignedByteBuffer.getUnsignedByte(bb);
			}

			// Set version numbers
                        deviceInfo.put("deviceType",deviceType);
                        // The result keys differ from the local names: softVersion becomes
                        // mspVersion, bootVersion becomes mspBootloader, and readyToPair becomes
                        // pairing.
                        deviceInfo.put("mspVersion",softVersion);
                        deviceInfo.put("mspBootloader",bootVersion);
                        deviceInfo.put("sapSerial",sapSerial);
                        deviceInfo.put("serialNumber",serialNumber);
                        deviceInfo.put("known",known);
                        deviceInfo.put("pairing",readyToPair);
                        deviceInfo.put("unlocked",unlocked);
                        deviceInfo.put("encrypted",encryptionType);
		}
		else
		{
			throw new MBusException("Invalid response from munit", MBusErrorCode.ERROR_CODE_UNKOWN_ERROR);
		}
	}

        public String getName(){return "BlueGetVersion";}
}
