/*
 * Maps 16-bit data-type codes to named constants and back. Each constant keeps its code, a static
 * block fills a sorted map from code to constant once when the enum is first loaded, `fromInt`
 * looks codes up in that map, and `value()` gives the code back for the reverse direction.
 */
package com.rennenix.munitbluelibs.MBus;

import java.util.Map;
import java.util.TreeMap;

public enum MBusDataType {
        UNKNOWN(0x0000),
        STATUS(0x0001),
        SPEED(0x0002),
        RPM(0x0003),
        GEAR(0x0004),
        INPUTS(0x0100),
        OUTPUTS(0x0101),
        CURRENT_START(0x0102),
        CURRENT_TURNL(0x0103),
        CURRENT_TURNR(0x0104),
        CURRENT_HORN(0x0105),
        CURRENT_BRAKE(0x0106),
        CURRENT_LIGHT_LO(0x0107),
        CURRENT_LIGHT_HI(0x0108),
        CURRENT_IGNITION(0x0109),
        CURRENT_AUX1(0x010A),
        CURRENT_AUX2(0x010B),
        BAT_VOLTAGE (0x010C),
        TEMPERATURE(0x010D),
        MOTION_X(0x010E),
        MOTION_Y(0x010F),
        MOTION_Z(0x0110),
        GFORCE(0x0111),
        DISPLACEMENT(0x0112),
        ODOLOW(0x0113),
        ODOHIGH(0x0114),
        SPEEDAVG(0x0115),
        MUNIT_SVNVERSION(0x01C0),
        MUNIT_SERIALNUMBER(0x01C1),
        MUNIT_EMPTY(0x01C2),
        MUNIT_BLINKER(0x01C4),
        MUNIT_ODO(0x01C5), // M-Unit ODO Data
        MUNIT_HIGHSPEED(0x01C6),
        MUNIT_CURVECOUNT(0x01C7),
        MUNIT_ACTIVITYFACTOR(0x01C8),
        MUNIT_RIDENUM(0x01C9),
        MUNIT_ODOMULT60U(0x01D0),
        MUNIT_SPEEDSENS(0x01D1),
        TPS_PRESSURE(0x0300),// Tire pressure
        TPS_TEMPERATURE(0x0301),// Tire temperature
        TPS_BATTERY(0x0303),// Tire battery
        // Dummy data
        DUMMY(0xFFFF);

        /**
         * Keyed by the full int code, so codes such as 0x0100 and 0x0000 stay distinct; it is
         * written only by the static block below.
         */
        private static Map<Integer, MBusDataType> ss = new TreeMap<Integer, MBusDataType>();
        private int value;

        static {
            for(int i = 0; i < MBusDataType.values().length; i++) {
                ss.put( MBusDataType.values()[i].value, MBusDataType.values()[i]);
            }
        }
        MBusDataType(int value) {
            this.value = value;
        }

        /**
         * Codes with no constant, such as 0x0005 or 0x01C3, return UNKNOWN instead of null, so
         * callers never get null; UNKNOWN is also the answer for 0x0000.
         */
        public static MBusDataType fromInt(int i) {
            MBusDataType obj = UNKNOWN;
            if (ss.containsKey(i)) {
                obj = ss.get(i);
            }
            return obj;
        }

        public int value() {
            return value;
        }

    }
