package com.rennenix.munitbluelibs.MBus;

import java.util.Map;
import java.util.TreeMap;

/**
 * Codes are not contiguous: 0x0005, 0x0011 to 0x0014 and 0x0017 are not listed.
 */
public enum MBusExecCommandType {
    NODE_WAKEUP(0x0000),
    NODE_CMD_KEYLESS_GO(0X0001), /**< Keyless go disable enable. */
    NODE_CMD_INPUT_LED(0X0002),
    NODE_CMD_OUTPUT_LED(0X0003),
    NODE_CMD_SET_OUTPUT(0X0004), /**< Set Munit output. */
    NODE_CMD_CLEAR_EVENTS(0X0006), /**< Clears saved Munit events. */
    NODE_CMD_TRIGGER_ZERO_CALIBRATION(0X0007), /**< Trigger zero sensor calibration. */
    NODE_CMD_TRIGGER_LOAD_CALIBRATION(0X0008), /**< Trigger load sensor calibration. */
    NODE_CMD_KEYLESS_KILL(0X0009),  /**< Keyless kill disable enable.*/
    NODE_CMD_CHRISTMAS_LIGHT(0X000A),
    NODE_CMD_BLUETOOTH_SETUP(0X000B),
    NODE_CMD_CALIBRATE_OUTPUT(0X000C),   /**< Output calibration*/
    NODE_CMD_LOCK(0X000D),           /**< Locks the device.*/
    NODE_CMD_SLEEP(0X000E),           /**< Device go into sleep mode */
    NODE_CMD_SET_ODO(0X000F),           /**< Device new odo reading */
    NODE_CMD_FACTORY_RESET(0X0010),           /**< Factory reset command. */
    NODE_CMD_SET_UPRIGHT(0X0015),     /**< Teach Munit stand position. */
    NODE_CMD_SET_DEVICE_LIN_MONITOR_FRAME(0X0016),
    NODE_CMD_SET_DEVICE_LIN_MONITOR_WATCH_PID(0X0018),     /**< Sets a LIN bus Pid to watch. */
    NODE_CMD_SET_DEVICE_LIN_MONITOR_SCHEDULER(0X0019),
    // Heigher commands needs HMAC verification
    NODE_HMAC_REQUIRED_START(0x7fff),
    NODE_CMD_DUMMY(0xFFFF);

    private static Map<Integer, MBusExecCommandType> ss = new TreeMap<Integer, MBusExecCommandType>();
    private int value;

    static {
        for(int i = 0; i < MBusExecCommandType.values().length; i++) {
            ss.put(MBusExecCommandType.values()[i].value, MBusExecCommandType.values()[i]);
        }
    }
    MBusExecCommandType(int value) {
        this.value = value;
    }

    /**
     * Returns null for unlisted codes, unlike the enums that fall back to a default, so check the
     * result before use.
     */
    public static MBusExecCommandType fromInt(int i) {
        return ss.get(i);
    }

    public int value() {
        return value;
    }

}
