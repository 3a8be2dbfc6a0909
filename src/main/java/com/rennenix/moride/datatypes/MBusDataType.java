/*
 * Maps each bus data type to a numeric id and a camelCase name, and converts in both directions.
 * Each constant carries a RawValue built in its constructor. After all constants exist, a static
 * block indexes them into two maps, one by id and one by name. fromInt and fromString look up
 * those maps and fall back to DATA_TYPE_DUMMY for anything unknown, so callers never get null. Two
 * range checks classify raw ids as GPS tour-log data or as signed values.
 */
package com.rennenix.moride.datatypes;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public enum MBusDataType {

    /**
     * Ids fall into blocks by high byte (0x00xx, 0x01xx, 0x02xx, 0x03xx, 0x04xx), then tour-log
     * ids from 0x2000 to 0x3000. Gaps such as 0x0009 or 0x01C3 have no constant and resolve to
     * DATA_TYPE_DUMMY.
     */
    DATA_TYPE_SKIP(0x0000, "dataTypeSkip"),
    DATA_TYPE_STATUS(0x0001, "dataTypeStatus"),
    DATA_TYPE_SPEED(0x0002, "dataTypeSpeed"),
    DATA_TYPE_RPM(0x0003, "dataTypeRpm"),
    DATA_TYPE_GEAR(0x0004, "dataTypeGear"),
    DATA_TYPE_DATA1(0x0005, "dataTypeData1"),
    DATA_TYPE_DATA2(0x0006, "dataTypeData2"),
    DATA_TYPE_DATA3(0x0007, "dataTypeData3"),
    DATA_TYPE_HANDLEBAR_HEATER(0x0008, "dataTypeHandlebarHeater"),
    DATA_TYPE_CLOCK1(0x00FD, "dataTypeClock1"),
    DATA_TYPE_CLOCK2(0x00FE, "dataTypeClock2"),
    DATA_TYPE_RESET(0x00FF, "dataTypeReset"),
    DATA_TYPE_MUNIT_INPUTS(0x0100, "dataTypeMunitInputs"),
    DATA_TYPE_MUNIT_OUTPUTS(0x0101, "dataTypeMunitOutputs"),
    DATA_TYPE_MUNIT_CURRENT_START(0x0102, "dataTypeMunitCurrentStart"),
    DATA_TYPE_MUNIT_CURRENT_TURNL(0x0103, "dataTypeMunitCurrentTurnl"),
    DATA_TYPE_MUNIT_CURRENT_TURNR(0x0104, "dataTypeMunitCurrentTurnr"),
    DATA_TYPE_MUNIT_CURRENT_HORN(0x0105, "dataTypeMunitCurrentHorn"),
    DATA_TYPE_MUNIT_CURRENT_BRAKE(0x0106, "dataTypeMunitCurrentBrake"),
    DATA_TYPE_MUNIT_CURRENT_LIGHT_LO(0x0107, "dataTypeMunitCurrentLightLo"),
    DATA_TYPE_MUNIT_CURRENT_LIGHT_HI(0x0108, "dataTypeMunitCurrentLightHi"),
    DATA_TYPE_MUNIT_CURRENT_IGNITION(0x0109, "dataTypeMunitCurrentIgnition"),
    DATA_TYPE_MUNIT_CURRENT_AUX1(0x010A, "dataTypeMunitCurrentAux1"),
    DATA_TYPE_MUNIT_CURRENT_AUX2(0x010B, "dataTypeMunitCurrentAux2"),
    DATA_TYPE_BAT_VOLTAGE(0x010C, "dataTypeBatVoltage"),
    DATA_TYPE_INTERNAL_TEMPERATURE(0x010D, "dataTypeInternalTemperature"),
    DATA_TYPE_MUNIT_MOTION_X(0x010E, "dataTypeMunitMotionX"),
    DATA_TYPE_MUNIT_MOTION_Y(0x010F, "dataTypeMunitMotionY"),
    DATA_TYPE_MUNIT_MOTION_Z(0x0110, "dataTypeMunitMotionZ"),
    DATA_TYPE_GFORCE(0x0111, "dataTypeGforce"),
    DATA_TYPE_MUNIT_DISPLACEMENT(0x0112, "dataTypeMunitDisplacement"),
    DATA_TYPE_ODOLOW(0x0113, "dataTypeOdolow"),
    DATA_TYPE_ODOHIGH(0x0114, "dataTypeOdohigh"),
    DATA_TYPE_SPEEDAVG(0x0115, "dataTypeSpeedavg"),
    DATA_TYPE_MUNIT_CALSTATUS(0x0116, "dataTypeMunitCalstatus"),
    DATA_TYPE_MOTION_COMPRESSED(0x0120, "dataTypeMotionCompressed"),
    DATA_TYPE_MOTION_COMPRESSED_RES1(0x0121, "dataTypeMotionCompressedRes1"),
    DATA_TYPE_MOTION_COMPRESSED_RES2(0x0122, "dataTypeMotionCompressedRes2"),
    DATA_TYPE_MOTION_COMPRESSED_RES3(0x0123, "dataTypeMotionCompressedRes3"),
    DATA_TYPE_WHEEL_PULSE_COUNTER(0x0124, "dataTypeWheelPulseCounter"),
    DATA_TYPE_FRONT_TIRE_PRESSURE(0x0125, "dataTypeFrontTirePressure"),
    DATA_TYPE_REAR_TIRE_PRESSURE(0x0126, "dataTypeRearTirePressure"),
    DATA_TYPE_FRONT_TIRE_TEMP(0x0127, "dataTypeFrontTireTemp"),
    DATA_TYPE_REAR_TIRE_TEMP(0x0128, "dataTypeRearTireTemp"),
    DATA_TYPE_BRIGHTNESS(0x0129, "dataTypeBrightness"),
    DATA_TYPE_SVNVERSION(0x01C0, "dataTypeSvnversion"),
    DATA_TYPE_SERIALNUMBER(0x01C1, "dataTypeSerialnumber"),
    DATA_TYPE_MUNIT_EMPTY(0x01C2, "dataTypeMunitEmpty"),
    DATA_TYPE_MUNIT_BLINKER(0x01C4, "dataTypeMunitBlinker"),
    DATA_TYPE_MUNIT_ODO(0x01C5, "dataTypeMunitOdo"),
    DATA_TYPE_MUNIT_HIGHSPEED(0x01C6, "dataTypeMunitHighspeed"),
    DATA_TYPE_MUNIT_CURVECOUNT(0x01C7, "dataTypeMunitCurvecount"),
    DATA_TYPE_MUNIT_FUNFACTOR(0x01C8, "dataTypeMunitFunfactor"),
    DATA_TYPE_MUNIT_RIDENUM(0x01C9, "dataTypeMunitRidenum"),
    DATA_TYPE_MUNIT_ODOMULT60U(0x01D0, "dataTypeMunitOdomult60U"),
    DATA_TYPE_MUNIT_SPEEDSENS(0x01D1, "dataTypeMunitSpeedsens"),
    /**
     * The X, Y and Z ids, 0x01D2 to 0x01D4, are the whole range isSigned accepts. A constant
     * inserted between them would become signed too, while ALPHA, BETA and ZETA after them stay
     * unsigned.
     */
    DATA_TYPE_MUNIT_UPRIDE_X(0x01D2, "dataTypeMunitUprideX"),
    DATA_TYPE_MUNIT_UPRIDE_Y(0x01D3, "dataTypeMunitUprideY"),
    DATA_TYPE_MUNIT_UPRIDE_Z(0x01D4, "dataTypeMunitUprideZ"),
    DATA_TYPE_MUNIT_UPRIDE_ALPHA(0x01D5, "dataTypeMunitUprideAlpha"),
    DATA_TYPE_MUNIT_UPRIDE_BETA(0x01D6, "dataTypeMunitUprideBeta"),
    DATA_TYPE_MUNIT_UPRIDE_ZETA(0x01D7, "dataTypeMunitUprideZeta"),
    DATA_TYPE_KEYLESS_ON_OFF(0x01D8, "dataTypeKeylessOnOff"),
    DATA_TYPE_BLUEX_RESISTANCE1(0x0200, "dataTypeBluexResistance1"),
    DATA_TYPE_BLUEX_RESISTANCE2(0x0201, "dataTypeBluexResistance2"),
    DATA_TYPE_BLUEX_RESISTANCE3(0x0202, "dataTypeBluexResistance3"),
    DATA_TYPE_BLUEX_RESISTANCE4(0x0203, "dataTypeBluexResistance4"),
    DATA_TYPE_BLUEX_RESISTANCE5(0x0204, "dataTypeBluexResistance5"),
    DATA_TYPE_BLUEX_INPUT(0x0205, "dataTypeBluexInput"),
    DATA_TYPE_BLUEX_OUTPUTS(0x0206, "dataTypeBluexOutputs"),
    DATA_TYPE_AIR_TEMPERATURE(0x0208, "dataTypeAirTemperature"),
    DATA_TYPE_WATER_TEMPERATURE(0x0209, "dataTypeWaterTemperature"),
    DATA_TYPE_OIL_TEMPERATURE(0x020A, "dataTypeOilTemperature"),
    DATA_TYPE_OIL_PRESSURE(0x020B, "dataTypeOilPressure"),
    DATA_TYPE_FUEL(0x020C, "dataTypeFuel"),
    DATA_TYPE_DISTANCE_SINCE_STARTUP(0x020D, "dataTypeDistanceSinceStartup"),
    DATA_TYPE_TORQUE1_REQUEST(0x020E, "dataTypeTorque1Request"),
    DATA_TYPE_TORQUE2_REQUEST(0x020F, "dataTypeTorque2Request"),
    DATA_TYPE_PWM_PERIOD(0x0210, "dataTypePwmPeriod"),
    DATA_TYPE_PWM_PERIOD_SCALER(0x0211, "dataTypePwmPeriodScaler"),
    DATA_TYPE_PWM_DUTY_CYCLE(0x0212, "dataTypePwmDutyCycle"),
    DATA_TYPE_WHEEL_PULSES(0x0214, "dataTypeWheelPulses"),
    DATA_TYPE_WHEEL_CIRC(0x0215, "dataTypeWheelCirc"),
    DATA_TYPE_RPM_PULSES(0x0216, "dataTypeRpmPulses"),
    DATA_TYPE_RPM_FILTER(0x0217, "dataTypeRpmFilter"),
    DATA_TYPE_FUEL_RESISTANCE_EMPTY(0x0218, "dataTypeFuelResistanceEmpty"),
    DATA_TYPE_FUEL_RESISTANCE_FULL(0x0219, "dataTypeFuelResistanceFull"),
    DATA_TYPE_FUEL_RESISTANCE(0x021A, "dataTypeFuelResistance"),
    DATA_TYPE_MASK_HOMERUN(0x021B, "dataTypeMaskHomerun"),
    DATA_TYPE_TPS_PRESSURE(0x0300, "dataTypeTpsPressure"),
    DATA_TYPE_TPS_TEMPERATURE(0x0301, "dataTypeTpsTemperature"),
    DATA_TYPE_TPS_BATTERY(0x0302, "dataTypeTpsBattery"),
    DATA_TYPE_TRIPA(0x0400, "dataTypeTripa"),
    DATA_TYPE_TOUR_LOG(0x0401, "dataTypeTourLog"),
    DATA_TYPE_TRIPB(0x0402, "dataTypeTripb"),
    DATA_TYPE_DRVTIME_SECMIN(0x0406, "dataTypeDrvtimeSecmin"),
    DATA_TYPE_DRVTIME_HOURS(0x0407, "dataTypeDrvtimeHours"),
    DATA_TYPE_LIFETIME_SECMIN(0x0408, "dataTypeLifetimeSecmin"),
    DATA_TYPE_LIFETIME_HOURS(0x0409, "dataTypeLifetimeHours"),
    DATA_TYPE_TIME0100(0x040A, "dataTypeTime0100"),
    DATA_TYPE_TOPSPEED(0x040B, "dataTypeTopspeed"),
    DATA_TYPE_TOPRPM(0x040C, "dataTypeToprpm"),
    DATA_TYPE_MAXACCEL(0x040D, "dataTypeMaxaccel"),
    DATA_TYPE_MINACCEL(0x040E, "dataTypeMinaccel"),
    DATA_TYPE_TIME0200(0x040F, "dataTypeTime0200"),
    DATA_TYPE_TIME0400(0x0410, "dataTypeTime0400"),
    DATA_TYPE_TIME_SINCE_STOP(0x0411, "dataTypeTimeSinceStop"),
    DATA_TYPE_TIME_SINCE_STOP_FLAGS(0x0412, "dataTypeTimeSinceStopFlags"),
    DATA_TYPE_RSSI(0x0413, "dataTypeRssi"),
    DATA_TYPE_TOURLOG_DATA_START(0x2000, "dataTypeTourlogDataStart"),
    DATA_TYPE_TOURLOG_START_TOUR(0x2001, "dataTypeTourlogStartTour"),
    DATA_TYPE_TOURLOG_END_TOUR(0x2002, "dataTypeTourlogEndTour"),
    DATA_TYPE_TOURLOG_ODO_DIFF(0x2003, "dataTypeTourlogOdoDiff"),
    DATA_TYPE_TOURLOG_START_ODO(0x2004, "dataTypeTourlogStartOdo"),
    DATA_TYPE_TOURLOG_END_ODO(0x2005, "dataTypeTourlogEndOdo"),
    /**
     * From this constant to DATA_TYPE_TOURLOG_GPS_DATA_END (0x2100 to 0x21A0 inclusive) is the
     * range isGPSData tests, so both the start and end markers count as GPS data.
     */
    DATA_TYPE_TOURLOG_GPS_DATA_START(0x2100, "dataTypeTourlogGpsDataStart"),
    DATA_TYPE_TOURLOG_GPS_LAT(0x2101, "dataTypeTourlogGpsLat"),
    DATA_TYPE_TOURLOG_GPS_LON(0x2102, "dataTypeTourlogGpsLon"),
    DATA_TYPE_TOURLOG_GPS_ACCURACY(0x2103, "dataTypeTourlogGpsAccuracy"),
    DATA_TYPE_TOURLOG_GPS_BEARING(0x2104, "dataTypeTourlogGpsBearing"),
    DATA_TYPE_TOURLOG_GPS_BEARING_ACCURACY(0x2105, "dataTypeTourlogGpsBearingAccuracy"),
    DATA_TYPE_TOURLOG_GPS_ALTITUDE(0x2106, "dataTypeTourlogGpsAltitude"),
    DATA_TYPE_TOURLOG_GPS_ALTITUDE_ACCURACY(0x2107, "dataTypeTourlogGpsAltitudeAccuracy"),
    DATA_TYPE_TOURLOG_GPS_SPEED(0x2108, "dataTypeTourlogGpsSpeed"),
    DATA_TYPE_TOURLOG_GPS_SPEED_ACCURACY(0x2109, "dataTypeTourlogGpsSpeedAccuracy"),
    DATA_TYPE_TOURLOG_GPS_DATA_END(0x21A0, "dataTypeTourlogGpsDataEnd"),
    DATA_TYPE_TOURLOG_DATA_END(0x3000, "dataTypeTourlogDataEnd"),
    /**
     * This is the fallback result of fromInt and fromString for unknown input. Its own id 0xFFFF
     * (0X is the same hex prefix) and its name are indexed like any other, so both lookups also
     * find it directly.
     */
    DATA_TYPE_DUMMY(0XFFFF, "dataTypeDummy");

    /**
     * Id and name are kept together in one RawValue. value() and toString() read from it, and the
     * static maps are keyed by its fields.
     */
    private final RawValue value;

    /**
     * An enum constructor cannot read the static maps, since they are not yet initialised while
     * constants are built, so indexing is left to the static block.
     */
    MBusDataType(int id, String name) {
        this.value = new RawValue(id, name);
    }

    /**
     * A plain holder with public fields. It is private to the enum and only the constructor writes
     * it, so each constant's id and name stay fixed.
     */
    private static class RawValue {
        public int id;
        public String name;

        public RawValue(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Each id appears once in the list, so each map holds one entry per constant. A later constant
     * reusing an id or name would silently replace the earlier one.
     */
    private static final Map<Integer, MBusDataType> valuesById = new TreeMap<Integer, MBusDataType>();
    /**
     * Keyed by the camelCase name, not the constant name, so "dataTypeRpm" finds DATA_TYPE_RPM but
     * "DATA_TYPE_RPM" does not.
     */
    private static final Map<String, MBusDataType> valuesByName = new TreeMap<String, MBusDataType>();

    static {
        // Runs once, after every constant and both map fields are initialised, because enum
        // constants are created first and static fields follow in textual order.
        for (int i = 0; i < MBusDataType.values().length; i++) {
            valuesById.put(MBusDataType.values()[i].value.id, MBusDataType.values()[i]);
            valuesByName.put(MBusDataType.values()[i].value.name, MBusDataType.values()[i]);
        }
    }

    /**
     * Looks the raw id up in valuesById. For example, 0x0003 returns DATA_TYPE_RPM, while 0x0009
     * is not listed and returns DATA_TYPE_DUMMY rather than null.
     */
    public static MBusDataType fromInt(int id) {
        MBusDataType dt = valuesById.get(id);
        if (dt == null)
            return DATA_TYPE_DUMMY;
        else
            return dt;
    }

    /**
     * Returns the protocol id, not ordinal(). For DATA_TYPE_CLOCK1 this is 0x00FD, although it is
     * the tenth constant.
     */
    public int value() {
        return value.id;
    }

    /**
     * Delegates to the static check with this constant's id, so both forms always agree.
     */
    public boolean isGPSData() {
        return isGPSData(this.value());
    }

    /**
     * Delegates to the static check with this constant's id, so both forms always agree.
     */
    public boolean isSigned() {
        return isSigned(this.value());
    }

    /**
     * An inclusive range test on the raw id, so it also accepts ids between the listed GPS
     * constants, such as 0x2150, which fromInt would map to DATA_TYPE_DUMMY.
     */
    public static boolean isGPSData(int id) {
        return (id >= DATA_TYPE_TOURLOG_GPS_DATA_START.value() && id <= DATA_TYPE_TOURLOG_GPS_DATA_END.value());
    }

    /**
     * True only for 0x01D2, 0x01D3 and 0x01D4. 0x01D5 (UPRIDE_ALPHA) falls outside and gives
     * false.
     */
    public static boolean isSigned(int id) {
        return (id >= DATA_TYPE_MUNIT_UPRIDE_X.value() && id <= DATA_TYPE_MUNIT_UPRIDE_Z.value());
    }

    /**
     * Looks up by camelCase name and logs every lookup at debug level. An unknown name gives
     * DATA_TYPE_DUMMY, and a null name makes the TreeMap lookup throw NullPointerException.
     */
    public static MBusDataType fromString(String name) {
        Log.d("HELP", "Finding :" + name);
        MBusDataType dt = valuesByName.get(name);
        if (dt == null)
            return DATA_TYPE_DUMMY;
        else
            return dt;
    }

    /**
     * Returns the camelCase name rather than the constant name, so output round-trips through
     * fromString; DATA_TYPE_GEAR gives "dataTypeGear".
     */
    public String toString() {
        return value.name;
    }

}
