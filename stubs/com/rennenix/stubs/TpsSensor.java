/*
 * Simulates a sensor that only advertises: advertise registers it in SENSORS under its upper-cased
 * address and hands Advertiser one advert built from its current readings, while outOfRange
 * removes it and stops that device's adverts.
 */
package com.rennenix.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for a tyre-pressure sensor: it only advertises, and each advert carries its current pressure,
 * temperature and battery. OEM adverts (02 01 06 03 02 FD EE, pressure and battery u16 little endian at 17 and
 * 19, temperature + 50 at 21) or FOBO adverts (02 01 06 03 02 FE EE, temperature + 50 at 18, battery / 100 in the
 * top six bits of 19, pressure bits 9-8 in its low two bits and bits 7-0 at 20).
 */
public class TpsSensor {
    /** Sensors in range by address. */
    public static final Map<String, TpsSensor> SENSORS = new LinkedHashMap<>();

    public String address = "C0:00:00:00:00:01";
    public boolean fobo;
    public int pressure = 250;
    public int temperature = 20;
    public int battery = 3000;
    public int rssi = -70;
    private BluetoothDevice device;

    public static TpsSensor find(String address) {
        if (address == null) {
            return SENSORS.isEmpty() ? null : SENSORS.values().toArray(new TpsSensor[0])[SENSORS.size() - 1];
        }
        return SENSORS.get(address.toUpperCase());
    }

    /** Puts the sensor in range, or sends its new readings: one advert. */
    public void advertise() {
        SENSORS.put(address.toUpperCase(), this);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Advertiser.advertise(device, advert(), rssi);
    }

    public void outOfRange() {
        SENSORS.remove(address.toUpperCase());
        Advertiser.stop(device);
    }

    byte[] advert() {
        ByteBuffer advert = MUnitV3.buffer(fobo ? 21 : 22);
        advert.put(new byte[] {2, 1, 6, 3, 2, (byte) (fobo ? 0xFE : 0xFD), (byte) 0xEE});
        advert.put((byte) (fobo ? 13 : 14)).put((byte) 0xFF).putShort((short) 0x0100);
        byte[] mac = new byte[6];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        advert.put(mac);
        if (fobo) {
            advert.put((byte) 0).put((byte) (temperature + 50)).put((byte) ((battery / 100) << 2 | (pressure >> 8) & 3))
                    .put((byte) pressure);
        } else {
            advert.putShort((short) pressure).putShort((short) battery).put((byte) (temperature + 50));
        }
        return advert.array();
    }
}
