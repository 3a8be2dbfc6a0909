/*
 * Builds a BlueSetWatchedPids packet from numbered argument pairs and sends it, waiting for the
 * response. Pairs pid_serial_N and pid_data_type_N are read from index 0 upward. Reading stops at
 * the first missing pair or after 32 entries. Each entry is packed little-endian as a 4-byte
 * unsigned serial followed by a 2-byte unsigned type.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public class CommandBlueSetPidMonitor extends CommandBase {
    @Override
    protected void implementation(CommandQueue queue) throws Exception {
        JSONObject args = queue.args;

        MBusPacket packet = new MBusPacket();
        packet.setSerialNumber(0);
        packet.setCommand(MBusCommand.BlueSetWatchedPids);

        // Write all of the data required for that command (up to 32 entries of 6 bytes each).
        byte[] buffer = new byte[192];
        ByteBuffer payload = ByteBuffer.wrap(buffer);
        payload.order(ByteOrder.LITTLE_ENDIAN);

        // i both counts packed entries and names the next keys, so a gap ends the list: pairs 0
        // and 2 without pair 1 yields one entry.
        int i = 0;
        while (true) {
            String keySerial = "pid_serial_" + i;
            String keyData = "pid_data_type_" + i;

            if (args.has(keySerial) && args.has(keyData)) {
                long serial = args.getLong(keySerial);
                int data_type = args.getInt(keyData);

                UnsignedByteBuffer.putUnsignedInt(payload, serial);
                UnsignedByteBuffer.putUnsignedShort(payload, data_type);

                // Stopping at 32 keeps every write inside the 192-byte buffer.
                if (++i >= 32) {
                    break;
                }
            }
            else {
                break;
            }
        }

        // Only i * 6 bytes go out, not the whole buffer: 3 pairs send 18 bytes, and no pairs at
        // all send an empty payload.
        packet.writeBytes(buffer, 0, i * 6);

        getPacketResponse(packet, true);
    }

    @Override
    public String getName() {
        return "BlueSetPidMonitor";
    }
}
