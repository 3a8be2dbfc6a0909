/*
 * Builds an M-Bus frame from a serial number, flags, a command and a payload appended piece by
 * piece, then lays it out with its length and CRC in toBytes; or parses a received frame in the
 * constructor and records whether its stored CRC matches one computed over the bytes before it.
 * Built packets never count as valid, so getValid only speaks for parsed ones.
 */
package com.rennenix.munitbluelibs.MBus;

import com.rennenix.moride.Helpers;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One V3 M-Bus frame, built to send or parsed from a whole frame. Little-endian: serial u32 |
 * flags u8 | length u16 (the whole frame) | command u8 | payload | CRC16 over all bytes before it.
 */
public class MBusPacket {
    private static final int HEADER_SIZE = 8;
    private static final int CRC_SIZE = 2;
    // Bit 1 (value 2) is the newer packet's HMAC flag, so the response option takes bit 0. Nothing
    // sets it: packets go out with flags 0, as the newer MBusPacket sends them.
    private static final int FLAG_RESPONSE = 1;
    /**
     * A long, so every unsigned 32-bit value fits without turning negative.
     */
    private long serialNumber;
    private int flags;
    private MBusCommand command;
    private byte[] payload = new byte[0];
    private boolean valid;

    public MBusPacket() {
    }

    /**
     * A length field shorter than a header and CRC, or longer than the frame, leaves the payload
     * empty and the packet invalid.
     */
    public MBusPacket(byte[] frame) {
        // The 8 header bytes are read before the length check, so a frame shorter than 8 bytes
        // throws BufferUnderflowException, while a bad length still leaves serial, flags and
        // command filled in.
        ByteBuffer bb = ByteBuffer.wrap(frame);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        serialNumber = UnsignedByteBuffer.getUnsignedInt(bb);
        flags = UnsignedByteBuffer.getUnsignedByte(bb);
        int length = UnsignedByteBuffer.getUnsignedShort(bb);
        command = MBusCommand.fromInt(UnsignedByteBuffer.getUnsignedByte(bb));
        if (length < HEADER_SIZE + CRC_SIZE || length > frame.length) {
            return;
        }
        // E.g. a 12-byte frame with length 12 gives a 2-byte payload at offsets 8–9, then the CRC
        // at 10–11 checked against the CRC of bytes 0–9; bytes past the length are ignored.
        payload = new byte[length - HEADER_SIZE - CRC_SIZE];
        bb.get(payload);
        int crc = UnsignedByteBuffer.getUnsignedShort(bb);
        valid = Helpers.calculateCrc(Arrays.copyOfRange(frame, 0, length - CRC_SIZE)) == crc;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCommand(MBusCommand command) {
        this.command = command;
    }

    public MBusCommand getCommand() {
        return command;
    }

    public void setOptionResponse(boolean response) {
        // Only bit 0 changes: flags 2 with true become 3, and false turns them back to 2.
        flags = response ? flags | FLAG_RESPONSE : flags & ~FLAG_RESPONSE;
    }

    public void writeBytes(byte[] data) {
        writeBytes(data, 0, data.length);
    }

    public void writeBytes(byte[] data, int offset, int length) {
        int payloadLength = payload.length;
        // Every call copies the whole payload into an array grown by length.
        payload = Arrays.copyOf(payload, payloadLength + length);
        System.arraycopy(data, offset, payload, payloadLength, length);
    }

    public void writeUInt16(int value) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        UnsignedByteBuffer.putUnsignedShort(bb, value);
        writeBytes(bb.array());
    }

    public void writeUInt32(long value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        UnsignedByteBuffer.putUnsignedInt(bb, value);
        writeBytes(bb.array());
    }

    public byte[] getPayload() {
        // The packet's own array, so changing it changes what toBytes sends.
        return payload;
    }

    /**
     * True only for a parsed frame whose CRC matches.
     */
    public boolean getValid() {
        return valid;
    }

    public byte[] toBytes() {
        // The length field counts the whole frame: a 4-byte payload makes it 14, with the CRC over
        // bytes 0–11 written at 12–13. A command must be set first, as command.value() on null
        // throws NullPointerException.
        byte[] result = new byte[HEADER_SIZE + payload.length + CRC_SIZE];
        ByteBuffer bb = ByteBuffer.wrap(result);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        UnsignedByteBuffer.putUnsignedInt(bb, serialNumber);
        UnsignedByteBuffer.putUnsignedByte(bb, flags);
        UnsignedByteBuffer.putUnsignedShort(bb, result.length);
        UnsignedByteBuffer.putUnsignedByte(bb, command.value());
        bb.put(payload);
        UnsignedByteBuffer.putUnsignedShort(bb, Helpers.calculateCrc(Arrays.copyOfRange(result, 0, result.length - CRC_SIZE)));
        return result;
    }
}
