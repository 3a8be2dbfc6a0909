/*
 * Base class for bus-node data queries. implementation sends BusNodeGetData to the node given by
 * "serialNumber", with the subclass's data type as a 16-bit value, and waits for the reply. It
 * stores the full reply payload as hex under busNodeData. It then passes a little-endian view of
 * that payload to the subclass's parseResponse.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.Helper;
import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusNodeDataType;
import com.rennenix.munitbluelibs.MBus.MBusPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

public abstract class CommandBusNodeGetData extends CommandBase {

    abstract public MBusNodeDataType getBusNodeDataType();

    abstract public void parseResponse(ByteBuffer payload, JSONObject results);

    public void implementation(CommandQueue queue) throws Exception {
        JSONObject results = queue.results;

        long serialnumber = queue.args.getLong("serialNumber");

        MBusPacket packet = new MBusPacket();
        packet.setSerialNumber(serialnumber);
        packet.setCommand(MBusCommand.BusNodeGetData);
        packet.writeUInt16(getBusNodeDataType().value());

        MBusPacket result = getPacketResponse(packet, true);

        // The view starts at position 0, so parseResponse reads from the first payload byte and
        // consumes fields in order.
        ByteBuffer payload = ByteBuffer.wrap(result.getPayload());
        payload.order(ByteOrder.LITTLE_ENDIAN);

        // The raw hex is stored before parsing, so it is already in the results if parseResponse
        // throws partway through.
        results.put("busNodeData", Helper.dataToHex(result.getPayload()));

        parseResponse(payload, results);
    }
}
