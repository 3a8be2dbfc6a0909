/*
 * Maps 16-bit event-type codes to named constants and back. A static block fills a sorted map from
 * code to constant in declaration order, and `fromInt` looks codes up in it. `MBusEvent` compares
 * raw event types against `TIMESTAMP.value()` to choose how to decode an event.
 */
package com.rennenix.munitbluelibs.MBus;

import java.util.Map;
import java.util.TreeMap;

public enum MBusEventType {
        UNKNOWN(0x00),
        MUNIT_POWERUP(0x01),
        MUNIT_UNDERVOLTAGE(0x02),
        MUNIT_OVERVOLTAGE(0x03),
        MUNIT_OVERLOAD(0x05),
        MUNIT_EMERGENCYBREAK(0x06),
        MUNIT_BIKEFALL(0x07),
        MUNIT_ALARM(0x08),
        MUNIT_OVERTEMP(0x09),
        MUNIT_LOADDROP(0x0A),
        MUNIT_TRANSPORT(0x0B),
        MUNIT_PREALARM(0x0C),
        MUNIT_IGNITION_ON(0x0D),
        MUNIT_IGNITION_OFF(0x0E),
        MUNIT_ODO_SET_DIFF(0x0F),
        MUNIT_TACHOTEACH(0x11),
        MBLUE_POWERUP(0x03E8),      /**< BLue power-up */
        MBLUE_SETTINGS_WRITTEN(0x03E9), /**< Blue settings are written */
        MBLUE_LOCATION_UPDATE(0x3F0), /**< Blue GPS location */
        MBLUE_DEEP_SLEEP(0x3F1), /**< Blue going to deep sleep */
        TPS_SENSOR_ALARM(0x0400), /**< TPS sensor alarm. */
        BLUE_TOUR_LOG(0x0401), /**< Blue tour logging. */
        /**
         * `MBusEvent.fromData` picks the date-and-time layout only when an event's type equals
         * this code.
         */
        TIMESTAMP(0xBFFF), /**< BLue Timestamp from Device */
        NON_PERSISTANT(0xC000), /**< Start of non persistant events! */
        IGNITION_NOT_USED(0xC001),
        BLUETOOTH_PAIRING(0xC002),
        START_WITH_STAND(0xC003),
        FACTORY_RESET(0xC004),
        BLINKER(0xC005),
        PAIRING(0xC006),
        IGNITION_ON(0xC007),
        IGNITION_OFF(0xC008),
        MUNIT_TEACH(0xC009),
        TPS_SENSOR_DATA(0xC100),
        EMPTY(0xFFFF),
        /**
         * SKIP and UNKNOWN share code 0. The static loop runs in declaration order, so SKIP
         * replaces UNKNOWN in the map, and `fromInt(0)` returns SKIP.
         */
        SKIP(0);

        private static Map<Integer, MBusEventType> ss = new TreeMap<Integer, MBusEventType>();
        private int value;

        static {
            for(int i = 0; i < MBusEventType.values().length; i++) {
                ss.put(MBusEventType.values()[i].value, MBusEventType.values()[i]);
            }
        }
        MBusEventType(int value) {
            this.value = value;
        }

        /**
         * Codes with no entry, such as 0x04 or 0x10, return UNKNOWN; null is never returned.
         */
        public static MBusEventType fromInt(int i) {
            MBusEventType obj = UNKNOWN;
            if (ss.containsKey(i)) {
                obj = ss.get(i);
            }
            return obj;
        }

        public int value() {
            return value;
        }

    }
