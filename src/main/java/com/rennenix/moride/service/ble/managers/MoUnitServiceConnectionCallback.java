/*
 * Declares what a device connection needs from its owner: sinks for received MBus events, PID data
 * and tour-log data, and access to the Android context, global settings, the device list, the
 * tire-pressure ride manager and two ORMLite DAOs, one for devices keyed by String and one for
 * tire-pressure sensors keyed by Integer.
 */
package com.rennenix.moride.service.ble.managers;

import android.content.Context;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.service.GlobalSettings;
import com.rennenix.moride.service.ble.MoBlueDevice;
import com.rennenix.moride.service.ble.tps.TirePressureRideManager;
import com.rennenix.moride.service.ble.tps.TirePressureSensor;
import com.rennenix.moride.service.communication.MBusPidData;
import com.rennenix.moride.service.features.TourLog;

import java.util.List;

public interface MoUnitServiceConnectionCallback
{
	void eventReceived(IMoServiceConnection sender, MBusEvent event);
	void pidDataReceived(IMoServiceConnection sender, MBusPidData data);
	Context getContext();
	GlobalSettings getSettings();
	RuntimeExceptionDao<MoBlueDevice, String> getMoUnitDatabase();
	RuntimeExceptionDao<TirePressureSensor, Integer> getTpsDatabase();
	List<IMoServiceConnection> getDevices();
	void tourLogDataReceived(TourLog.TourLogData tourLogData);
	TirePressureRideManager getTpsRideManager();
	void deviceChanged();
}
