/*
 * Rebuilds the device's bus node list from a BlueGetBusNodes reply. When the device reports the
 * command unsupported, the list falls back to a single local node.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusNodeType;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;
import com.rennenix.munitbluelibs.Model.MunitBlueBusNodes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class CommandBlueGetBusNodes extends CommandBase
{
        
    @Override
    public void implementation(CommandQueue queue) throws Exception
    {
        //Create packet
        MBusPacket requestPkt=new MBusPacket();
        
        requestPkt.setSerialNumber(0);
        requestPkt.setCommand(MBusCommand.BlueGetBusNodes);
        // NOT_SUPPORTED is accepted, so a device without this command yields an ERROR packet here
        // instead of an exception.
        MBusPacket packet = getPacketResponse(requestPkt,true, MBusErrorCode.ERROR_CODE_NOT_SUPPORTED);
        
        if(packet.getCommand()==MBusCommand.ERROR)
        {
            unit.getBusNodes().clear();
            
            //add MunitBlue local
            MunitBlueBusNodes muBlue = new
            MunitBlueBusNodes(unit.getSerialNumber()-1, MBusNodeType.DEV_TYPE_M_UNIT_BLUE, 100);
            
            unit.getBusNodes().add(0,muBlue);
        }
        else
        {
            // Stream data
            ByteBuffer bb = ByteBuffer.wrap(packet.getPayload());
            // Payload layout: one count byte, then per node a 4-byte serial and a 2-byte type,
            // plus a 2-byte version when the Bluetooth version exceeds 714. For example, two nodes
            // at version 720 take 1 + 2 × 8 = 17 bytes.
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // Length of array
            int length=UnsignedByteBuffer.getUnsignedByte(bb);        
            
            // Clear array
            logger.debug("Clearing bus nodes" );
            unit.getBusNodes().clear();

            // Decode array
            for (int i=0; i<length; ++i)
            {
                logger.debug("Adding bus node") ;
                long serial=UnsignedByteBuffer.getUnsignedInt(bb);
                int busType=UnsignedByteBuffer.getUnsignedShort(bb);
                int version = 0;
                // At Bluetooth version 714 or below, entries are 6 bytes with no version field, so
                // version stays 0.
                if (unit.getBluetoothVersionNumber() > 714){
                	 version = UnsignedByteBuffer.getUnsignedShort(bb);
                }
                unit.getBusNodes().add(new MunitBlueBusNodes(serial,MBusNodeType.fromInt(busType),version));
            }
        }
    }
 
    public String getName(){return "BlueGetBusNodes";}    
    
}
