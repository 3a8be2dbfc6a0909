/*
 * Serializable value for one bus node: type, serial number and version. Only the version can
 * change after construction. MBlueDevice keeps a list of these and writes each one into its status
 * JSON.
 */
package com.rennenix.munitbluelibs.Model;

import com.rennenix.munitbluelibs.MBus.MBusNodeType;

import java.io.Serializable;

public class MunitBlueBusNodes implements Serializable
{
    private MBusNodeType type;
    private long serialNumber;
    private int version;

    public MunitBlueBusNodes(long serialNumber, MBusNodeType type, int version)
    {
        this.serialNumber = serialNumber;
        this.type = type;
        this.version = version;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public MBusNodeType getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }
}
