/*
 * Decodes an event packet's payload: a 2-byte little-endian current-event index, followed by
 * 16-byte events. Each event is parsed by `MBusEvent.fromData` against the shared `MBlueDevice`,
 * so the timestamp events in the stream set the epoch reference for the events after them.
 */
package com.rennenix.munitbluelibs.MBus;

import com.rennenix.moride.UnsignedByteBuffer;
import com.rennenix.munitbluelibs.Helper;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MBusPacketEvent extends MBusPacket {
    final Logger logger = LoggerFactory.getLogger(MBusPacketEvent.class);

    private int currentEvent = 0;
    private List<MBusEvent> events = new ArrayList<MBusEvent>();

    public MBusPacketEvent(final MBlueDevice lastDevice, byte[] buffer) {
        super(buffer);
        // An invalid packet leaves the event list empty and the current-event index at 0.
        if (getValid()) {
            final byte[] payload = getPayload();
            ByteBuffer data = ByteBuffer.wrap(payload);
            data.order(ByteOrder.LITTLE_ENDIAN);
            currentEvent = UnsignedByteBuffer.getUnsignedShort(data);

            // Used for logging only. Example: a 34-byte payload gives (34 − 2) / 16 = 2 hex dumps,
            // covering bytes 2–17 and 18–33.
            for(int i = 0;i < (payload.length - 2) / 16; i++) {
                final byte[] eventData = Arrays.copyOfRange(payload, i * 16 + 2, (i + 1) * 16 + 2);
                logger.debug("Event data - " + Helper.dataToHex(eventData));
            }

            // Each `fromData` call consumes exactly 16 bytes, so the loop reads events in order
            // until the payload ends.
            while(data.hasRemaining()) {

                events.add(MBusEvent.fromData(lastDevice, data));
            }
        }
    }

    public int getCurrentEvent() {
        return currentEvent;
    }

    public List<MBusEvent> getEvents() {
        return events;
    }


}
