/*
 * Holds one bus node's serial number, device type, version string and configuration number in
 * final fields exposed only through getters. The constructor performs no checks, so null type or
 * version values are stored as given. Being Serializable, its enum field serialises by constant
 * name.
 */
package com.rennenix.moride.datatypes;

import java.io.Serializable;

public class MUnitBlueBusNodes implements Serializable {

    private final long serialNumber;
    private final MBusNodeType type;
    private final String version;
    private final int configurationNumber;

    public MUnitBlueBusNodes(final long serialNumber, final MBusNodeType type, final String version, final int configurationNumber) {
        this.serialNumber = serialNumber;
        this.type = type;
        this.version = version;
        this.configurationNumber = configurationNumber;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public MBusNodeType getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public int getConfigurationNumber() {
        return configurationNumber;
    }
}
