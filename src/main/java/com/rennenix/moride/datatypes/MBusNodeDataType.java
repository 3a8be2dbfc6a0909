/*
 * Maps numeric data-type selectors to constants through a TreeMap index built once in a static
 * block. fromInt looks an id up and value() returns it. Ids 0–11 and 20–33 are defined, so any id
 * outside these, such as 12–19, negatives or 34 and above, makes fromInt return null.
 */
package com.rennenix.moride.datatypes;

import java.util.Map;
import java.util.TreeMap;

public enum MBusNodeDataType {

    GET_DATA_TYPE_MUNIT_INPUTS(0),
    GET_DATA_TYPE_MUNIT_OUTPUTS(1),
    GET_DATA_TYPE_MUNIT_CURRENT(2),
    GET_DATA_TYPE_MUNIT_MOTION(3),
    GET_DATA_TYPE_MUNIT_SETUP(4),
    GET_DATA_TYPE_MUNIT_CALDATA(5),
    GET_DATA_TYPE_MUNIT_ODO(6),
    GET_DATA_TYPE_MUNIT_LOGGING(7),
    GET_DATA_TYPE_MUNIT_LOCK(8),
    GET_DATA_TYPE_MUNIT_CURRENT_RAW(9),
    GET_DATA_TYPE_MUNIT_MOTION_RAW(10),
    GET_DATA_TYPE_MUNIT_APPDATA(11),

    GET_DATA_TYPE_BLUEX_INPUTS(20),
    GET_DATA_TYPE_BLUEX_OUPUTS(21),
    GET_DATA_TYPE_BLUEX_RESISTANCES(22),

    /**
     * 23–33 continue the 20–22 run without a gap.
     */
    GET_DATA_TYPE_GEAR(23),
    GET_DATA_TYPE_GFORCE(24),
    GET_DATA_TYPE_SPEEDAVG(25),
    GET_DATA_TYPE_SVNVERSION(26),
    GET_DATA_TYPE_BAT_VOLTAGE(27),
    GET_DATA_TYPE_TEMPERATURE(28),
    GET_DATA_TYPE_DISPLACEMENT(29),

    GET_DATA_TYPE_CLASSICV2_SETUP(30),

    GET_DATA_TYPE_LIN_MONITOR_FRAME(31),
    GET_DATA_TYPE_LIN_MONITOR_WATCH_PID(32),
    GET_DATA_TYPE_LIN_MONITOR_SCHEDULER(33);

    private static final Map<Integer, MBusNodeDataType> BY_ID = new TreeMap<>();

    static {
        for (int i = 0; i < MBusNodeDataType.values().length; i++) {
            MBusNodeDataType.BY_ID.put(MBusNodeDataType.values()[i].value, MBusNodeDataType.values()[i]);
        }
    }

    private final int value;

    MBusNodeDataType(int value) {
        this.value = value;
    }

    /**
     * For example, fromInt(22) gives GET_DATA_TYPE_BLUEX_RESISTANCES and fromInt(15) gives null.
     */
    public static MBusNodeDataType fromInt(int id) {
        return MBusNodeDataType.BY_ID.get(id);
    }

    public int value() {
        return value;
    }
}
