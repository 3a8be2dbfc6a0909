/*
 * Base class for commands that run one action on a bus node. implementation sends a BusNodeExecCmd
 * packet to the node given by the "serialNumber" argument. The packet holds the subclass's action
 * type as a 16-bit value, followed by any bytes from getData. Subclasses supply getCommand and
 * override getData when the action takes parameters.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusExecCommandType;
import com.rennenix.munitbluelibs.MBus.MBusPacket;

import org.json.JSONObject;

public abstract class CommandBusNodeExec extends CommandBase {

    /**
     * The default null means the packet carries only the action type.
     */
    protected byte[] getData(JSONObject args) {
        return null;
    }

    protected abstract MBusExecCommandType getCommand();

    // Error codes that the executor should ignore for this command; none by default.
    private MBusErrorCode[] getAllowedExceptions() {
        return null;
    }

    public void implementation(CommandQueue queue) throws Exception {
        JSONObject results = queue.results;
        JSONObject args = queue.args;

        long serialnumber = args.getLong("serialNumber");

        MBusPacket packet = new MBusPacket();
        packet.setSerialNumber(serialnumber);
        packet.setCommand(MBusCommand.BusNodeExecCmd);
        packet.writeUInt16(getCommand().value());

        byte[] data = getData(args);
        if (data != null) {
            // The data bytes follow the 16-bit type, so subclasses must build them without any
            // type prefix.
            packet.writeBytes(data);
        }

        getPacketResponse(packet, true, getAllowedExceptions());
    }
}
