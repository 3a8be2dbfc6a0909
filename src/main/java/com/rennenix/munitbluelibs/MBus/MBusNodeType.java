/*
 * Maps 16-bit bus-node device-type codes to named constants through a sorted map that a static
 * block fills once. `value()` returns a constant's code.
 */
package com.rennenix.munitbluelibs.MBus;

import java.util.Map;
import java.util.TreeMap;

public enum MBusNodeType {
        DEV_TYPE_UNKNOWN(0x0000),
        DEV_TYPE_M_UNIT_BLUE(0x0002),
        DEV_TYPE_M_UNIT_BASIC(0x001B),
        DEV_TYPE_M_BLUE_X(0x0008),
        DEV_TYPE_CLASSIC_V2(0x000B),
        DEV_TYPE_MLIN_BOB(0x001C),
        DEV_TYPE_TPS_FRONT(0xC000),
        DEV_TYPE_TPS_REAR(0xC001),
        DEV_TYPE_DUMMY(0xFFFF);  /**< Also returned for unknown node types. */

        private static Map<Integer, MBusNodeType> ss = new TreeMap<Integer, MBusNodeType>();
        private int value;

        static {
            for(int i = 0; i < MBusNodeType.values().length; i++) {
                ss.put(MBusNodeType.values()[i].value, MBusNodeType.values()[i]);
            }
        }
        MBusNodeType(int value) {
            this.value = value;
        }

        /**
         * An unlisted code such as 0x0001 gives DEV_TYPE_DUMMY; DEV_TYPE_UNKNOWN comes back only
         * for 0x0000.
         */
        public static MBusNodeType fromInt(int i) {
            MBusNodeType obj = ss.get(i);
            if (obj == null) {
                obj = DEV_TYPE_DUMMY;
            }
            return obj;
        }

        public int value() {
            return value;
        }


    }
