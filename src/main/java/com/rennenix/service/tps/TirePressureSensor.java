/*
 * Represents one stored tire pressure sensor as a bus device. It does not hold a connection; it
 * listens for its own advertisements through the shared TPS scanner. setup stores the context and
 * calls connect, which registers the listener when the sensor is enabled and Bluetooth is on,
 * while disconnect and deleted unregister it. Each matching reading becomes the latest data,
 * restarts the inactivity timer, and is turned into three data events plus latched pressure and
 * battery alarm events. The alarm latches, threshold and address are ORMLite columns, while the
 * transient fields hold runtime state only.
 */
package com.rennenix.service.tps;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.rennenix.munitbluelibs.Commands.ICommandListener;
import com.rennenix.munitbluelibs.MBus.MBusDataType;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusEventType;
import com.rennenix.munitbluelibs.MBus.MBusNodeType;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.service.scanner.TPSAdvertiseListener;
import com.rennenix.service.scanner.TPSScanner;

import java.math.BigInteger;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TirePressureSensor extends IBlueDevice implements TPSAdvertiseListener {

	private static final String TAG = TirePressureSensor.class.getSimpleName();
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private boolean enabled = true;
	@DatabaseField
	private String address;
	@DatabaseField
	private int alarmPressure;
	/**
	 * Latch set once a low-pressure alarm has been emitted; while it is set, further low readings
	 * raise no new alarm.
	 */
	@DatabaseField
	private boolean reportedPressure;
	@DatabaseField
	private boolean reportedBattery;
	/**
	 * Holds the numeric value of an MBusNodeType, converted back on every getDeviceType call.
	 */
	@DatabaseField
	private int deviceType;


	private transient Context ctx;
	/**
	 * Volatile so that a reading written in onSensorDataUpdated is visible to getStatus when it is
	 * called on another thread.
	 */
	private transient volatile TirePressureSensorData data;
	/**
	 * One single-thread scheduler per instance, so the timeout task and its setConnectionState
	 * call run on this thread.
	 */
	private transient ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * The pending timeout task is cancelled and replaced on every reading, and cancelled and
	 * cleared by disconnect and deleted.
	 */
	private transient ScheduledFuture dataTimout;

	// Falls back to the connecting state if no sensor data arrives within 20 minutes.
	private synchronized void resetTimer(){
		if(dataTimout != null){
			// cancel(false) lets a timeout that is already running finish instead of interrupting
			// it.
			dataTimout.cancel(false);
		}
		dataTimout = executor.schedule(new Runnable() {
			
			@Override
			public void run() {
				setConnectionState(MBlueConnectionState.STATE_CONNECTING);
			}
		}, 20, TimeUnit.MINUTES);
	}
	public void setup(Context ctx){
		this.ctx = ctx;
		this.connect();
	}
	
	@Override
	public void deleted() {
		// A sensor never given a context through setup was never registered, so there is nothing
		// to undo.
		if(ctx != null) {
			if(dataTimout != null){
				dataTimout.cancel(false);
				dataTimout = null;
			}
			TPSScanner.getInstance(ctx).unregisterAdvertiseListener(this);
		}
	}
	
	public TirePressureSensor () {
	}
	@Override
	public MBusNodeType getDeviceType() {
		return MBusNodeType.fromInt(deviceType);
	}
	public void setDeviceType(MBusNodeType deviceType) {
		this.deviceType = deviceType.value();
	}
	
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	@Override
	public void setEnabled(boolean enabled) {
		if(this.enabled != enabled){
			this.enabled = enabled;
			Log.d(TAG, "Enabled changed to " + enabled);
			// Clearing both latches lets a re-enabled sensor raise its alarms again on its first
			// low reading.
			reportedBattery = false;
			reportedPressure = false;
			if(enabled){
				connect();
			}else{
				disconnect();
			}
			fireIBlueDeviceChanged();
		}
	}
	@SuppressLint("WrongConstant")
	@Override
	public void connect() {
		// Unless the sensor is disabled, this needs the context from setup. Disabled takes
		// precedence over Bluetooth being off. Only the last branch registers for advertisements,
		// and it leaves the state at connecting until a first reading arrives.
		if(!enabled){
			setConnectionState(MBlueConnectionState.STATE_ERROR_DISABLED);

		}else if(!((BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()){
			setConnectionState(MBlueConnectionState.STATE_CLOSED);
		}else {
			setConnectionState(MBlueConnectionState.STATE_CONNECTING);
			TPSScanner.getInstance(ctx).registerAdvertiseListener(this);
		}
	}
	@Override
	public void disconnect() {
		if(dataTimout != null){
			dataTimout.cancel(false);
			dataTimout = null;
		}
		setConnectionState(MBlueConnectionState.STATE_CLOSED);
		TPSScanner.getInstance(ctx).unregisterAdvertiseListener(this);
	}
	@Override
	public long getSerialNumber() {
		// Parses the colon-separated address as one hex number: 00:00:00:00:01:0A becomes
		// 00000000010A, which is 266, and a six-byte address fits in the long. Returns 0 when
		// setup has not run.
		return ctx != null ? (new BigInteger(address.replace(":", ""), 16)).longValue() : 0;
	}
	@Override
	public void executeCommand(String cmdName, JSONObject args, ICommandListener commandListener) {
		// The result starts as finished with an error, and only TPSSetAlarmPressure clears
		// isError, so any other command is reported as failed. If args lacks an integer pressure,
		// getInt throws, the exception is only printed, and the listener is not called.
		JSONObject results = new JSONObject();
		try {
			results.put("isFinished", 1);
			results.put("isError", 1);
			results.put("args", args);
			results.put("command", cmdName);
			if (cmdName.equalsIgnoreCase("TPSSetAlarmPressure")) {
				int pressure = args.getInt("pressure");
				
				this.setAlarmPressure(pressure);

				results.put("isError", 0);
				
			}
			commandListener.reportCommandFinished(this, results);
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		
	}
	@Override
	public void getStatus(JSONObject parentObj) throws JSONException {
		parentObj.put("alarmPressure", alarmPressure);
		JSONObject jsonData = new JSONObject();
		// With no reading yet, data is written as an empty object.
		if(data != null) {
			jsonData.put("battery", data.getBattery());
			jsonData.put("timeStamp", data.getDataTimestamp());
			jsonData.put("pressure", data.getPressure());
			jsonData.put("temperature", data.getTemperature());
		}
		parentObj.put("data", jsonData );
	}
	@Override
	public String getAddress() {
		return address;
	}
	@Override
	public void setAddress(String address) {
		this.address = address;
	}
	
	private void setAlarmPressure(int alarmPressure){
		this.alarmPressure = alarmPressure;
		this.fireIBlueDeviceChanged();
		
	}
	@Override
	public void onSensorDataUpdated(String address, TirePressureSensorData tpsData) {
		// Every scanner advertisement reaches this method, so null data and readings for other
		// addresses are ignored; the address match ignores case.
		if(tpsData != null && this.address != null && this.address.equalsIgnoreCase(address)){
			// Any state whose value is at or below that of connecting is promoted to connected, so
			// the first reading after a timeout restores connected.
			if (getConnectionState().value() <= MBlueConnectionState.STATE_CONNECTING.value()) {
				setConnectionState(MBlueConnectionState.STATE_CONNECTED);
			}
			resetTimer();
			data = tpsData;
			Log.d(TAG, "Creating events for TPS sensor: " + getConnectionState());
			// Three separate data events go out in the order pressure, battery, temperature, each
			// with its own timestamp and the serial derived from the address.
			MBusEvent event = new MBusEvent();
			event.setEpochTime(System.currentTimeMillis());
			event.setSerialNumber(this.getSerialNumber());
			event.setEventType(MBusEventType.TPS_SENSOR_DATA);
			event.setDatatype(MBusDataType.TPS_PRESSURE);
			event.setValue(tpsData.getPressure());
			this.fireProcessEvent(event);
			
			event = new MBusEvent();
			event.setEpochTime(System.currentTimeMillis());
			event.setSerialNumber(this.getSerialNumber());
			event.setEventType(MBusEventType.TPS_SENSOR_DATA);
			event.setDatatype(MBusDataType.TPS_BATTERY);
			event.setValue(tpsData.getBattery());
			this.fireProcessEvent(event);
			
			event = new MBusEvent();
			event.setEpochTime(System.currentTimeMillis());
			event.setSerialNumber(this.getSerialNumber());
			event.setEventType(MBusEventType.TPS_SENSOR_DATA);
			event.setDatatype(MBusDataType.TPS_TEMPERATURE);
			event.setValue(tpsData.getTemperature());
			this.fireProcessEvent(event);
			
			// Alarms fire once and are re-armed only after the value recovers past a hysteresis margin.
			if(tpsData.getPressure() < alarmPressure && !reportedPressure){
				reportedPressure = true;
				this.fireIBlueDeviceChanged();
				Log.d(TAG, "Creating alarm event for TPS sensor");
				
				event = new MBusEvent();
				event.setEpochTime(System.currentTimeMillis());
				event.setSerialNumber(this.getSerialNumber());
				event.setEventType(MBusEventType.TPS_SENSOR_ALARM);
				event.setDatatype(MBusDataType.TPS_PRESSURE);
				event.setValue(tpsData.getPressure());
				this.fireProcessEvent(event);
			}else if (tpsData.getPressure() > alarmPressure + 10){
				reportedPressure = false;
				this.fireIBlueDeviceChanged();
			}
			
			// Battery uses fixed thresholds: a reading below 2300 alarms once, the latch clears
			// only above 2350, and readings from 2300 to 2350 leave the latch as it is.
			if(tpsData.getBattery() < 2300 && !reportedBattery){
				reportedBattery = true;
				this.fireIBlueDeviceChanged();
				
				event = new MBusEvent();
				event.setEpochTime(System.currentTimeMillis());
				event.setSerialNumber(this.getSerialNumber());
				event.setEventType(MBusEventType.TPS_SENSOR_ALARM);
				event.setDatatype(MBusDataType.TPS_BATTERY);
				event.setValue(tpsData.getBattery());
				this.fireProcessEvent(event);
			}else if (tpsData.getBattery() > 2350){
				reportedBattery = false;
				this.fireIBlueDeviceChanged();
			}
		}
	}

	public int getId() {
		return id;
	}

	
	
}
