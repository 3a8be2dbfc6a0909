package com.rennenix.munitbluelibs.MBus;

import java.util.Map;
import java.util.TreeMap;

/**
 * Success is 0x01, not 0, so fromInt(0) returns ERROR_CODE_UNKOWN_ERROR.
 */
public enum MBusErrorCode {
        ERROR_CODE_ALL_OK(0x01),
        ERROR_CODE_NOT_SUPPORTED(0x02), /**< MBus command is not supported. */
        ERROR_CODE_PACKET_CRC(0x03),  /**< MBus packet crc failed */
        ERROR_CODE_PACKET_SEQ(0x04),  /**< MBus packet sequence failed */
        ERROR_CODE_OUT_OF_RANGE(0x05), /**< Integer value out of range */
        ERROR_CODE_PACKET_DECRYPT(0x06), /**< MBus packet not corectly decrypted */
        ERROR_CODE_PACKET_LIN_READBACK(0x07), /**< LIN No readback received */
        ERROR_CODE_PACKET_LIN_LENGTH(0x08), /**< LIN length error */
        ERROR_CODE_PACKET_LIN_CRC(0x09), /**< LIN crc failed */
        ERROR_CODE_PACKET_LIN_TIMEOUT(0x0a), /**< LIN Timeoute */
        ERROR_CODE_PACKET_LIN_MAXBLUE(0x0b),
        ERROR_CODE_BUS_SCAN_ALREADY_RUNNING(0x0c), /**< Bus scan already running. */
        ERROR_CODE_FLASHWRITE_VERIFICATION(0x0d), /**< Written flash contend is not verified. */

        ERROR_CODE_CONNECTION_CLOSED(0x3C), /**< Blue connection closed. */
        ERROR_CODE_BLUE_TIMEOUT(0x3D), /**< Blue Timeoute. . */
        ERROR_CODE_UNKOWN_ERROR(0xff); /**< Unknown error. */
        /**
         * Keyed by the full int, so a signed byte is not widened to its unsigned value here.
         */
        private static Map<Integer, MBusErrorCode> ss = new TreeMap<Integer, MBusErrorCode>();
        private int value;

        static {
            for(int i = 0; i < MBusErrorCode.values().length; i++) {
                ss.put(MBusErrorCode.values()[i].value, MBusErrorCode.values()[i]);
            }
        }
        MBusErrorCode(int value) {
            this.value = value;
        }

        /**
         * Unlisted codes fall back to ERROR_CODE_UNKOWN_ERROR. Every listed value is positive, so
         * any negative input lands there.
         */
        public static MBusErrorCode fromInt(int i) {
            if (ss.containsKey(i)) {
                return ss.get(i);
            } else {
                return MBusErrorCode.ERROR_CODE_UNKOWN_ERROR;
            }
        }

        public int value() {
            return value;
        }


    }
