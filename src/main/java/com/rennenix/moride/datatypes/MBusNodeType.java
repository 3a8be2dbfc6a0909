/*
 * Maps numeric device-type ids to node types that carry a human-readable product label. A static
 * block indexes every constant by id, and fromInt returns DEV_TYPE_DUMMY for ids not in that
 * index. toString supplies the label and value() the raw id.
 */
package com.rennenix.moride.datatypes;

import java.util.Map;
import java.util.TreeMap;

public enum MBusNodeType {

    /**
     * Id 0x0000 resolves to this constant, but unlisted ids resolve to DEV_TYPE_DUMMY instead. So
     * fromInt(0) gives DEV_TYPE_UNKNOWN while fromInt(0x0001) gives DEV_TYPE_DUMMY.
     */
    DEV_TYPE_UNKNOWN(new RawValue(0x0000, "unknown")),
    DEV_TYPE_M_UNIT_BLUE(new RawValue(0x0002, "mo.unit blue v3")),
    DEV_TYPE_M_UNIT_BASIC(new RawValue(0x001b, "mo.unit basic v4")),
    DEV_TYPE_M_BLUE_X(new RawValue(0x0008, "mo.blue x")),
    DEV_TYPE_CLASSIC_V2(new RawValue(0x000b, "motoscope classic v2")),
    DEV_TYPE_M_LOCATOR(new RawValue(0x001f, "mo.locator")),
    DEV_TYPE_M_UNIT_V4(new RawValue(0x0020, "mo.unit blue v4")),
    DEV_TYPE_M_LOCK(new RawValue(0x0021, "mo.lock")),
    /**
     * 0xC000 is far above the other device ids; declaration order here does not follow id order,
     * which the id-keyed index makes irrelevant for lookup.
     */
    DEV_TYPE_TPS_FRONT(new RawValue(0xC000, "tps sensor")),
    DEV_TYPE_PRO_V3(new RawValue(0x0024, "motoscope pro v3")),
    DEV_TYPE_CLASSIC_V3(new RawValue(0x0023, "motoscope classic v3")),
    DEV_TYPE_DUMMY(new RawValue(0xFFFF, "dummy"));

    private static class RawValue {
        public RawValue(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int id;
        public String name;
    }

    private static final Map<Integer, MBusNodeType> BY_ID = new TreeMap<>();

    static {
        for (int i = 0; i < MBusNodeType.values().length; i++) {
            MBusNodeType.BY_ID.put(MBusNodeType.values()[i].value.id, MBusNodeType.values()[i]);
        }
    }

    private final RawValue value;

    MBusNodeType(RawValue value) {
        this.value = value;
    }

    public static MBusNodeType fromInt(int id) {
        // TreeMap.get returns null for a missing key, which is then replaced by DEV_TYPE_DUMMY.
        MBusNodeType ret = MBusNodeType.BY_ID.get(id);
        if (ret == null) ret = DEV_TYPE_DUMMY;
        return ret;
    }

    public int value() {
        return value.id;
    }

    /**
     * Gives the label, e.g. "mo.unit blue v3", rather than the constant name.
     */
    @Override
    public String toString() {
        return value.name;
    }
}
