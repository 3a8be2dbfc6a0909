/*
 * Holds what is known about one scanned device: its Bluetooth device, address and signal strength,
 * refreshed by update, plus type, serials, version, scan id and pairing state set by the scanner
 * and pairing managers. Equality and hash depend only on the address, and toJSON gives the
 * reported snapshot.
 */
package com.rennenix.moride.service.ble.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.rennenix.moride.datatypes.MBusNodeType;
import com.rennenix.moride.service.ble.MoBlueDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class MoUnitScannerResult {

    /**
     * Also returned by getVersion; null until setVersion runs, and clone shares the same object.
     */
    public MoBlueDevice.MoVersion version;
    private MBusNodeType devType;
    private long serialNumber;
    private long sapSerialNumber;
    private String address;
    private int id;
    private int rssi;
    private BluetoothDevice device;
    /**
     * Every new result starts as Found.
     */
    private PairingStatus progress = PairingStatus.Found;
    /**
     * Not copied by clone, so a clone has no thread to interrupt.
     */
    private Thread getVersionThread;
    private boolean isPairing = false;

    /**
     * Used only by clone, which then fills every field except getVersionThread.
     */
    private MoUnitScannerResult() {

    }

    public MoUnitScannerResult(ScanResult result) {
        update(result);
    }

    /**
     * Called on construction and on each later advertisement; type, serials, id and progress are
     * left as they are.
     */
    public void update(ScanResult result) {
        this.device = result.getDevice();
        this.address = result.getDevice().getAddress();
        this.rssi = result.getRssi();
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int hashCode() {
        return this.getAddress().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MoUnitScannerResult) {
            MoUnitScannerResult dev = (MoUnitScannerResult) obj;
            return address.equals(dev.getAddress());
        }
        // For other types this falls back to identity comparison, which is always false here
        // because obj is not a MoUnitScannerResult.
        return super.equals(obj);
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setVersion(String version) {
        this.version = new MoBlueDevice.MoVersion(version);
    }

    public MoBlueDevice.MoVersion getVersion() { return version; }

    public void setSapSerialNumber(long serialNumber) {
        this.sapSerialNumber = serialNumber;
    }

    public MBusNodeType getDeviceType() {
        return devType;
    }

    public void setDeviceType(MBusNodeType type) {
        devType = type;
    }

    public long getSerial() {
        return serialNumber;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setPairing(boolean isPairing) {
        this.isPairing = isPairing;
    }

    /**
     * Device type and status are stored as enum objects, which org.json writes as their toString
     * text; any JSONException yields "{}".
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", getDeviceType());
            obj.put("serialNumber", serialNumber);
            obj.put("sapSerialNumber", sapSerialNumber);
            obj.put("address", address);
            obj.put("id", id);
            obj.put("rssi", rssi);
            obj.put("status", progress);
            obj.put("isPairing", isPairing);
            return obj.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public MoUnitScannerResult clone() {
        MoUnitScannerResult result = new MoUnitScannerResult();
        result.device = this.device;
        result.devType = this.devType;
        result.serialNumber = this.serialNumber;
        result.sapSerialNumber = this.sapSerialNumber;
        result.address = this.address;
        result.id = this.id;
        result.rssi = this.rssi;
        result.progress = this.progress;
        result.isPairing = this.isPairing;
        result.version = this.version;
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public PairingStatus getProgress() {
        return progress;
    }

    public void setProgress(PairingStatus progress) {
        this.progress = progress;
    }

    public Thread getGetVersionThread() {
        return getVersionThread;
    }

    public void setGetVersionThread(Thread thread) {
        this.getVersionThread = thread;
    }
}
