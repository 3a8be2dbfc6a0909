/*
 * Reassembles packets from byte chunks arriving on the link and turns each complete packet into a
 * typed MBusPacket. Callers feed chunks to read. Between calls the reader keeps a 2048-byte
 * buffer, the write position and the length of the packet in progress, and clear resets that
 * state. The length comes from a little-endian word at bytes 5 and 6 of the buffered data, and
 * byte 7 selects the packet class.
 */
package com.rennenix.munitbluelibs;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.munitbluelibs.MBus.MBusPacketError;
import com.rennenix.munitbluelibs.MBus.MBusPacketEvent;
import com.rennenix.munitbluelibs.MBus.MBusPidDataPacket;
import com.rennenix.moride.UnsignedByteBuffer;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class MBusReader
{
    /**
     * Total length of the packet being assembled, or -1 while it is not yet known.
     */
    private int            length;
    private int            position;
    private byte[]	   data;
    private MBlueDevice    unit;
    
    MBusReader(MBlueDevice device)
    {
        unit = device;
        data=new byte[2048];
        
        clear();
    }
    
    public MBusPacket read(byte[] buf)
    {
        MBusPacket result=null;            
        
        // A chunk too large for the free space discards the buffered bytes and the chunk itself.
        if (buf.length > data.length - position)
        {
            // Incoming data does not fit into the buffer, drop the partial packet
            clear();
            return null;
        }
        
        System.arraycopy( buf, 0, data, position, buf.length );
        position += buf.length;
        
        // Waits for 8 bytes so that the length word and the command byte are both present.
        if (length<0 && position>=8)
        {
            // Resolve the length - Byte 5 and 6 are the length word
            ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(this.data, 5, 7));
            bb.order(ByteOrder.LITTLE_ENDIAN);
            length = UnsignedByteBuffer.getUnsignedShort(bb);
            
            if (length <= 0 || length >= data.length)
            {
                // Length word cannot describe a packet that fits into the buffer
                clear();
                return null;
            }
        }
        
        // Check if we have a valid packet length
        if (length>0 && position>=length)
        {
            // At most one packet is returned per call. Bytes beyond it are moved to the front and
            // are examined only when the next chunk arrives; for example, length 20 with 25 bytes
            // buffered leaves 5 bytes and position 5.
            byte[] packetData=Arrays.copyOfRange(data, 0, length);
            
            // Move the bytes after the packet to the front of the buffer
            // Buffer:  ||||||||||||||||||||||||||||||||||||||||||||||||
            //                    ^                         ^
            //                    |                         |
            //                 length                  position
            // 
            
            System.arraycopy( data, length, data, 0, position-length);
            
            result=getMBusPacket(packetData);
            
            position-=length;
            length=-1;
        }
        return result;
    }

    private MBusPacket getMBusPacket(byte[] packetData)
    {
        MBusPacket result=null;
        
        if(packetData.length<8)
        {
            // Packet too small
        }
        else
        {
            // The command byte is passed to fromInt as a signed Java byte.
            MBusCommand cmd=MBusCommand.fromInt(packetData[7]);
            
            if(cmd==MBusCommand.ERROR)
            {
                result=new MBusPacketError(packetData);
            }
            else if(cmd==MBusCommand.BlueGetEvents)
            {
                result=new MBusPacketEvent(this.unit,packetData);
            }
            else if(cmd== MBusCommand.BlueSendWatchedPidData)
            {
                result=new MBusPidDataPacket(packetData);
            }
            else
            {
                result=new MBusPacket(packetData);
            }
            
        }
        
        return result;
    }
    public void clear()
    {
        length=-1;
        position=0;
    }
}
