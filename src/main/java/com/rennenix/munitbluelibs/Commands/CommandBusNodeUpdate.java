package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusPacket;

import java.util.Arrays;

import org.json.JSONObject;

public class CommandBusNodeUpdate extends CommandBase {

	@Override
	public void implementation(CommandQueue command) throws Exception {
		JSONObject args = command.args;
		String firmwareStr = args.getString("firmware");
		byte[] firmware = unit.getBluetoothDevice().getFile(firmwareStr);
		long serialnumber = args.getLong("serialNumber");

		
		// first set go to the bootloader
		MBusPacket bootleaderPacket = new MBusPacket();
		bootleaderPacket.setSerialNumber(serialnumber);
		bootleaderPacket.setCommand(MBusCommand.BusNodeGotoBootloader);
		bootleaderPacket.setOptionResponse(false);

		// then repeat this 3 times, waiting a second each time
		for(int i = 0; i < 3; i++) {
			setProgress(1, command);
			// The same packet object is resent on each of the three attempts, one second apart.
			getPacketResponse(bootleaderPacket, true, MBusErrorCode.ERROR_CODE_ALL_OK, MBusErrorCode.ERROR_CODE_BLUE_TIMEOUT, MBusErrorCode.ERROR_CODE_PACKET_LIN_TIMEOUT, MBusErrorCode.ERROR_CODE_NOT_SUPPORTED);
			Thread.sleep(1000);
		}
		// then fill tempmory buffers

		int FW_PKT_SIZE = 128;
		int PAGE_SIZE = 512;
		// Firmware goes out in whole pages: the last one is padded with zeros
		firmware = Arrays.copyOf(firmware, (firmware.length + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE);

		int address = 0; // firmare offset
		// Firmware goes out in 512-byte pages, each as four 128-byte buffer writes at page offsets
		// 0, 128, 256, 384, then one flash write. For the second page the flash address is 1024 -
		// 512 = 512.
		while(address < firmware.length) {
			// Progress runs from 2 to 91 while flashing, e.g. halfway gives 45 + 2 = 47.
			setProgress(((address * 90) / firmware.length) + 2, command);

			// write the buffers
			for(int i = 0; i < PAGE_SIZE / FW_PKT_SIZE; i++) {
				MBusPacket bufferPacket = new MBusPacket();
				bufferPacket.setSerialNumber(serialnumber);
				bufferPacket.setCommand(MBusCommand.BusNodeWriteBuffer);
				bufferPacket.writeUInt16(address % PAGE_SIZE);
				bufferPacket.writeUInt16(FW_PKT_SIZE);
				bufferPacket.writeBytes(firmware, address, FW_PKT_SIZE);
				getPacketResponse(bufferPacket, true);			
				address += FW_PKT_SIZE;
			}

			// write the page buffer to flash
			MBusPacket addressPacket = new MBusPacket();
			addressPacket.setSerialNumber(serialnumber);
			addressPacket.setCommand(MBusCommand.BusNodeWriteBufferToAddr);
			addressPacket.writeUInt32(address - PAGE_SIZE); // we have incremented an additional page so decrease by one page again
			getPacketResponse(addressPacket, true);
		}
		
		// then wait for the bus node to reinitialise
		for(int i = 0; i < 10; i++) {
			setProgress(90 + i, command);
			Thread.sleep(2000);
		}
		
		// Queued behind this command on the single runner thread, so the bus node list is reread
		// only after the update has returned.
		unit.getCommandExecutor().executeCommand("BlueGetBusNodes", args);
	}

	@Override
	public String getName() {
		return "BusNodeUpdate";
	}
	
	@Override
	public CommandExecutor.CommandPriority getPriority() {
		// High priority makes the executor raise the Bluetooth priority for the whole update.
		return CommandExecutor.CommandPriority.High;
	}

}
