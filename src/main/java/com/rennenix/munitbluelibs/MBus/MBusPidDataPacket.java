/*
 * Parses a valid packet's payload into three-byte records: an unsigned byte position followed by a
 * little-endian unsigned 16-bit value. An invalid packet leaves the list empty.
 */
package com.rennenix.munitbluelibs.MBus;

import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class MBusPidDataPacket extends MBusPacket {
    private List<MBusPidData> pidData = new ArrayList<MBusPidData>();


    public MBusPidDataPacket(byte[] buffer) {
        super(buffer);
        ByteBuffer data = ByteBuffer.wrap(getPayload());
        data.order(ByteOrder.LITTLE_ENDIAN);
        if (getValid()) {
            while(data.hasRemaining()) {
                // Example: payload bytes 01 34 12 give position 1 and value 0x1234.
                int position = UnsignedByteBuffer.getUnsignedByte(data);
                int value = UnsignedByteBuffer.getUnsignedShort(data);
                pidData.add(new MBusPidData(position, value));
            }
        }
    }

    public List<MBusPidData> getPidData() {
        return pidData;
    }
}
