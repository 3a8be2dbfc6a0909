/*
 * Holds one Bluetooth unit's state in two parts: columns that ORMLite stores in the MunitBlue
 * table, keyed by address, and transient runtime values that neither the database nor Java
 * serialization keeps. The change-detecting setters tell callers whether a report altered
 * anything. The bus node list is copied in and out under one lock. getStatus gathers everything
 * into a JSON object.
 */
package com.rennenix.moride.service.ble;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.rennenix.moride.datatypes.MBusNodeType;
import com.rennenix.moride.datatypes.MUnitBlueBusNodes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "MunitBlue")
public class MoBlueDevice implements Serializable {

    // Bluetooth address
    @DatabaseField(id=true)
    private String address = "";

    /**
     * Applies only to a newly constructed device; ORMLite overwrites it when it loads a stored
     * row.
     */
    @DatabaseField
    private boolean keylessGoEnabled = true;

    /**
     * Stored as the raw MBusNodeType value, so the column is a plain integer; getDeviceType
     * converts it back.
     */
    @DatabaseField
    private int deviceTypeInt;

    @DatabaseField
    private long bluetoothSAPSerialNumber;

    @DatabaseField
    private int keylessGoRssi;

    @DatabaseField
    private long bluetoothSerialNumber;

    @DatabaseField
    private boolean enabled = true;

    @DatabaseField
    private boolean encryptionError;

    // Dynamic
    private transient String bluetoothVersionNumber;

    private transient int status;
    private transient int data1;
    private transient int data2;

    // An empty array, as a plain Object would make the device unserializable.
    private final Object busNodeLock = new Object[0];
    /**
     * Only setDeleted sets this, and nothing here clears it; being transient, it reads false again
     * after deserialization.
     */
    private transient boolean deleted = false;

    /**
     * Guarded by busNodeLock; it is not a database column, but Java serialization keeps it.
     */
    private final List<MUnitBlueBusNodes> busNodes = new ArrayList<>();

    public MoBlueDevice() {

    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public boolean getKeylessGoEnabled() {
        return keylessGoEnabled;
    }

    public void setKeylessGoEnabled(boolean keylessGoEnabled) {
        this.keylessGoEnabled = keylessGoEnabled;
    }

    public MBusNodeType getDeviceType() {
        return MBusNodeType.fromInt(deviceTypeInt);
    }

    public void setDeviceType(MBusNodeType deviceType) {
        this.deviceTypeInt = deviceType.value();
    }

    public long getSAPSerialNumber() {
        return bluetoothSAPSerialNumber;
    }

    public void setSAPSerialNumber(long bluetoothSAPSerialNumber) {
        this.bluetoothSAPSerialNumber = bluetoothSAPSerialNumber;
    }

    public String getBluetoothVersionNumber() {
        return bluetoothVersionNumber;
    }

    public void setBluetoothVersionNumber(String bluetoothVersionNumber) {
        this.bluetoothVersionNumber = bluetoothVersionNumber;
    }


    public int getKeylessGoRssi() {
        // Zero is the field default, meaning no range is saved, so 200 is returned instead; a
        // stored 0 can never be read back.
        if (keylessGoRssi == 0) {
            return 200;
        }
        return keylessGoRssi;
    }

    public void setKeylessGoRssi(int keylessGoRssi) {
        this.keylessGoRssi = keylessGoRssi;
    }

    public long getSerialNumber() {
        return bluetoothSerialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.bluetoothSerialNumber = serialNumber;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEncryptionError() {
        return encryptionError;
    }

    public void setEncryptionError(boolean encryptionError) {
        this.encryptionError = encryptionError;
    }

    /**
     * Returns true only on a real change; calling setStatus(3) when status is already 3 returns
     * false.
     */
    public boolean setStatus(int status) {
        if (this.status == status) {
            return false;
        }
        this.status = status;
        return true;
    }

    public boolean setData1(int data1) {
        if (this.data1 == data1) {
            return false;
        }
        this.data1 = data1;
        return true;
    }

    public boolean setData2(int data2) {
        if (this.data2 == data2) {
            return false;
        }
        this.data2 = data2;
        return true;
    }

    /**
     * Returns a copy, so callers can iterate or modify it without holding the lock.
     */
    public List<MUnitBlueBusNodes> getBusNodes() {
        synchronized (busNodeLock) {
            return new ArrayList<>(busNodes);
        }
    }

    /**
     * The clear and the copy both happen under the lock, so readers never see a half-replaced
     * list; a null argument empties the list before addAll throws.
     */
    public void setBusNodes(ArrayList<MUnitBlueBusNodes> busNodes) {
        synchronized (busNodeLock) {
            this.busNodes.clear();
            this.busNodes.addAll(busNodes);
        }
    }

    public JSONObject getStatus() throws JSONException {
        JSONObject status = new JSONObject();

        status.put("blueVersion", getBluetoothVersionNumber());
        status.put("sapSerialNumber", getSAPSerialNumber());
        status.put("keylessGoEnabled", getKeylessGoEnabled());
        status.put("keylessRange", getKeylessGoRssi());
        status.put("serialNumber", getSerialNumber());
        status.put("deviceType", getDeviceType());
        status.put("enabled", isEnabled());
        status.put("encryptionError", getEncryptionError());
        status.put("status", this.status);
        status.put("data1", this.data1);
        status.put("data2", this.data2);
        status.put("address", getAddress());

        JSONArray busNodes = new JSONArray();
        // Holding the lock across the loop keeps the size and the elements from the same list,
        // since setBusNodes cannot run in between; the nested getBusNodes calls re-enter this same
        // monitor.
        synchronized (busNodeLock) {
            for (int i=0; i<getBusNodes().size(); i++) {
                MUnitBlueBusNodes busNode = getBusNodes().get(i);
                JSONObject busNodeStatus = new JSONObject();
                busNodeStatus.put("deviceType", busNode.getType());
                busNodeStatus.put("serialNumber", busNode.getSerialNumber());
                busNodeStatus.put("version", busNode.getVersion());
                busNodeStatus.put("configurationNumber", busNode.getConfigurationNumber());
                busNodes.put(busNodeStatus);
            }
        }

        status.put("busNodes", busNodes);

        return status;
    }

    public void setDeleted() {
        this.deleted = true;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public static class MoVersion {
        int major;
        int minor;
        int rev;
        /**
         * Needs at least three dotted numeric parts; fewer throws ArrayIndexOutOfBoundsException,
         * non-numeric parts throw NumberFormatException, and extra parts are ignored.
         */
        public MoVersion(String version) {
            this.major = Integer.parseInt(version.split("\\.")[0]);
            this.minor = Integer.parseInt(version.split("\\.")[1]);
            this.rev = Integer.parseInt(version.split("\\.")[2]);
        }

        public long asInt() {
            // Packs the parts into one comparable number: 1.2.3 gives 4294967296 + 131072 + 3 =
            // 4295098371, and the order holds while minor and rev stay below 65536.
            return ((long)major<<32) + ((long)minor<<16) + rev;
        }
    }
}
