/*
 * Maps node data-type selector codes to named constants through a sorted map that a static block
 * fills once. `value()` returns a constant's code.
 */
package com.rennenix.munitbluelibs.MBus;

import java.util.Map;
import java.util.TreeMap;

public enum MBusNodeDataType {
    GET_DATA_TYPE_MUNIT_INPUTS(0x0),
    GET_DATA_TYPE_MUNIT_OUTPUTS(0x1),
    GET_DATA_TYPE_MUNIT_CURRENT(0x2),
    GET_DATA_TYPE_MUNIT_MOTION(0x3),
    GET_DATA_TYPE_MUNIT_SETUP(0x4),
    GET_DATA_TYPE_MUNIT_CALDATA(0x5),
    GET_DATA_TYPE_MUNIT_ODO(0x6),
    GET_DATA_TYPE_MUNIT_LOGGING(0x7),
    GET_DATA_TYPE_MUNIT_LOCK(0x8),
    GET_DATA_TYPE_MUNIT_CURRENT_RAW(0x9),
    GET_DATA_TYPE_MUNIT_MOTION_RAW(0xA),
    GET_DATA_TYPE_MUNIT_APPDATA(0xB),
    GET_DATA_TYPE_LIN_MONITOR_FRAME(0x1F),
    GET_DATA_TYPE_LIN_MONITOR_WATCH_PID(0x20),
    GET_DATA_TYPE_LIN_MONITOR_SCHEDULER(0x21);

    private static Map<Integer, MBusNodeDataType> ss = new TreeMap<Integer, MBusNodeDataType>();
    private int value;

    static {
        for(int i = 0; i < MBusNodeDataType.values().length; i++) {
            ss.put(MBusNodeDataType.values()[i].value, MBusNodeDataType.values()[i]);
        }
    }
    MBusNodeDataType(int value) {
        this.value = value;
    }

    /**
     * Returns null for codes with no constant, such as 0xC or 0x1E, so callers must check the
     * result before using it.
     */
    public static MBusNodeDataType fromInt(int i) {
        return ss.get(i);
    }

    public int value() {
        return value;
    }

}
