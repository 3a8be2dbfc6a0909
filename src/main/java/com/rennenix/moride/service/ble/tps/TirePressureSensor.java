/*
 * Represents one persisted tire pressure sensor: address, enabled flag, alarm threshold and
 * reported-alarm flags are ORMLite columns, while the reading, state and timer live only in
 * memory. setup must run first, since start and stop use the context and callback it stores, and
 * start registers with TPSScanner only while Bluetooth is on. Each matching reading arrives in
 * onSensorDataUpdated, which marks the sensor connected, restarts a 20-minute timeout, emits
 * pressure, battery and temperature events, raises alarms with hysteresis and forwards the reading
 * time to the ride manager. Commands change the alarm threshold or ride detection index, or drive
 * the ride manager's debug hooks.
 */
package com.rennenix.moride.service.ble.tps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.rennenix.moride.datatypes.MBlueConnectionState;
import com.rennenix.moride.datatypes.MBusDataType;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.datatypes.MBusEventType;
import com.rennenix.moride.datatypes.MBusNodeType;
import com.rennenix.moride.service.ble.managers.IMoServiceConnection;
import com.rennenix.moride.service.ble.managers.MoUnitServiceConnectionCallback;
import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;
import com.rennenix.moride.service.features.EventAudio;

import java.math.BigInteger;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TirePressureSensor implements TPSAdvertiseListener, IMoServiceConnection {

    @DatabaseField(generatedId = true)
    private int id;
    private final Logger logger = LoggerFactory.getLogger("TirePressureSensor");
    private transient volatile TirePressureSensorData data;
    private transient Context ctx;
    private transient MoUnitServiceConnectionCallback callback;
    private transient TirePressureRideManager rideManager;
    /**
     * Not a database column, so each instance starts at 1 until a command sets it; getStatus
     * reports it.
     */
    private transient int rideDetectionIndex = 1;

    /**
     * Runs only the data timeout scheduled in resetTimer.
     */
    private final transient ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Pending timeout, replaced on every reading and cancelled by stop.
     */
    private transient ScheduledFuture dataTimout;

    /**
     * CLOSED also makes onSensorDataUpdated ignore readings; start moves the state to CONNECTING
     * and the first matching reading moves it to CONNECTED.
     */
    private transient MBlueConnectionState connectionState = MBlueConnectionState.STATE_CLOSED;
    private transient boolean deleted;
    private transient EventAudio audio;

    @DatabaseField
    private String address;

    @DatabaseField
    private boolean enabled = true;

    /**
     * Set once the battery or pressure alarm has fired, so each alarm sounds once until the
     * reading recovers; stored, so a reload keeps it.
     */
    @DatabaseField
    private boolean reportedBattery;
    @DatabaseField
    private boolean reportedPressure;

    /**
     * 0 until a command sets it, and decoded pressures are never negative, so the pressure alarm
     * stays silent until then.
     */
    @DatabaseField
    private int alarmPressure;

    /**
     * Only stores the state; callers notify through deviceChanged themselves.
     */
    private void setConnectionState(MBlueConnectionState state) {
        if(connectionState == state) {
            return;
        }

        connectionState = state;
    }

    /**
     * forceUpdate writes this row to the database unless the sensor was deleted; the callback is
     * notified either way.
     */
    public void deviceChanged(boolean forceUpdate) {
        if((forceUpdate) && !this.deleted) {
            callback.getTpsDatabase().update(this);
        }

        callback.deviceChanged();
    }

    /**
     * Synchronized so two readings cannot both replace the timeout and leave one running. After 20
     * minutes without a reading the state falls back to CONNECTING, not CLOSED, so later readings
     * are still taken.
     */
    private synchronized void resetTimer() {
        if(dataTimout != null) {
            dataTimout.cancel(false);
        }
        dataTimout = executor.schedule(() -> setConnectionState(MBlueConnectionState.STATE_CONNECTING), 20L, TimeUnit.MINUTES);
    }

    /**
     * Must run before start, stop or any reading, since they use the context, callback and audio
     * set here; it ends by calling start.
     */
    public void setup(Context ctx, MoUnitServiceConnectionCallback callback, TirePressureRideManager rideManager) {
        this.ctx = ctx;
        this.callback = callback;
        this.audio = new EventAudio(callback.getSettings(), ctx);

        this.rideManager = rideManager;
        start();
    }

    /**
     * Clearing both reported flags lets alarms fire again on the first reading after a change.
     */
    @Override
    public void setEnabled(boolean enable) {
        if(this.enabled ==enable)
        {
            return;
        }

        this.enabled = enable;
        logger.debug("Enabled changed to " + enable);

        reportedBattery = false;
        reportedPressure = false;
        if(this.enabled) {
            start();
        }
        else {
            stop();
        }

        deviceChanged(true);
    }

    @Override
    public void start() {
        if(!this.enabled) {
            return;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // With Bluetooth off the sensor stays CLOSED and is not registered, and nothing in this
        // class retries later.
        if (!mBluetoothAdapter.isEnabled()) {
            setConnectionState(MBlueConnectionState.STATE_CLOSED);
            return;
        }

        // The state moves to CONNECTING before registering because onSensorDataUpdated drops
        // readings while CLOSED.
        setConnectionState(MBlueConnectionState.STATE_CONNECTING);
        TPSScanner.getInstance(ctx).registerAdvertiseListener(this);

        deviceChanged(false);

        // Re-applies the current index, which saves the row and notifies the callback.
        setTpsRideDetectionIndex(rideDetectionIndex);
    }

    /**
     * The flag is set before deleting so no later forced update writes the row back.
     */
    @Override
    public void setDeleted() {
        deleted = true;
        callback.getTpsDatabase().delete(this);
        stop();
    }

    /**
     * The timeout is cancelled so it cannot move the state to CONNECTING, and after unregistering
     * and CLOSED no further readings are taken.
     */
    @Override
    public void stop() {
        if(dataTimout != null)
        {
            dataTimout.cancel(false);
            dataTimout = null;
        }

        setConnectionState(MBlueConnectionState.STATE_CLOSED);
        TPSScanner.getInstance(ctx).unregisterAdvertiseListener(this);
        deviceChanged(false);
    }

    /**
     * Before setup (no context) the serial is 0; otherwise the address without colons is read as
     * hex, the same way leScanCallback derives its serial.
     */
    @Override
    public long getSerialNumber() {
        if(ctx != null) {
            BigInteger sn = new BigInteger(this.address.replace(":",""), 16);
            return sn.longValue();
        }
        else {
            return 0;
        }
    }

    @Override
    public void executeCommand(String command, JSONObject json, ICommandListener callback) {
        try {
            JSONObject response = new JSONObject();

            if(command.equalsIgnoreCase("TPSSetAlarmPressure")) {
                setAlarmPressure(json.getInt("pressure"));
            }
            else if(command.equalsIgnoreCase("TPSSetRideDetectionIndex")) {
                setTpsRideDetectionIndex(json.getInt("index"));
            }
            else if(rideManager != null) {
                if(command.equalsIgnoreCase("tpsDebugSetDriving")) {
                    rideManager.debug_overrideDriving(json.getBoolean("value"));
                }
                else if(command.equalsIgnoreCase("tpsDebugSetSpeed")) {
                    rideManager.debug_overrideSpeed(json.getDouble("value"));
                }
                else if(command.equalsIgnoreCase("tpsDebugEndRide")) {
                    rideManager.endTour();
                }
                else {
                    response.put("error", "command not found");
                }
            }
            else {
                response.put("error", "command not found");
            }

            callback.reportCommandFinished(null, command, response);
            // Re-evaluates the alarms against the last reading with the new settings. It returns
            // at once if no reading exists yet or the sensor is stopped.
            onSensorDataUpdated(address, data);
        } catch (JSONException e) {
            // A missing or mistyped argument throws JSONException from the json getters and is
            // reported as invalid args.
            e.printStackTrace();
            callback.reportCommandFinished(null, command, new JSONObject(Collections.singletonMap("error", "invalid args")));
        }
    }

    private void setTpsRideDetectionIndex(int index) {
        rideDetectionIndex = index;
        deviceChanged(true);
    }

    /**
     * Every sensor reports the front device type.
     */
    public MBusNodeType getDeviceType() {
        return MBusNodeType.DEV_TYPE_TPS_FRONT;
    }

    @Override
    public JSONObject getStatus() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("serialNumber", getSerialNumber());
        result.put("deviceType", getDeviceType());
        result.put("enabled", enabled);

        result.put("connectionState", connectionState.toString());

        result.put("alarmPressure", alarmPressure);

        result.put("rideDetectionIndex", rideDetectionIndex);

        if(this.data != null) {
            result.put("battery", data.getBattery());
            result.put("timeStamp", data.getDataTimestamp());
            result.put("pressure", data.getPressure());
            result.put("temperature", data.getTemperature());
        }

        if(rideManager != null) {
            result.put("rideDetection", rideManager.getJson());
        }

        return result;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public void broadCastPidData(MBusPidData data) {

    }

    /**
     * Re-checks the last reading at once, so a new threshold can raise an alarm without waiting
     * for the next advertisement.
     */
    private void setAlarmPressure(int pressure) {
        alarmPressure = pressure;
        deviceChanged(true);
        onSensorDataUpdated(address, data);
    }

    @Override
    public void onSensorDataUpdated(String deviceAddress, TirePressureSensorData data) {
        // A stopped or disabled sensor takes no reading, so its last one is not sent again.
        if(data == null || connectionState == MBlueConnectionState.STATE_CLOSED) {
            return;
        }

        if(address == null || !address.equalsIgnoreCase(deviceAddress)) {
            return;
        }
        if(connectionState != MBlueConnectionState.STATE_CONNECTED) {
            setConnectionState(MBlueConnectionState.STATE_CONNECTED);
        }
        // Each accepted reading restarts the 20-minute timeout.
        resetTimer();

        this.data = data;

        // Three non-persistent events carry pressure, battery and temperature, each stamped with
        // its own creation time.
        MBusEvent eventPressure = new MBusEvent();
        eventPressure.setEpochTime(System.currentTimeMillis());
        eventPressure.setSerialNumber(getSerialNumber());
        eventPressure.setEventType(MBusEventType.EVENT_NOPERSISTANT_TPS_SENSOR_DATA);
        eventPressure.setDatatype(MBusDataType.DATA_TYPE_TPS_PRESSURE);
        eventPressure.setValue(data.getPressure());
        eventPressure.setValidRtc();
        callback.eventReceived(this, eventPressure);

        MBusEvent eventBattery = new MBusEvent();
        eventBattery.setEpochTime(System.currentTimeMillis());
        eventBattery.setSerialNumber(getSerialNumber());
        eventBattery.setEventType(MBusEventType.EVENT_NOPERSISTANT_TPS_SENSOR_DATA);
        eventBattery.setDatatype(MBusDataType.DATA_TYPE_TPS_BATTERY);
        eventBattery.setValue(data.getBattery());
        eventBattery.setValidRtc();
        callback.eventReceived(this, eventBattery);

        MBusEvent eventTemp = new MBusEvent();
        eventTemp.setEpochTime(System.currentTimeMillis());
        eventTemp.setSerialNumber(getSerialNumber());
        eventTemp.setEventType(MBusEventType.EVENT_NOPERSISTANT_TPS_SENSOR_DATA);
        eventTemp.setDatatype(MBusDataType.DATA_TYPE_TPS_TEMPERATURE);
        eventTemp.setValue(data.getTemperature());
        eventTemp.setValidRtc();
        callback.eventReceived(this, eventTemp);

        // Pressure hysteresis, for example with alarmPressure 200: a reading of 195 alarms once,
        // readings from 200 to 210 change nothing, and a reading above 210 re-arms the alarm. The
        // audio is played before the event is passed on.
        if(data.getPressure() < alarmPressure && !reportedPressure)
        {
            reportedPressure = true;
            deviceChanged(true);

            logger.debug("Creating alarm event for TPS sensor");
            MBusEvent eventAlarm = new MBusEvent();
            eventAlarm.setEpochTime(System.currentTimeMillis());
            eventAlarm.setSerialNumber(getSerialNumber());
            eventAlarm.setEventType(MBusEventType.EVENT_TPS_SENSOR_ALARM);
            eventAlarm.setDatatype(MBusDataType.DATA_TYPE_TPS_PRESSURE);
            eventAlarm.setValue(data.getPressure());
            eventAlarm.setValidRtc();
            audio.processEvent(eventAlarm);
            callback.eventReceived(this, eventAlarm);
        }
        else if (data.getPressure() > alarmPressure + 10)
        {
            reportedPressure = false;
            deviceChanged(true);
        }

        // Battery uses a fixed band: below 2300 it alarms once, above 2350 it re-arms, and in
        // between only the callback is notified without saving.
        if(data.getBattery() < 2300 && !reportedBattery)
        {
            reportedBattery = true;
            deviceChanged(true);

            MBusEvent eventAlarm = new MBusEvent();
            eventAlarm.setEpochTime(System.currentTimeMillis());
            eventAlarm.setSerialNumber(getSerialNumber());
            eventAlarm.setEventType(MBusEventType.EVENT_TPS_SENSOR_ALARM);
            eventAlarm.setDatatype(MBusDataType.DATA_TYPE_TPS_BATTERY);
            eventAlarm.setValue(data.getBattery());
            eventAlarm.setValidRtc();
            audio.processEvent(eventAlarm);
            callback.eventReceived(this, eventAlarm);
        }
        else if(data.getBattery() > 2350) {
            reportedBattery = false;
            deviceChanged(true);
        }
        else {
            deviceChanged(false);
        }

        // Passes the reading's parse time, the same value getLastSeenDate returns when a new ride
        // is seeded.
        if(rideManager != null) {
            rideManager.tpsDataChanged(getSerialNumber(), this.data.getDataTimestamp());
        }
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns 0 when no reading has arrived since this instance was created, because readings are
     * kept only in memory.
     */
    public long getLastSeenDate() {
        if(this.data != null) {
            return this.data.getDataTimestamp();
        }
        else {
            return 0;
        }
    }
}
