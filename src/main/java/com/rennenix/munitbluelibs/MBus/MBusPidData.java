/*
 * Holds one watched-PID reading, a position plus a 16-bit value, which `MBusPidDataPacket` builds
 * within the package.
 */
package com.rennenix.munitbluelibs.MBus;

public class MBusPidData {
    private int position;
    private int data;

    MBusPidData(int position, int value) {
        this.position = position;
        this.data = value;
    }

    public int getPosition() {
        return position;
    }

    public int getData() {
        return data;
    }
}
