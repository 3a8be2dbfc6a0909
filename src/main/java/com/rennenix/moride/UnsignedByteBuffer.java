package com.rennenix.moride;

import java.nio.ByteBuffer;

/**
 * Java has no unsigned integer types. Getters mask the value into the next wider signed type, and
 * putters keep only the low bits. Methods without an index move the buffer position; indexed ones
 * do not. Byte order is whatever the buffer is set to.
 */
public class UnsignedByteBuffer {

    /**
     * Get one unsigned byte from a ByteBuffer
     * @param bb The byte buffer to read from
     * @return A short that holds the unsigned byte
     */
    public static short getUnsignedByte(ByteBuffer bb) {
        // For example, byte 0xF0 reads as -16 signed; masking with 0xff turns it into 240.
        return (short)(bb.get() & 0xff);
    }

    /**
     * Puts one unsigned byte into a ByteBuffer
     * @param bb The byte buffer to write to
     * @param value The (unsigned) value to put into the byte buffer
     */
    public static void putUnsignedByte(ByteBuffer bb, int value) {
        bb.put((byte)(value&0xff));
    }

    /**
     * Get an unsigned short from a ByteBuffer
     *
     * @param bb The byte buffer to read from
     * @return The value as integer as there is no unsigned short in java
     */
    public static int getUnsignedShort(ByteBuffer bb) {
        return bb.getShort() & 0xffff;
    }

    /**
     * Puts an unsigned short into a ByteBuffer
     *
     * @param bb The byte buffer to write to
     * @param value The value as integer as there is no unsigned short in java
     */
    public static void putUnsignedShort(ByteBuffer bb, int value) {
        // Values outside 0..65535 wrap around: 65537 is stored as 1.
        bb.putShort((short)(value&0xffff));
    }

    /**
     * Get an unsigned short from a ByteBuffer
     *
     * @param bb The byte buffer to read from
     * @param index The index where to read
     * @return The value as integer as there is no unsigned short in java
     */
    public static int getUnsignedShort(ByteBuffer bb, int index) {
        return bb.getShort(index) & 0xffff;
    }

    /**
     * Puts an unsigned short into a ByteBuffer
     *
     * @param bb The byte buffer to write to
     * @param index The index where to write
     * @param value The value as integer as there is no unsigned short in java
     */
    public static void putUnsignedShort(ByteBuffer bb, int index, int value) {
        bb.putShort(index, (short)(value &0xffff));
    }

    /**
     * Get an unsigned integer from a ByteBuffer
     *
     * @param bb The byte buffer to read from
     * @return The value as long as there is no unsigned integer in java
     */
    public static long getUnsignedInt(ByteBuffer bb) {
        // The L suffix matters: the int literal 0xffffffff is -1 and would keep the sign
        // extension. With it, 0xFFFFFFFF reads as 4294967295.
        return bb.getInt() & 0xffffffffL;
    }

    /**
     * Puts an unsigned integer into a ByteBuffer
     * @param bb The byte buffer to write to
     * @param value The value as long as there is no unsigned integer in java
     */
    public static void putUnsignedInt(ByteBuffer bb, long value) {
        bb.putInt((int)(value&0xffffffffL));
    }
}
