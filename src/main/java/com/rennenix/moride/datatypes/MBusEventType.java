/*
 * Maps 16-bit bus event ids to named constants, each carrying its id and a camelCase label. Each
 * constant wraps its id and label in a RawValue. A static block then indexes every constant by id
 * in BY_ID once class initialisation has built them all. fromInt reads that index and falls back
 * to EVENT_SKIP for ids it does not hold. value() and toString() expose the id and label.
 */
package com.rennenix.moride.datatypes;

import java.util.Map;
import java.util.TreeMap;

public enum MBusEventType {
    //general events for motunit blue
    EVENT_MUNIT_POWERUP(new RawValue(0x0001, "eventMunitPowerup")),
    EVENT_MUNIT_UNDERVOLTAGE(new RawValue(0x0002, "eventMunitUndervoltage")),
    EVENT_MUNIT_OVERVOLTAGE(new RawValue(0x0003, "eventMunitOvervoltage")),
    EVENT_MUNIT_OVERLOAD(new RawValue(0x0005, "eventMunitOverload")),
    EVENT_MUNIT_EMERGENCYBREAK(new RawValue(0x0006, "eventMunitEmergencybreak")),
    EVENT_MUNIT_BIKEFALL(new RawValue(0x0007, "eventMunitBikefall")),
    EVENT_MUNIT_ALARM(new RawValue(0x0008, "eventMunitAlarm")),
    EVENT_MUNIT_OVERTEMP(new RawValue(0x0009, "eventMunitOvertemp")),
    EVENT_MUNIT_LOADDROP(new RawValue(0x000A, "eventMunitLoaddrop")),
    EVENT_MUNIT_TRANSPORT(new RawValue(0x000B, "eventMunitTransport")),
    EVENT_MUNIT_PREALARM(new RawValue(0x000C, "eventMunitPrealarm")),
    EVENT_MUNIT_IGNITION_ON(new RawValue(0x000D, "eventMunitIgnitionOn")),
    EVENT_MUNIT_IGNITION_OFF(new RawValue(0x000E, "eventMunitIgnitionOff")),
    EVENT_MUNIT_ODO_SET_DIFF(new RawValue(0x000F, "eventMunitOdoSetDiff")),
    EVENT_MUNIT_UNUSED(new RawValue(0x0010, "eventMunitUnused")), //unused event
    EVENT_MUNIT_TACHOTEACH(new RawValue(0x0011, "eventMunitTachoteach")),
    EVENT_MUNIT_SHORT(new RawValue(0x0012, "eventMunitShort")),
    EVENT_MUNIT_POSUPTEACH(new RawValue(0x0013, "eventMunitPosupteach")),
    EVENT_MUNIT_POSFWDTEACH(new RawValue(0x0014, "eventMunitPosfwdteach")),

    //Classic events
    EVENT_CLASSICV2_POWERUP(new RawValue(0x0100, "eventClassicv2Powerup")),

    //mo.blue events
    EVENT_MBLUE_POWERUP(new RawValue(0x03E8, "eventMbluePowerup")),
    EVENT_MBLUE_SETTINGS_SAVED(new RawValue(0x03E9, "eventMblueSettingsSaved")),

    //mo.x 0x0400...
    EVENT_TPS_SENSOR_ALARM(new RawValue(0x0400, "eventTpsSensorAlarm")),
    EVENT_TOUR_LOG(new RawValue(0x0401, "eventTourLog")),

    /**
     * EVENT_TIMESTAMP's 0xBFFF sits one below the 0xC000 block of no-persistent ids that follows.
     */
    EVENT_TIMESTAMP(new RawValue(0xBFFF, "eventTimestamp")),

    //no persistant events
    EVENT_NOPERSISTANT(new RawValue(0xC000, "eventNopersistant")),

