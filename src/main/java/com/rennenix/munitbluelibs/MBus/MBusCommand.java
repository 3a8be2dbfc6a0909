package com.rennenix.munitbluelibs.MBus;

import java.util.Map;
import java.util.TreeMap;

/**
 * Command codes fit in one byte. Lookup and value() both work on that byte form.
 */
public enum MBusCommand {
// Commands via Bluetooth interface!
    BlueGetVersion(0x00),     /**< Get Blue application version number. */
    BlueGetConfig(0x01),      /**< Get M-Blue config on the device. */
    BlueSetConfig(0x02),      /**< Set M-Blue config ont the device. */
    BlueGetClock(0x03),       /**< Get M-Blue clock. */
    BlueSetClock(0x04),       /**< Set M-Blue clock. */
    BlueGetEvents(0x05),      /**< Get M-Blue events. */
    BlueClearEvents(0x06),      /**< Clear M-Blue events. */
    BlueEnableFeature(0x07),  /**< Enable Blue features. */
    BlueWriteEncrytSpiFlashPage(0x08),
    BlueReadSpiFlashPage(0x09),
    BlueWriteEncrytSpiSHAandJmpToBSL(0x0A),
    BlueStartScanningForM_BUSDevices(0x0B),
    BlueGetBusNodes(0x0C),
    BlueGetBusNodes_NOT_USED(0x0D),
    BlueGetWatchedPids(0x0E),
    BlueSetWatchedPids(0x0F),
    BlueSendWatchedPidData(0x10),
    BlueTester(0x11),
    BluePing(0x12),
    BluePairingCode(0x13),
    BlueClearSettings(0x14),
    BlueLock(0x15),             /**< Blue LIN Command to lock the Munit. */
    BlueUnlock(0x16),           /**< Blue LIN Command to unlock the Munit. */
    BlueDebug(0x17),                         /**< Debug Command to test things. */
    // LIN commands to the bus nodes
    BusStartScanningForDeviceAndDisableDefaultAnswer(0x80),
    EnableDefaultAnswer(0x81),
    BusNodeNotFoundYetAndExistWithSerialNumberGreaterOrEqualThen(0x82),
    BusNodeNotFoundYetAndExistWithSerialNumberGreaterOrEqualThenAnswer(0x83),
    BusNodeGetVersion(0x84),
    BusNodeWriteBuffer(0x85),
    BusNodeReadBuffer(0x86),
    BusNodeWriteBufferToAddr(0x87),
    BusNodeReadAddrToBuffer(0x88),
    BusNodeGotoBootloader(0x89),
    BusNodeGetDevTyp(0x8A),
    BusNodeEvent(0x8B),
    BusNodeEnableFeature(0x8C),
    BusNodeExecCmd(0x8D),
    BusNodeGetSetup(0x8E),
    BusNodeSetSetup(0x8F),
    BusNodeReplyDefaultData(0x90),
    BusNodeGetData(0x91),
    BusNodesSetClock(0x92),
    BusNodeFactoryReset(0x93),
    // Error command
    ERROR(0xFF);

    /**
     * Keyed by the byte form, so 0x84 is stored under -124, and fromInt(0x184) finds the same
     * entry as fromInt(0x84).
     */
    private static Map<Byte, MBusCommand> ss = new TreeMap<Byte, MBusCommand>();
    private int value;
    static {
        for(int i = 0; i < MBusCommand.values().length; i++) {
            ss.put((byte) MBusCommand.values()[i].value, MBusCommand.values()[i]);
        }
    }
    MBusCommand(int value) {
        this.value = value;
    }

    public static MBusCommand fromInt(int i) {

        // Only the low 8 bits of i count. Any code not listed yields ERROR, and so does 0xFF
        // itself.
        if (ss.containsKey((byte) i)) {
            return ss.get((byte) i);
        } else {
           return ERROR;
        }
    }

    /**
     * Sign-extends, so codes from 0x80 up come back negative: BusNodeGetVersion gives -124 and
     * ERROR gives -1. Casting back to byte restores 0x84.
     */
    public int value() {
        return (byte) value;
    }

}
