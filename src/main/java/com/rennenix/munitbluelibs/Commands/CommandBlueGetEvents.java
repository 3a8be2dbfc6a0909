/*
 * Asks the device to send its events starting at the index given in args.startNumber, and records
 * that index on the device first. The reply is not read here; MBusReader turns BlueGetEvents
 * replies into MBusPacketEvent objects built with this device.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class CommandBlueGetEvents extends CommandBase
{
    @Override
    public void implementation(CommandQueue queue) throws Exception
    {
        int eventNo=queue.args.getInt("startNumber");
        
        // Starting from event 0 resets the device's last epoch and last munit time.
        if (eventNo==0)
        {
            this.unit.setLastEpoch(0);
            this.unit.setLastMunitTime(0);
        }
        
        this.unit.setEventIndex(eventNo);
        
        //Create packet
        MBusPacket requestPkt=new MBusPacket();
        
        requestPkt.setSerialNumber(0);
        requestPkt.setCommand(MBusCommand.BlueGetEvents);
        
        /////////////////////////////////////////////////////////////////
        // Payload packets
        /////////////////////////////////////////////////////////////////
        
        byte[] write=new byte[2];
        // The payload is the event number as an unsigned 2-byte little-endian word. For example,
        // 300 is sent as 0x2C 0x01.
        ByteBuffer bb = ByteBuffer.wrap(write);

        // Bytes are read from little endian
        // Try to be platform independent here
        // Java works in Big Endian as default..
        bb.order(ByteOrder.LITTLE_ENDIAN);
        
        // Write command
        UnsignedByteBuffer.putUnsignedShort(bb,eventNo);
        
        // Write data into packet
        requestPkt.writeBytes(write);
        
        /////////////////////////////////////////////////////////////////
        // End payload
        /////////////////////////////////////////////////////////////////
        
        // Send packet
        getPacketResponse(requestPkt,true);
    }
 
    public String getName(){return "BlueGetEvents";}

}
