/*
 * Maps numeric command ids to command constants through a TreeMap index that a static block fills
 * once from values(). fromInt performs the lookup and value() returns the id. The ids have gaps,
 * such as 0x0005 and 0x0011 to 0x0014, and fromInt returns null for these.
 */
package com.rennenix.moride.datatypes;

import java.util.Map;
import java.util.TreeMap;

public enum MBusExecCommandType {

    NODE_WAKEUP(0x0000),
    NODE_CMD_KEYLESS_GO(0x0001),
    NODE_CMD_INPUT_LED(0x0002),
    NODE_CMD_OUTPUT_LED(0x0003),
    NODE_CMD_SET_OUTPUT(0x0004), // set dedicated output
    NODE_CMD_CLEAR_EVENTS(0x0006),
    NODE_CMD_TRIGGER_ZERO_CALIBRATION(0x0007),
    NODE_CMD_TRIGGER_LOAD_CALIBRATION(0x0008),

    NODE_CMD_KEYLESS_KILL(0x0009),
    NODE_CMD_CHRISTMAS_LIGHT(0x000a),
    NODE_CMD_EXIT_PAIRING(0x000b),

    NODE_CMD_CALIBRATE_OUTPUT(0x000C),
    NODE_CMD_LOCK(0x000D),
    NODE_CMD_SLEEP(0x000E),
    NODE_CMD_SET_ODO(0x000f),
    NODE_CMD_FACTORY_RESET(0x0010),
    NODE_CMD_SET_UPRIGHT(0x0015),
    NODE_CMD_SET_DEVICE_LIN_MONITOR_FRAME(0x0016),
    NODE_CMD_SET_DEVICE_LIN_MONITOR_WATCH_PID(0x0018),
    NODE_CMD_SET_DEVICE_LIN_MONITOR_SCHEDULER(0x0019),
    NODE_CMD_SET_TESTMODE(0x001a),
    NODE_CMD_DISABLE_LOAD_CALIBRATION(0x001b),
    NODE_CMD_ENABLE_LOAD_CALIBRATION(0x001c),

    /**
     * No constant here except NODE_CMD_DUMMY (0xFFFF) has an id above this marker's 0x7fff.
     */
    NODE_HMAC_REQUIRED_START(0x7fff), //all commands with hmac signature needs to be above this id

    //DUMMY
    NODE_CMD_DUMMY(0xFFFF);

    private static final Map<Integer, MBusExecCommandType> BY_ID = new TreeMap<>();

    static {
        for (int i = 0; i < MBusExecCommandType.values().length; i++) {
            MBusExecCommandType.BY_ID.put(MBusExecCommandType.values()[i].value, MBusExecCommandType.values()[i]);
        }
    }

    private final int value;

    MBusExecCommandType(int value) {
        this.value = value;
    }

    /**
     * Returns null for any id without a constant, e.g. 0x0005, so callers must check before using
     * the result. This differs from MBusEventType and MBusNodeType, which fall back to a constant.
     */
    public static MBusExecCommandType fromInt(int id) {
        return MBusExecCommandType.BY_ID.get(id);
    }

    public int value() {
        return value;
    }
}
