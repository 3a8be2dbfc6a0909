/*
 * Decodes one 16-byte device event from a byte stream and turns the device's seconds counter into
 * epoch milliseconds. `MBusPacketEvent` calls `fromData` repeatedly on one little-endian buffer.
 * TIMESTAMP events store a calendar time and the matching device seconds on the shared
 * `MBlueDevice`, and every later event offsets from that pair. Events read before any timestamp
 * keep an epoch time of 0. The ORMLite field annotations mark which fields are persisted.
 */
package com.rennenix.munitbluelibs.MBus;

import com.j256.ormlite.field.DatabaseField;
import com.rennenix.moride.UnsignedByteBuffer;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class MBusEvent implements Serializable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int eventType; // event type
    /**
     * Not annotated for the database, so the checksum is kept only in memory after parsing.
     */
    private int crc; // crc checksum
    /**
     * Device-relative seconds; it becomes wall-clock time only through the reference pair kept on
     * `MBlueDevice`.
     */
    @DatabaseField
    private long munit_seconds; // seconds
    @DatabaseField
    private int datatype; // datatype
    @DatabaseField
    private long value; // value data
    @DatabaseField
    private long linId; // LIN bus id
    @DatabaseField
    private long serialNumber; // Device serial number
    /**
     * Stays 0 for non-timestamp events parsed before the device has a reference epoch.
     */
    @DatabaseField
    private long time_epoch; // epoch time of event in milliseconds

    /**
     * Reads one event from the buffer. Timestamp events update the device's
     * time reference, other events derive their epoch time from it.
     * @param unit
     * @param data
     */
    static MBusEvent fromData(final MBlueDevice unit,final ByteBuffer data) {
        MBusEvent ev = new MBusEvent();
        ev.serialNumber = unit.getSerialNumber();
        // Reads four bytes of device seconds, then two bytes of event type; the caller sets the
        // byte order, which is little-endian in `MBusPacketEvent`.
        ev.munit_seconds = UnsignedByteBuffer.getUnsignedInt(data);
        ev.eventType = UnsignedByteBuffer.getUnsignedShort(data);
        // If this is a timestamp create the epoch time
        if (ev.eventType == MBusEventType.TIMESTAMP.value()) {
            Calendar clock = Calendar.getInstance();
            clock.set(Calendar.SECOND, UnsignedByteBuffer.getUnsignedByte(data));
            clock.set(Calendar.MINUTE, UnsignedByteBuffer.getUnsignedByte(data));
            clock.set(Calendar.HOUR_OF_DAY, UnsignedByteBuffer.getUnsignedByte(data));
            UnsignedByteBuffer.getUnsignedByte(data); // lost byte
            clock.set(Calendar.DAY_OF_MONTH, UnsignedByteBuffer.getUnsignedByte(data));
            clock.set(Calendar.MONTH, UnsignedByteBuffer.getUnsignedByte(data));
            clock.set(Calendar.YEAR, UnsignedByteBuffer.getUnsignedShort(data));
            ev.time_epoch = clock.getTimeInMillis();
            // Saving this pair on the device is what lets later events in the same or following
            // packets compute their epoch time.
            unit.setLastEpoch(ev.time_epoch);
            unit.setLastMunitTime(ev.munit_seconds);
        } else {
            // The skipped byte must still be consumed, so that the LIN id and crc are read from
            // their own positions.
            ev.datatype = UnsignedByteBuffer.getUnsignedShort(data);
            ev.value = UnsignedByteBuffer.getUnsignedInt(data);
            data.get(); // Skip one byte
            ev.linId = UnsignedByteBuffer.getUnsignedByte(data);
            if (unit.getLastEpoch() != 0) {
                // Example: last epoch 1,000,000 ms, last device seconds 500, and this event at 530
                // give 1,000,000 + (530 − 500) × 1000 = 1,030,000 ms.
                ev.time_epoch = unit.getLastEpoch() + ((ev.munit_seconds - unit.getLastMunitTime()) * 1000);
            }
        }
        // Read so that the buffer advances to the next event; the value is not compared with
        // anything here.
        ev.crc = UnsignedByteBuffer.getUnsignedShort(data);
        return ev;
    }



    @Override
    public String toString() {
        return "Event " + munit_seconds + " type: "  + getEventType();
    }

    public int getEventType() {
        return eventType;
    }

    public int getDatatype() { return datatype; }

    public long getValue() { return value; }

    public long getSerialNumber() { return serialNumber; }


    public long getEpochTime() { return time_epoch; }

    /**
     * Stores only the numeric code, so `getEventType` returns an int and not the enum.
     */
    public void setEventType(MBusEventType eventType) {
        this.eventType = eventType.value();
    }

    public void setDatatype(MBusDataType datatype) { this.datatype = datatype.value(); }

    public void setValue(long value) { this.value = value; }

    public void setSerialNumber(long serialNumber) { this.serialNumber = serialNumber; }

    public void setEpochTime(long time_epoch) { this.time_epoch = time_epoch; }

    public int getId() { return id; }
}
