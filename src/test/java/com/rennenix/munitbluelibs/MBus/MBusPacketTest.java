/*
 * Round-trips frames between this package's MBusPacket and the one in
 * com.rennenix.moride.service.communication. One side serialises serial 0x89ABCDEF, a command and
 * PAYLOAD, and the other parses the bytes and must report them valid with the same values.
 * Commands are an enum on the older side and a raw int on the newer, so BusNodeGetData must arrive
 * as 0x91 and 0x0C as BlueGetBusNodes.
 */
package com.rennenix.munitbluelibs.MBus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The older and the newer MBusPacket read each other's V3 frames.
 */
public class MBusPacketTest {
    private static final byte[] PAYLOAD = {0x01, 0x02, (byte) 0xA5, (byte) 0xFF};

    private static byte[] olderFrame() {
        MBusPacket packet = new MBusPacket();
        packet.setSerialNumber(0x89ABCDEFL);
        packet.setCommand(MBusCommand.BusNodeGetData);
        packet.writeBytes(PAYLOAD);
        return packet.toBytes();
    }

    @Test
    public void newerReadsOlderFrame() {
        com.rennenix.moride.service.communication.MBusPacket newer =
                com.rennenix.moride.service.communication.MBusPacket.fromV3Bytes(olderFrame());
        assertTrue(newer.getValid());
        assertEquals(0x89ABCDEFL, newer.getSerialNumber());
        assertEquals(0x91, newer.getCommand());
        assertArrayEquals(PAYLOAD, newer.getPayload());
    }

    @Test
    public void olderReadsNewerFrame() {
        byte[] frame = new com.rennenix.moride.service.communication.MBusPacket(0x89ABCDEFL, 0x0C, null, PAYLOAD).toMBusBytes();
        MBusPacket older = new MBusPacket(frame);
        assertTrue(older.getValid());
        assertEquals(MBusCommand.BlueGetBusNodes, older.getCommand());
        assertArrayEquals(PAYLOAD, older.getPayload());
    }

    @Test
    public void changedByteIsInvalid() {
        byte[] frame = olderFrame();
        // XOR with 0x10 flips a single bit of byte 9 without changing the frame's length; both
        // parsers must then report the frame invalid.
        frame[9] ^= 0x10;
        assertFalse(new MBusPacket(frame).getValid());
        assertFalse(com.rennenix.moride.service.communication.MBusPacket.fromV3Bytes(frame).getValid());
    }
}
