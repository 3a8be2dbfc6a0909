/*
 * Builds a V4 response header whose two trailing CRC bytes, written little-endian, are computed
 * over the header and payload together. It then checks that an MBusPacket read from that header
 * and given a payload reports itself valid only when the payload matches. A mismatched payload
 * must also appear in the packet's JSON as the numeric CRC error code.
 */
package com.rennenix.moride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennenix.moride.datatypes.MBusErrorCode;
import com.rennenix.moride.service.communication.MBusPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A V4 response as MoUnitV4Manager checks it: header first, payload appended, then calculateV4crc.
 */
public class HelpersTest {
    /**
     * Nine header bytes; responseHeader appends the two CRC bytes after them.
     */
    private static final byte[] HEADER = {0x78, 0x56, 0x34, 0x12, 0x00, 0x03, 0x00, 0x0C, 0x01};
    private static final byte[] PAYLOAD = {0x02, 0x10, 0x20};

    /** The response header with a CRC taken over header and payload in one run. */
    private static byte[] responseHeader() {
        // Header then payload go into one 12-byte array (9 + 3), so calculateCrc sees both in a
        // single run.
        byte[] all = Arrays.copyOf(HEADER, HEADER.length + PAYLOAD.length);
        System.arraycopy(PAYLOAD, 0, all, HEADER.length, PAYLOAD.length);
        // Capacity is the header plus two bytes for the CRC, so array() returns exactly 11 bytes.
        ByteBuffer bb = ByteBuffer.allocate(HEADER.length + 2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(HEADER);
        UnsignedByteBuffer.putUnsignedShort(bb, Helpers.calculateCrc(all));
        return bb.array();
    }

    private static boolean check(byte[] payload) {
        MBusPacket packet = MBusPacket.fromV4Bytes(responseHeader());
        // The payload is written before calculateV4crc runs, and getValid is read only after that.
        packet.writePayloadBytes(payload);
        packet.calculateV4crc();
        return packet.getValid();
    }

    @Test
    public void headerCrcContinuedOverPayload() {
        assertTrue(check(PAYLOAD));
        // Only the last byte differs, 0x20 against 0x21, so the CRC stored in the header no longer
        // matches.
        assertFalse(check(new byte[] {0x02, 0x10, 0x21}));
    }

    @Test
    public void aBadCrcIsAnsweredWithItsNumericCode() throws Exception {
        MBusPacket packet = MBusPacket.fromV4Bytes(responseHeader());
        packet.writePayloadBytes(new byte[] {0x02, 0x10, 0x21});
        packet.calculateV4crc();
        // The JSON "code" is compared with value() of the enum constant, so the answer must carry
        // the number and not only the name.
        assertEquals(MBusErrorCode.ERROR_CODE_PACKET_CRC.value(), new JSONObject(packet.toJSON()).get("code"));
    }
}
