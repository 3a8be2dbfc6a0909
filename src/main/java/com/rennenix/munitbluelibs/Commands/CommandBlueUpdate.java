/*
 * Writes a firmware image over the bus. It loads the file named by the "firmware" argument from
 * the Bluetooth device and requires it to be exactly 256 KiB. It then sends the image page by
 * page, waiting for each page's response before sending the next. After the last page it sends
 * BlueWriteEncrytSpiSHAandJmpToBSL and pauses for two seconds, and progress is reported before
 * each page.
 */
package com.rennenix.munitbluelibs.Commands;

import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusException;
import com.rennenix.munitbluelibs.MBus.MBusPacket;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandBlueUpdate extends CommandBase {
    final private Logger logger = LoggerFactory.getLogger(CommandBlueUpdate.class.getSimpleName());

    private static final int PAGE_SIZE = 256;

    @Override
    public void implementation(CommandQueue queue) throws Exception {
        JSONObject args = queue.args;

        String firmwareStr = args.getString("firmware");

        byte[] firmware = unit.getBluetoothDevice().getFile(firmwareStr);

        // Any other size is rejected before a single page is written and is reported as a
        // flash-write verification error.
        if (firmware.length != 256 * 1024) {
            throw new MBusException("Wrong filesize", MBusErrorCode.ERROR_CODE_FLASHWRITE_VERIFICATION);
        }

        int address = 0;
        while (address < firmware.length ) {
            // Progress comes from the byte address: address 131072 reports 50. The last page
            // (address 261888) reports 99, so 100 is never reached inside the loop.
            int percentage = address * 100 / firmware.length;
            setProgress(percentage, queue);

            MBusPacket packet = new MBusPacket();
            packet.setCommand(MBusCommand.BlueWriteEncrytSpiFlashPage);

            // Page index is address / 256, so 0 to 1023 for a 256 KiB image, which fits in the
            // 16-bit field.
            packet.writeUInt16(address / PAGE_SIZE);  // Send page address

            // Given the size check and 256-byte steps, this is always a full 256-byte page.
            int writeSize = Math.min(PAGE_SIZE, firmware.length - address);

            packet.writeBytes(firmware, address, writeSize);

            logger.info("Writing address " + address);

            getPacketResponse(packet, true);

            address += PAGE_SIZE;
        }

        // Sent only after all 1024 page writes have returned.
        MBusPacket packet = new MBusPacket();
        packet.setCommand(MBusCommand.BlueWriteEncrytSpiSHAandJmpToBSL);
        getPacketResponse(packet, false);

        // Now we should be at the bootloader. Wait for some time
        Thread.sleep(2000);
    }

    @Override
    public CommandExecutor.CommandPriority getPriority() {
        // High priority makes the executor raise the Bluetooth priority while the update runs.
        return CommandExecutor.CommandPriority.High;
    }

    @Override
    public String getName() { return "BlueUpdate"; }
}
