/*
 * Decodes raw TPS advertisement bytes into temperature, pressure and battery values stamped with
 * the parse time, and sorts records into two supported formats or none by their leading bytes.
 */
package com.rennenix.moride.service.ble.tps;

import com.rennenix.moride.Helpers;

public class TirePressureSensorData {

    public enum DataType {
        FOBO,
        OEM,
        NO_TPS,
    }

    private transient int battery, pressure, temperature;
    private final transient long dataTimestamp;

    private TirePressureSensorData() {
        dataTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns null for records shorter than 21 bytes, or shorter than 22 for the OEM format; a
     * record of neither format comes back with zero values.
     */
    public static TirePressureSensorData updateFromRaw(byte[] raw) {
        TirePressureSensorData result = new TirePressureSensorData();

        if(raw.length < 21) {
            return null;
        }

        DataType type = getDataType(raw);

        if(type == DataType.FOBO) {
            // Example: byte 19 of 0xB5 gives battery 45 * 100 = 4500, and its low two bits give
            // pressure 256 plus byte 20, so pressure spans 0 to 1023.
            result.temperature = getUByte(raw[18]) - 50;
            result.battery = (getUByte(raw[19]) >> 2) * 100;
            result.pressure = ((getUByte(raw[19]) & 0x03) << 8) | getUByte(raw[20]);
        }

        if(type == DataType.OEM) {
            if(raw.length < 22) {
                return null;
            }
            result.temperature = getUByte(raw[21]) - 50;
            // Both values are little-endian 16-bit numbers, and a battery value over 10000 is
            // divided by 10.
            result.pressure = (getUByte(raw[18]) << 8) | (getUByte(raw[17]));
            result.battery = (getUByte(raw[20]) << 8) | (getUByte(raw[19]));
            if(result.battery > 10000) {
                result.battery /= 10;
            }
        }

        return result;
    }

    public static DataType getDataType(byte[] raw) {
        // Compares the upper-cased hex form of the bytes with two fixed prefixes.
        String dataType = Helpers.dataToHex(raw);

        if(dataType.toUpperCase().startsWith("0201060302FEEE")) {
            return DataType.FOBO;
        }
        else
        {
            if(dataType.toUpperCase().startsWith("0201060302FDEE")) {
                return DataType.OEM;
            }
            else {
                return DataType.NO_TPS;
            }
        }
    }

    private static int getUByte(byte data)
    {
        return data & 0xFF;
    }

    public int getBattery() {
        return battery;
    }

    public int getPressure() {
        return pressure;
    }

    public int getTemperature() {
        return temperature;
    }

    public long getDataTimestamp(){ return dataTimestamp; }
}