    EVENT_NOPERSISTANT_BUS_SCAN_COMPLETE(new RawValue(0xC001, "eventNopersistantBusScanComplete")),
    EVENT_NOPERSISTANT_NOT_USED_2(new RawValue(0xC002, "eventNopersistantNotUsed2")),
    EVENT_NOPERSISTANT_START_WITH_STAND(new RawValue(0xC003, "eventNopersistantStartWithStand")),
    EVENT_NOPERSISTANT_FACTORY_RESET(new RawValue(0xC004, "eventNopersistantFactoryReset")),
    EVENT_NOPERSISTANT_BLINKER(new RawValue(0xC005, "eventNopersistantBlinker")),
    EVENT_NOPERSISTANT_PAIRING(new RawValue(0xC006, "eventNopersistantPairing")),
    EVENT_NOPERSISTANT_IGNITION_ON(new RawValue(0xC007, "eventNopersistantIgnitionOn")),
    EVENT_NOPERSISTANT_IGNITION_OFF(new RawValue(0xC008, "eventNopersistantIgnitionOff")),
    EVENT_NOPERSISTANT_MUNIT_TEACH(new RawValue(0xC009, "eventNopersistantMunitTeach")),

    //tps sensor data 0xC100...
    EVENT_NOPERSISTANT_TPS_SENSOR_DATA(new RawValue(0xC100, "eventNopersistantTpsSensorData")),

    /**
     * These continue the 0xC00x run after 0xC009 although they are declared after 0xC100. Lookup
     * is unaffected because BY_ID is keyed by id, but values() still returns declaration order.
     */
    EVENT_NOPERSISTANT_MUNIT_POSTEACH(new RawValue(0xC00A, "eventNopersistantMunitPosteach")),
    EVENT_NOPERSISTANT_KEYLESS_GO_CHANGED(new RawValue(0xC00B, "eventNopersistantKeylessGoChanged")),
    EVENT_NOPERSISTANT_RESET_DATA(new RawValue(0xC00C, "eventNopersistantResetData")),
    EVENT_NOPERSISTANT_TOUR_LOG_DATA(new RawValue(0xC00D, "eventNopersistantTourLogData")),
    EVENT_NOPERSISTANT_KILL_SWITCH(new RawValue(0xC00E, "eventNopersistantKillSwitch")),

    //special values (empty, skip)
    EVENT_EMPTY(new RawValue(0xFFFF, "eventEmpty")),

    /**
     * Id 0 doubles as the fallback in fromInt, so a received 0x0000 and an unknown id both come
     * back as EVENT_SKIP.
     */
    EVENT_SKIP(new RawValue(0x0000, "eventSkip"));

    /**
     * Pairs the numeric id with its label so each constant needs one constructor argument.
     */
    private static class RawValue {
        public RawValue(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int id;
        public String name;
    }

    /**
     * Keyed by event id. Putting a second constant with an id already present would replace the
     * earlier entry.
     */
    private static final Map<Integer, MBusEventType> BY_ID = new TreeMap<>();

    static {
        // Runs after every constant is constructed, so values() is complete here.
        for (int i = 0; i < MBusEventType.values().length; i++) {
            MBusEventType.BY_ID.put(MBusEventType.values()[i].value.id, MBusEventType.values()[i]);
        }
    }

    private final RawValue value;

    MBusEventType(RawValue value) {
        this.value = value;
    }

    /**
     * For example, fromInt(0xC00A) yields EVENT_NOPERSISTANT_MUNIT_POSTEACH, while
     * fromInt(0x0004), which no constant uses, yields EVENT_SKIP rather than null.
     */
    public static MBusEventType fromInt(int id) {
        MBusEventType ret = EVENT_SKIP;
        if (MBusEventType.BY_ID.containsKey(id)) {
            ret = MBusEventType.BY_ID.get(id);
        }
        return ret;
    }

    /**
     * Returns the camelCase label, e.g. "eventMunitPowerup", not the constant name, so
     * valueOf(toString()) does not round-trip.
     */
    @Override
    public String toString() {
        return value.name;
    }

    public int value() {
        return value.id;
    }
}
