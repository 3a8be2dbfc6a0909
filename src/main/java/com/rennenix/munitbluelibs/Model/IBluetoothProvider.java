/*
 * Bluetooth link used by a device: enable check, connect, discover, pair, unpair and close,
 * priority requests, file reads, and raw characteristic and descriptor writes addressed by UUID.
 * The blocking lifecycle calls may throw InterruptedException.
 */
package com.rennenix.munitbluelibs.Model;

import java.util.UUID;

public interface IBluetoothProvider {
    boolean getEnabled();
    void connect() throws InterruptedException;
    void discover() throws InterruptedException;
    boolean isPaired();
    void close() throws InterruptedException;
    byte[] getFile(String location);
    void unpair() throws InterruptedException;
    boolean pair() throws InterruptedException;
    boolean byPassPairing();
    void requestHighPriority();
    void requestNormalPriority();

    void writeDescriptor(UUID characteristic,UUID descriptor, byte[] data);

    void writeCharacteristic(UUID characteristic,byte[] value);
}
