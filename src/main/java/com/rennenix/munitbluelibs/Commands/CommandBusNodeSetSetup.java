/*
 * Writes a configuration block to one bus node. The "busConfiguration" hex string is converted to
 * bytes and sent as the packet payload. A hex string returned by CommandBusNodeGetSetup can be
 * passed back here.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.Helper;
import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusPacket;

import org.json.JSONObject;

class CommandBusNodeSetSetup extends CommandBase {

	@Override
	public void implementation(CommandQueue command) throws Exception {
		JSONObject args = command.args;
		long serialNumber = args.getLong("serialNumber");
		String configStr = args.getString("busConfiguration");
		// The decoded bytes become the payload as is; their length is not checked here.
		byte[] configuration = Helper.hexToData(configStr);
		MBusPacket packet = new MBusPacket();
		packet.setSerialNumber(serialNumber);
		packet.setCommand(MBusCommand.BusNodeSetSetup);
		packet.writeBytes(configuration);
		// The reply is discarded, so the results keep only what CommandQueue filled in.
		getPacketResponse(packet, true);
	}

	@Override
	public String getName() {
		return "BusNodeSetSetup";
	}

}
