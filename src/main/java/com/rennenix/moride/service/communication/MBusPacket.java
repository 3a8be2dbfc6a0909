/*
 * Represents one MBus packet and converts it between bytes and JSON. A packet built with the
 * four-argument constructor is serialized by toMBusBytes as a whole V3 frame, or by getBTHeader as
 * a 10-byte header whose CRC also covers the payload sent after it. A V3 frame is parsed in one
 * step by fromV3Bytes. A V4 packet starts from the header that fromV4Bytes parses, then receives
 * HMAC chunks through hmacBytesRead and payload chunks through writePayloadBytes until
 * readHmacRequired and readDataRequired both return false, after which calculateV4crc sets its
 * validity. toJSON reports either the status code, a CRC failure, or the command with its hex
 * payload.
 */
package com.rennenix.moride.service.communication;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.rennenix.moride.Helpers;
import com.rennenix.moride.UnsignedByteBuffer;
import com.rennenix.moride.datatypes.MBusErrorCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MBusPacket {
    /**
     * Serial number 4 bytes, flags 1, length 2 and command 1; a V3 frame adds a 2-byte CRC, which
     * is why the length computations use 10.
     */
    public static final int HEADER_SIZE = 8;
    private static final int CRC_SIZE = 2;
    private long serialNumber;
    private int command;
    private byte[] payload;
    private byte[] hmacBytes;
    private boolean crcValid;
    private int crc;

    /**
     * CRC of the V4 header bytes; calculateV4crc uses it as the seed when it checks the streamed
     * payload.
     */
    private int crcHeader;
    /**
     * Count of HMAC bytes received so far; it can pass 36 because it advances even for chunks that
     * are not copied.
     */
    private int hmacPosition = 0;
    /**
     * For V4 packets this holds the header's status byte; toJSON reports any value other than
     * ERROR_CODE_ALL_OK as an error.
     */
    public int error_code;
    /**
     * Payload size announced by a V4 header; it stays 0 for other packets, so readDataRequired is
     * false for them.
     */
    public int expectedPayloadLength;

    private final Logger logger = LoggerFactory.getLogger("MBusPacket");

    public MBusPacket(){
       payload = new byte[0];
       crcValid = false;
    }

    public MBusPacket(long serialNumber, int command, byte[] hmacBytes, byte[] payload){
        this.payload = payload;
        this.command = command;
        this.serialNumber = serialNumber;

        // indicate absence of MAC
        if (hmacBytes != null && hmacBytes.length == 0){
            this.hmacBytes = null;
        } else {
            this.hmacBytes = hmacBytes;
        }
    }

    /**
     * Parses a whole V3 frame. The length field counts the full frame, so the data length is that
     * value minus 10: a length of 13 gives 3 payload bytes. A length below 10, or one longer than
     * the bytes present, returns a packet with an empty payload and crcValid false, which toJSON
     * reports as a CRC error.
     */
    public static MBusPacket fromV3Bytes(byte[] buffer){
        MBusPacket packet = new MBusPacket();

        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        long serialNumber = UnsignedByteBuffer.getUnsignedInt(bb);
        UnsignedByteBuffer.getUnsignedByte(bb); // flags
        int pktLength = UnsignedByteBuffer.getUnsignedShort(bb);
        int command = UnsignedByteBuffer.getUnsignedByte(bb);
        int dataLength = pktLength - 10;
        if (dataLength < 0 || dataLength > bb.remaining() - CRC_SIZE) {
            packet.serialNumber = serialNumber;
            packet.command = command;
            packet.crcValid = false;
            packet.error_code = MBusErrorCode.ERROR_CODE_ALL_OK.value();
            return packet;
        }
        byte[] data = new byte[dataLength];
        bb.get(data);
        // Read as a char so the little-endian CRC stays unsigned and compares directly with
        // calculateCrc's int.
        char crc_received = bb.getChar();

        packet.serialNumber = serialNumber;
        packet.command = command;
        packet.payload = data;
        packet.crc = crc_received;

        // The check covers every byte except the buffer's last two, so it lines up with the frame
        // only when the buffer ends right after the CRC.
        int crc = Helpers.calculateCrc(Arrays.copyOfRange(buffer, 0, buffer.length - 2));
        packet.crcValid = crc == crc_received;
        packet.error_code = MBusErrorCode.ERROR_CODE_ALL_OK.value();

        return packet;
    }

    /**
     * Parses only a V4 header: serial, flags, length, command, status and a 2-byte header CRC,
     * while payload and HMAC are filled in later. Flag bit 1 (value 2) marks a secure packet,
     * which gets a 36-byte HMAC buffer so that readHmacRequired becomes true. Here the length
     * field counts the payload alone.
     */
    public static MBusPacket fromV4Bytes(byte[] buffer){
        MBusPacket packet = new MBusPacket();

        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        long serialNumber = UnsignedByteBuffer.getUnsignedInt(bb);
        int flags = UnsignedByteBuffer.getUnsignedByte(bb);
        boolean security = ((flags >> 1) & 1) == 1;
        int pktLength  = UnsignedByteBuffer.getUnsignedShort(bb);
        int command     = UnsignedByteBuffer.getUnsignedByte(bb);
        int status      = UnsignedByteBuffer.getUnsignedByte(bb);

        char crcReceived = bb.getChar();
        packet.serialNumber = serialNumber;
        if (security == true) {
            packet.hmacBytes = new byte[36];
        }
        packet.expectedPayloadLength = pktLength;
        packet.command = command;
        packet.payload = new byte[0];
        packet.crc = crcReceived;
        packet.error_code = status;
        // Covers everything before the buffer's last two bytes, which is the header without its
        // CRC when the buffer holds exactly the header.
        packet.crcHeader = Helpers.calculateCrc(Arrays.copyOfRange(buffer, 0, buffer.length - 2));

        return packet;
    }


    /**
     * Writes a complete V3 frame: header, payload, then the CRC of every preceding byte. For a
     * 3-byte payload both the frame and its size field are 13. As a side effect it stores crc and
     * marks the packet valid.
     */
    public byte[] toMBusBytes(){

        int mbusLength = getMBusLength();
        byte[] result = new byte[mbusLength];

        ByteBuffer bb = ByteBuffer.wrap(result);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Value 2 (bit 1) marks a secure packet, the same bit that fromV4Bytes tests.
        int flags = hmacBytes != null ? 2 : 0;

        UnsignedByteBuffer.putUnsignedInt(bb, serialNumber);            // uint32_t serialNumber     4
        UnsignedByteBuffer.putUnsignedByte(bb, flags);                  // uint8_t flags            1
        UnsignedByteBuffer.putUnsignedShort(bb, getMBusLength());       // uint16_t mbus_size       2
        UnsignedByteBuffer.putUnsignedByte(bb, command);                // uint8_t command          1

        bb.put(payload);
        // HMAC is not being included in V3 packets

        crc = Helpers.calculateCrc(Arrays.copyOfRange(result, 0, mbusLength - 2));
        crcValid = true;
        UnsignedByteBuffer.putUnsignedShort(bb, crc);         // uint16_t crc

        return result;
    }

    /**
     * Unlike toMBusBytes, the size field holds only the payload length (3 for a 3-byte payload,
     * not 13). The CRC is computed over the 8 header bytes and then continued over the payload, so
     * it covers both even though the payload is not in this array.
     */
    public byte[] getBTHeader(){
        byte[] result = new byte[10];

        ByteBuffer bb = ByteBuffer.wrap(result);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int flags = hmacBytes != null ? 2 : 0;
        UnsignedByteBuffer.putUnsignedInt(bb, serialNumber);            // uint32_t serialNumber     4
        UnsignedByteBuffer.putUnsignedByte(bb, flags);                  // uint8_t flags            1
        UnsignedByteBuffer.putUnsignedShort(bb, payload.length);           // payload size             2
        UnsignedByteBuffer.putUnsignedByte(bb, command);                // uint8_t command          1
        crc = Helpers.calculateCrc(Arrays.copyOfRange(result, 0, HEADER_SIZE));
        crc = Helpers.calculateCrcSeeded(payload, crc);

        UnsignedByteBuffer.putUnsignedShort(bb, crc); // uint16_t crc
        return result;
    }

    public int getMBusLength(){
        return 10 + payload.length;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public boolean getValid(){
        return crcValid;
    }

    public byte[] getPayload() {
        return payload;
    }

    // this will be called multiple times till all the hmac data is received
    public void hmacBytesRead(byte[] data) {

        // Allocates the buffer here when the header did not mark the packet as secure.
        if (hmacBytes == null){
            hmacBytes = new byte[36];
        }
        // A chunk that would run past the end of the buffer is not copied, but hmacPosition still
        // advances, so readHmacRequired turns false anyway.
        if (data.length + hmacPosition <= hmacBytes.length) {
            System.arraycopy(data, 0, hmacBytes, hmacPosition, data.length);
        }
        hmacPosition += data.length;
    }

    public byte[] getHmacBytesToSend() {
        return hmacBytes;
    }

    // read the data till we got all the hmacBytes
    public boolean readHmacRequired() {
        // 36 matches the buffer size allocated in fromV4Bytes and hmacBytesRead.
        return hmacBytes != null && hmacPosition < 36;
    }

    public boolean readDataRequired() {
        return payload.length < expectedPayloadLength;
    }

    public void writePayloadBytes(byte[] data) {
        writePayloadBytes(data, 0, data.length);
    }

    /**
     * Each call grows the array by copying it, so chunks land in arrival order; offset and length
     * must lie inside data or arraycopy throws.
     */
    public void writePayloadBytes(byte[] data, int offset, int length) {
        int payloadLength = payload.length;
        payload = Arrays.copyOf(payload, payloadLength + length);
        System.arraycopy(data, offset, payload, payloadLength, length);
    }

    /**
     * Requires hmacBytes to be non-null, since Arrays.copyOf throws on a null array.
     */
    public byte[] getHmacSeed(){
        return Arrays.copyOf(hmacBytes, 4);
    }

    /**
     * A status code takes precedence over a CRC failure, which takes precedence over content, and
     * both error cases report command 0xff.
     */
    public String toJSON(){
        try {
            JSONObject obj = new JSONObject();

            // error
            if (error_code != MBusErrorCode.ERROR_CODE_ALL_OK.value()){
                obj.put("command", 0xff);
                obj.put("code", error_code);
            }
            // check the CRC
            else if(crcValid == false) {
                obj.put("command", 0xff);
                obj.put("code", MBusErrorCode.ERROR_CODE_PACKET_CRC.value());
            }
            // good packet, return content
            else {
                obj.put("command", command);
                if (payload != null) {
                    obj.put("payload", Helpers.dataToHex(getPayload()));
                }
            }
            // we always return the hmac back if it was a secure packet
            if (hmacBytes != null)
                obj.put("hmac", Helpers.dataToHex(hmacBytes));

            return obj.toString();
        } catch (JSONException e) {
            return "{\"command\":255,\"payload\":\"ff\"}";
        }
    }

    /**
     * Call this only after the full payload has been written. Until then crcValid keeps the false
     * set by the default constructor, so toJSON reports a CRC error.
     */
    public void calculateV4crc(){
        crcValid = crc == Helpers.calculateCrcSeeded(payload, crcHeader);
        if (!crcValid){
            logger.error("PACKET CRC PROBLEM!!!");
        }
    }

}
