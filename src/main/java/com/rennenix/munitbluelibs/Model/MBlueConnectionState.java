/*
 * Ordered connection states, each with an int value. Higher values mean later stages, which lets
 * IBlueDevice pick the highest state and treat 10 and above as connected. A static map turns a
 * stored int back into a state.
 */
package com.rennenix.munitbluelibs.Model;

import java.util.Map;
import java.util.TreeMap;

public enum MBlueConnectionState
{
    STATE_CLOSED(0),
    STATE_ERROR_ENCRYPTION(1),
    STATE_ERROR_ENCRYPTION_REMOVE(2),
    STATE_ERROR_DISABLED(3),
    STATE_ERROR_REMOVED(4),
    STATE_ERROR_WAITING(5),

    STATE_SCAN_ERROR(6),
    STATE_SCAN_SEARCHING(7),
    STATE_SCAN_FOUND(8),

    STATE_CONNECTING(9),

    STATE_DISCOVERING(10),
    STATE_AWAITING_UPDATE(11),
    STATE_ENCRYPTING(12),
    STATE_CALIBRATING(13),
    STATE_CONNECTED(14),

    STATE_KEYLESS_OUT_OF_RANGE(15),
    STATE_KEYLESS_IN_RANGE(16),

    STATE_IGNITION(17);

    private int value;
    private static Map<Integer, MBlueConnectionState> ss = new TreeMap<Integer, MBlueConnectionState>();

    MBlueConnectionState(int value)
    {
        this.value = value;
    }

    public static MBlueConnectionState fromInt(int i) {
        // Returns null for any int that is not one of the listed values 0 to 17.
        return ss.get(i);
    }


    public int value() {return value;}

    static {
        // The static block runs after all constants exist and fills the lookup map from each
        // constant's value. values() returns a fresh array on each call.
        for (int i = 0; i < MBlueConnectionState.values().length; i++) {
            ss.put(MBlueConnectionState.values()[i].value, MBlueConnectionState.values()[i]);
        }
    }
}
