/*
 * Decodes a raw tire sensor advertisement into battery, pressure and temperature readings,
 * choosing the byte layout from the frame's leading bytes.
 */
package com.rennenix.service.tps;

import com.rennenix.service.ServiceUtil;

public class TirePressureSensorData {
	
	private transient int battery;
	private transient int pressure;
	private transient int temperature;
	private transient long dataTimestamp = System.currentTimeMillis();

	private TirePressureSensorData() {

	}

	/**
	 * Returns null for frames under 21 bytes (22 for OEM frames). Frames of neither known type
	 * return an object with all readings 0 and the creation timestamp.
	 */
	public static TirePressureSensorData updateFromRaw(byte[] rawData){
		TirePressureSensorData data = new TirePressureSensorData();
		DataType type = getDataType(rawData);

		// The highest index each layout reads sets its minimum length: 20 for FOBO, 21 for OEM.
		if(rawData.length < (type == DataType.OEM ? 22 : 21)){
			data = null;
		}else {
			if (type == DataType.FOBO) {
				data.temperature = getUByte(rawData[18]) - 50;
				// Byte 19 = 0x7A gives battery 30*100 = 3000, and its low two bits with byte 20 =
				// 0x10 give pressure 2*256+16 = 528.
				data.battery = (getUByte(rawData[19]) >> 2) * 100;
				data.pressure = (getUByte(rawData[19]) & 0x03) << 8 | getUByte(rawData[20]);
			}
			if (type == DataType.OEM) {
				data.temperature = (getUByte(rawData[21])) - 50;
				// OEM values are little-endian pairs: bytes 17 and 18 of 0x2C and 0x01 give
				// pressure 300.
				data.pressure = getUByte(rawData[18]) << 8 | getUByte(rawData[17]);
				data.battery = getUByte(rawData[20]) << 8 | getUByte(rawData[19]);
			}
		}
		return data;
	}

	private static int getUByte(byte signed){
		// Masking undoes sign extension: byte 0xC8 reads as -56 but returns 200.
		return signed & 0xFF;
	}


	public static DataType getDataType(byte[] data) {
		final String advertisementType = ServiceUtil.bytesToHex(data);

		return (advertisementType.startsWith("0201060302FEEE"))
				? DataType.FOBO
				: (advertisementType.startsWith("0201060302FDEE"))
					? DataType.OEM
					: DataType.NO_TPS;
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

	public long getDataTimestamp() {
		return dataTimestamp;
	}

	public enum DataType {
		FOBO, OEM, NO_TPS
	}


	
}
