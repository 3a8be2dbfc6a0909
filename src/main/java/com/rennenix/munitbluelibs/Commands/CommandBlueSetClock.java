/*
 * Sets the device clock from the host's current local time in the default time zone.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

class CommandBlueSetClock extends CommandBase
    {

	@Override
	public void implementation(CommandQueue queue) throws Exception
	{
		//Create packet
		MBusPacket requestPkt=new MBusPacket();
		
		requestPkt.setSerialNumber(0);
		requestPkt.setCommand(MBusCommand.BlueSetClock);
		
                /////////////////////////////////////////////////////////////////
		// Payload packets 
		/////////////////////////////////////////////////////////////////
		
		byte[] write=new byte[8];
		// The payload is 8 bytes: second, minute, hour, day of week, day of month and month, then
		// the year as a 2-byte little-endian word.
		ByteBuffer bb = ByteBuffer.wrap(write);
		
		// Bytes are read from little endian
		// Try to be platform independent here
		// Java works in Big Endian as default..
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		// Values come straight from Calendar: HOUR_OF_DAY is 0 to 23, DAY_OF_WEEK runs from 1 for
		// Sunday to 7 for Saturday, and MONTH is zero-based, so March is sent as 2.
		Calendar cal = Calendar.getInstance();
		
		UnsignedByteBuffer.putUnsignedByte(bb, cal.get(Calendar.SECOND));
		UnsignedByteBuffer.putUnsignedByte(bb, cal.get(Calendar.MINUTE));
		UnsignedByteBuffer.putUnsignedByte(bb, cal.get(Calendar.HOUR_OF_DAY));
		UnsignedByteBuffer.putUnsignedByte(bb, cal.get(Calendar.DAY_OF_WEEK));
		UnsignedByteBuffer.putUnsignedByte(bb, cal.get(Calendar.DAY_OF_MONTH));
		UnsignedByteBuffer.putUnsignedByte(bb, cal.get(Calendar.MONTH));
		UnsignedByteBuffer.putUnsignedShort(bb,cal.get(Calendar.YEAR));
                
		// Write data into packet
		requestPkt.writeBytes(write);

		/////////////////////////////////////////////////////////////////
		// End payload
		/////////////////////////////////////////////////////////////////
		
		// Send packet
		getPacketResponse(requestPkt,true);
	}
        
        /**
         * The reported name is BlueSetTime.
         */
        public String getName(){return "BlueSetTime";}	
}
