/*
 * Holds one bus event: time, device serial number, event type, data type and value, plus RTC, sent
 * and checksum flags. fromBytes decodes a little-endian record field by field, then rewinds and
 * compares a checksum over the first 29 bytes, recording the result in crcValid rather than
 * rejecting the record. Setters let callers build or adjust an event, and toJson writes type, data
 * type, value, time and both serial numbers as a JSON string.
 */
package com.rennenix.moride.datatypes;

import com.rennenix.moride.Helpers;
import com.rennenix.moride.UnsignedByteBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBusEvent {

    protected static Logger logger = LoggerFactory.getLogger("MBusEvent");

    protected boolean sent;
    protected boolean validRtc;
    protected volatile long serialNumber;
    protected long gatewaySerialNumber;
    protected volatile long time_epoch;
    protected MBusEventType eventType;
    protected MBusDataType datatype;
    protected long value;
    protected boolean crcValid;

    /**
     * Fields are read in this order: second, minute, hour, a discarded day-of-week byte, day,
     * month, year, serial number, event type, data type, value, eight spare bytes, RTC flag and
     * sent flag. An input too short for these reads throws BufferUnderflowException.
     */
    public static MBusEvent fromBytes(byte[] inputBytes) {
        MBusEvent event = new MBusEvent();

        ByteBuffer bb = ByteBuffer.wrap(inputBytes);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Marks the start so the checksum step can re-read the same bytes after all fields are
        // parsed.
        bb.mark();
        // Starts from the current time in the default time zone, with the milliseconds cleared.
        // Calendar.MONTH counts from 0, so a month byte of 0 is read as January.
        Calendar mcalendar = Calendar.getInstance();
        mcalendar.set(Calendar.MILLISECOND, 0);
        mcalendar.set(Calendar.SECOND, UnsignedByteBuffer.getUnsignedByte(bb));
        mcalendar.set(Calendar.MINUTE, UnsignedByteBuffer.getUnsignedByte(bb));
        mcalendar.set(Calendar.HOUR_OF_DAY, UnsignedByteBuffer.getUnsignedByte(bb));
        UnsignedByteBuffer.getUnsignedByte(bb); // DAY OF WEEK
        mcalendar.set(Calendar.DAY_OF_MONTH, UnsignedByteBuffer.getUnsignedByte(bb));
        // Calendar is lenient by default, so out-of-range values roll over; a month byte of 12
        // becomes January of the following year.
        mcalendar.set(Calendar.MONTH, UnsignedByteBuffer.getUnsignedByte(bb));
        mcalendar.set(Calendar.YEAR, UnsignedByteBuffer.getUnsignedShort(bb));
        event.time_epoch = mcalendar.getTimeInMillis();
        event.serialNumber = UnsignedByteBuffer.getUnsignedInt(bb);
        event.eventType = MBusEventType.fromInt(UnsignedByteBuffer.getUnsignedShort(bb));
        event.datatype = MBusDataType.fromInt(UnsignedByteBuffer.getUnsignedShort(bb));
        event.value = UnsignedByteBuffer.getUnsignedInt(bb);
        // "SPARE"
        for (int i = 0; i < 8; i++) {
            bb.get();
        }
        // Only a byte equal to 1 marks the clock as valid; 0 and 2 both give false.
        event.validRtc = UnsignedByteBuffer.getUnsignedByte(bb) == 1;
        // Any byte other than 255 counts as sent, so 0 reads as sent.
        event.sent = UnsignedByteBuffer.getUnsignedByte(bb) == 255 ? false : true;

        bb.reset();
        // The checksum covers the first 29 bytes, up to and including the RTC flag. The sent-flag
        // byte after them is skipped, and the stored checksum follows it.
        byte[] calcCrc = new byte[29];
        bb.get(calcCrc);
        bb.get();
        int packetCrc = UnsignedByteBuffer.getUnsignedShort(bb);
        // A mismatch only sets crcValid to false and the event is still returned, so callers must
        // check isCrcValid before trusting its fields.
        if (Helpers.calculateCrc(calcCrc) == packetCrc) {
            logger.debug("Valid events");
            event.crcValid = true;
        } else {
            logger.debug("Invalid event");
            event.crcValid = false;
        }

        return event;
    }

    public boolean isCrcValid() {
        return crcValid;
    }

    public MBusEventType getEventType() {
        return eventType;
    }

    public void setEventType(MBusEventType eventType) {
        this.eventType = eventType;
    }

    public MBusDataType getDatatype() {
        return datatype;
    }

    public void setDatatype(MBusDataType datatype) {
        this.datatype = datatype;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getEpochTime() {
        return this.time_epoch;
    }

    public void setEpochTime(long epochTime) {
        this.time_epoch = epochTime;
    }

    public boolean getSent() {
        return sent;
    }

    public boolean getValidRtc() {
        return validRtc;
    }

    /**
     * There is no setter that clears this flag once it is set.
     */
    public void setValidRtc() {
        this.validRtc = true;
    }

    /**
     * fromBytes never sets this field, so toJson reports 0 unless this setter has been called.
     */
    public void setGatewaySerialNumber(long serialNumber) {
        this.gatewaySerialNumber = serialNumber;

    }

    /**
     * If put throws JSONException, a warning is logged and the keys added before the failure are
     * still returned.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", getEventType());
            json.put("dataType", getDatatype());
            json.put("value", value);
            json.put("time", time_epoch);
            json.put("serialNumber", serialNumber);
            json.put("gatewaySerialNumber", gatewaySerialNumber);
        } catch (JSONException e) {
            logger.warn("Could not send json");
        }
        return json.toString();
    }

}
