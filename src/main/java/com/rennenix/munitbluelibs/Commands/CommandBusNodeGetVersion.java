/*
 * Asks one bus node, chosen by "serialNumber", for its firmware version. It sends a packet with an
 * empty payload and reads the reply's first two bytes as an unsigned 16-bit value. It stores that
 * version on every matching bus node of the unit and also returns it in the results.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

class CommandBusNodeGetVersion extends CommandBase {


    private static final String RESULT_BUS_NODE_VERSION = "busNodeVersion";

    @Override
    public void implementation(CommandQueue command) throws Exception {
        final JSONObject results = command.results;
        long serialnumber = command.args.getLong("serialNumber");
        MBusPacket packet = new MBusPacket();
        packet.setSerialNumber(serialnumber);
        packet.setCommand(MBusCommand.BusNodeGetVersion);
        // The request carries no data; only the serial number and the command identify it.
        packet.writeBytes(new byte[0]);
        final MBusPacket response = getPacketResponse(packet, true);
        final ByteBuffer payload = ByteBuffer.wrap(response.getPayload());
        // Byte order must be set before the unsigned read, because a fresh ByteBuffer is
        // big-endian.
        payload.order(ByteOrder.LITTLE_ENDIAN);
        int version = UnsignedByteBuffer.getUnsignedShort(payload);

        // Every bus node with this serial number is updated, not just the first. If none matches,
        // only the result field is set.
        for (int i = 0; i < unit.getBusNodes().size(); i++) {
            if (unit.getBusNodes().get(i).getSerialNumber() == serialnumber) {
                unit.getBusNodes().get(i).setVersion(version);
            }
        }
        results.put(RESULT_BUS_NODE_VERSION, String.valueOf(version));
    }

    @Override
    public String getName() {
        return "BusNodeGetVersion";
    }
}
