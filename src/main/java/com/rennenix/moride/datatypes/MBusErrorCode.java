/*
 * Names numeric error codes and exposes each number through value(). Codes 0x01 to 0x0C are
 * consecutive, while 60, 61 and 255 are written in decimal. A static block indexes every constant
 * by its number in an ordered map.
 */
package com.rennenix.moride.datatypes;

import java.util.Map;
import java.util.TreeMap;

public enum MBusErrorCode {
    ERROR_CODE_ALL_OK(0x01),
    ERROR_CODE_NOT_SUPPORTED(0x02),
    ERROR_CODE_PACKET_CRC(0x03),
    ERROR_CODE_PACKET_SEQ(0x04),
    ERROR_CODE_OUT_OF_RANGE(0x05),
    ERROR_CODE_PACKET_DECRYPT(0x06),
    ERROR_CODE_PACKET_LIN_READBACK(0x07),
    ERROR_CODE_PACKET_LIN_LENGTH(0x08),
    ERROR_CODE_PACKET_OLD_CRC(0x09),
    ERROR_CODE_PACKET_LIN_TIMEOUT(0x0A),
    ERROR_CODE_PACKET_LIN_MAXBLUE(0x0B),
    ERROR_CODE_FLASHWRITE_VERIFICATION(0x0C),

    /**
     * These three values are decimal, so 60 is 0x3C and 255 is 0xFF.
     */
    ERROR_CODE_CONNECTION_CLOSED(60),
    ERROR_CODE_BLUE_TIMEOUT(61), ERROR_CODE_UNKOWN_ERROR(255);

    private final int value;

    MBusErrorCode(int value) {
        this.value = value;
    }

    private static final Map<Integer, MBusErrorCode> valuesByCode = new TreeMap<Integer, MBusErrorCode>();

    static {
        for (int i = 0; i < MBusErrorCode.values().length; i++) {
            valuesByCode.put(MBusErrorCode.values()[i].value, MBusErrorCode.values()[i]);
        }
    }

    public int value() {
        return value;
    }
}
