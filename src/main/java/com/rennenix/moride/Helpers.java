/*
 * Static helpers: a 16-bit CRC that can be resumed across chunks, hex encoding and decoding of
 * byte arrays, and two JSON conveniences for putting values and for taking a single object
 * argument out of a JSONArray.
 */
package com.rennenix.moride;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helpers {
    private static final Logger logger = LoggerFactory.getLogger(Helpers.class);

    // Nothing in the code pins the variant: CRC-16/CCITT, polynomial 0x1021, seed 0xFFFF.
    public static int calculateCrc(byte[] data) {
        return calculateCrcSeeded(data, 0xFFFF);
    }

    /**
     * Runs the CRC on from seed over data. There is no final XOR, so the result is the running
     * value: a header CRC passed as seed is continued over the payload.
     */
    public static int calculateCrcSeeded(byte[] data, int seed) {
        // Masking keeps only the low 16 bits of the seed; with empty data the result is the seed
        // itself, so calculateCrc of an empty array is 0xFFFF.
        int crc = seed & 0xFFFF;
        for (byte b : data) {
            // Each byte enters the top of the register, and the eight shifts then consume its bits
            // from most significant down.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // The shifts push bits above bit 15 within the int, so the register is cut back to 16
            // bits after each byte.
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * Lower-case hex, two digits per byte, no separators.
     */
    public static String dataToHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift drops sign-extended bits: byte 0xA5, which Java holds as
            // -91, gives the digits a and 5.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Reverses dataToHex; either case is read.
     */
    public static byte[] hexToData(String hex) {
        // Integer division ignores an odd trailing character, and an empty string gives an empty
        // array.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4) | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * A null value is stored as JSONObject.NULL.
     */
    public static void addJSONKey(JSONObject obj, String key, Object value) {
        try {
            // Storing JSONObject.NULL keeps the key present, whereas put with a Java null would
            // remove it.
            obj.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ex) {
            // A rejected value, such as NaN, is logged and the key is left out, and the caller is
            // not told.
            logger.error("Error adding json key " + key, ex);
        }
    }

    /**
     * The single JSONObject argument, or null when there is not exactly one argument or it is not
     * an object.
     */
    public static JSONObject getArgsObject(JSONArray args) {
        // optJSONObject yields null for a non-object element, so ["a"], [] and [{}, {}] all give
        // null.
        return args.length() == 1 ? args.optJSONObject(0) : null;
    }
}
