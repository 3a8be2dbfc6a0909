/*
 * Lets a plugin and the tour service each request a set of PIDs, merges them into one deduplicated
 * list, and sends the non-GPS ones to the device with the "blueSetPidMonitor" command. GPS PIDs
 * are instead served by phone location updates, which are broadcast as a sequence bracketed by
 * GPS_DATA_START and GPS_DATA_END. Every set call funnels into setupPidMonitor, which debounces by
 * 50 ms and runs runPidMonitor on one scheduler thread. Each time the command's callback runs,
 * another run is scheduled 4 s later, so the device keeps getting the list again. Plugin requests
 * expire after 5 s unless renewed. devicePidsRecieved then tags incoming device data by slot
 * position, using the list the last callback stored.
 */
package com.rennenix.moride.service.features;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.rennenix.moride.datatypes.MBusDataType;
import com.rennenix.moride.service.GlobalSettings;
import com.rennenix.moride.service.ble.managers.IMoServiceConnection;
import com.rennenix.moride.service.communication.MBusPidData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PidMonitor {
    private final static Logger logger = LoggerFactory.getLogger("PidMonitor");

    /**
     * Held while the PID lists are replaced or read as a group, so a run never sees a
     * half-replaced list.
     */
    private final Object lockObj = new Object();
    /**
     * One thread runs the debounced runs, the plugin timeout and the 4 s refresh, so these never
     * overlap each other.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private final FusedLocationProviderClient locationProvider;
    private final IMoServiceConnection device;

    /**
     * Non-null exactly while location updates are requested; runPidMonitor uses the null check to
     * start or stop them only once.
     */
    private transient volatile LocationTrackingListener gpsListener;
    /**
     * The pending run or refresh; replaced on every setupPidMonitor call and by the command
     * callback.
     */
    private ScheduledFuture<?> timerPidMonitor;
    /**
     * Expiry of the plugin list; restarted on every plugin call.
     */
    private ScheduledFuture<?> timerPlugin;

    private final List<MBusDataType> pidMonitorsFromPlugin;
    private final List<MBusDataType> pidMonitorsFromService;
    /**
     * The normal PIDs from the last command whose callback ran; index i is the device's slot i +
     * 3.
     */
    private final List<MBusDataType> pidMonitorDevice;
    /**
     * Makes the next run send the command even when both the merged list and the device list are
     * empty.
     */
    private boolean forceSetMonitor;

    public PidMonitor(Context context, IMoServiceConnection device){
        locationProvider = LocationServices.getFusedLocationProviderClient(context);
        this.device = device;

        pidMonitorsFromPlugin = Collections.synchronizedList(new ArrayList<>());
        pidMonitorsFromService = Collections.synchronizedList(new ArrayList<>());
        pidMonitorDevice = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * A plugin must repeat this call within 5 s. Otherwise the timeout clears its list and
     * rebuilds the monitor without it.
     */
    public void setPidMonitorFromPlugin(MBusDataType[] pids){
        if(timerPlugin != null){
            timerPlugin.cancel(false);
        }

        this.timerPlugin = executor.schedule(() -> {
            if(GlobalSettings.instance().isLoggingPidData())
                logger.debug("pid monitor from plugin timed out");
            pidMonitorsFromPlugin.clear();
            setupPidMonitor();
        }, 5, TimeUnit.SECONDS);
        synchronized (lockObj) {
            pidMonitorsFromPlugin.clear();
            pidMonitorsFromPlugin.addAll(Arrays.asList(pids));
        }
        setupPidMonitor();
    }

    public void setPidMonitorFromService(MBusDataType[] pids){
        synchronized (lockObj) {
            pidMonitorsFromService.clear();
            pidMonitorsFromService.addAll(Arrays.asList(pids));
        }
        setupPidMonitor();
    }

    /**
     * Calls that arrive within 50 ms of each other collapse into one run, because the pending run
     * is cancelled. cancel(false) does not stop a run that has already started.
     */
    public void setupPidMonitor(){
        if(this.timerPidMonitor != null){
            this.timerPidMonitor.cancel(false);
            this.timerPidMonitor = null;
        }
        this.timerPidMonitor = executor.schedule(this::runPidMonitor, 50, TimeUnit.MILLISECONDS);
    }

    private void runPidMonitor(){
        try {
            if(GlobalSettings.instance().isLoggingPidData())
                logger.debug("setting up monitor");
            JSONObject json = new JSONObject("{ }");

            // Plugin PIDs are merged first, then service PIDs, with duplicates dropped. Plugin [A,
            // B] plus service [B, C] gives [A, B, C], which go to slots 3, 4 and 5.
            List<MBusDataType> localNormalPids = new ArrayList<>();
            List<MBusDataType> localGpsPids = new ArrayList<>();
            synchronized (lockObj) {
                for(MBusDataType pid : pidMonitorsFromPlugin){
                    if(!localNormalPids.contains(pid) && !pid.isGPSData()){
                        localNormalPids.add(pid);
                    }
                    if(!localGpsPids.contains(pid) && pid.isGPSData()){
                        localGpsPids.add(pid);
                    }
                }
                for(MBusDataType pid : pidMonitorsFromService){
                    if(!localNormalPids.contains(pid) && !pid.isGPSData()){
                        localNormalPids.add(pid);
                    }
                    if(!localGpsPids.contains(pid) && pid.isGPSData()){
                        localGpsPids.add(pid);
                    }
                }
            }
            synchronized (lockObj) {
                // An empty list is still sent while the device holds a non-empty one, which clears
                // it. After that callback empties pidMonitorDevice, further empty runs send
                // nothing.
                if (localNormalPids.size() > 0 || pidMonitorDevice.size() > 0 || forceSetMonitor) {
                    forceSetMonitor = false;
                    for (int i = 0; i < localNormalPids.size(); i++) {
                        // we start adding pid's at position 3
                        json.put("pid_serial_" + (i + 3), device.getSerialNumber());
                        json.put("pid_data_type_" + (i + 3), localNormalPids.get(i).value());
                    }

                    device.executeCommand("blueSetPidMonitor", json, (manager, action, query) -> {
                        // schedule a refresh of the pid monitor
                        if(GlobalSettings.instance().isLoggingPidData())
                            logger.debug("adding devices");
                        // The refresh calls setupPidMonitor, which re-sends the list after another
                        // 50 ms. Re-sending continues as long as callbacks arrive.
                        this.timerPidMonitor = executor.schedule(this::setupPidMonitor, 4, TimeUnit.SECONDS);
                        synchronized (lockObj) {
                            // The device list is replaced only here, so slot decoding follows the
                            // last list the callback confirmed, not the one just sent.
                            pidMonitorDevice.clear();
                            pidMonitorDevice.addAll(localNormalPids);
                        }
                    });
                }
            }

            if(localGpsPids.size() > 0) {
                // gps data is coming from the phone
                if(gpsListener == null) {
                    if(GlobalSettings.instance().isLoggingPidData())
                        logger.debug("GPS locations started");
                    this.gpsListener = new LocationTrackingListener();
                    // Requests a fix every second at high accuracy, delivered on the main looper
                    // rather than the executor thread.
                    locationProvider.requestLocationUpdates(new LocationRequest().setInterval(1000).setFastestInterval(1000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                            gpsListener, Looper.getMainLooper());
                }
            }else{
                if(gpsListener != null) {
                    if(GlobalSettings.instance().isLoggingPidData())
                        logger.debug("GPS locations stopped");
                    locationProvider.removeLocationUpdates(gpsListener);
                    gpsListener = null;
                }
            }
        } catch (JSONException e) {
            logger.error("Error setting pid monitor", e);
        }
    }

    /**
     * Slots 0, 1 and 2 map to STATUS, DATA1 and DATA2. Slot n ≥ 3 maps to pidMonitorDevice[n - 3],
     * or to DUMMY past its end. With device list [A, B], slot 4 gives B and slot 5 gives DUMMY. A
     * null position keeps the data's own type. The data is broadcast in every case.
     */
    public void devicePidsRecieved(MBusPidData pidData){
        synchronized (lockObj) {
            if (pidData.getPosition() != null) {
                if (pidData.getPosition() == 0) {
                    pidData.setDataType(MBusDataType.DATA_TYPE_STATUS);
                } else if (pidData.getPosition() == 1) {
                    pidData.setDataType(MBusDataType.DATA_TYPE_DATA1);
                } else if (pidData.getPosition() == 2) {
                    pidData.setDataType(MBusDataType.DATA_TYPE_DATA2);
                } else {
                    if ((pidData.getPosition() - 3) < pidMonitorDevice.size()) {
                        pidData.setDataType(pidMonitorDevice.get(pidData.getPosition() - 3));
                    } else {
                        pidData.setDataType(MBusDataType.DATA_TYPE_DUMMY);
                    }
                }
            }
        }
        device.broadCastPidData(pidData);
    }

    /**
     * Used to push the command even when no PIDs are requested.
     */
    public void forceSetMonitor() {
        forceSetMonitor = true;
        setupPidMonitor();
    }
    
    /**
     * Turns each location result into the record sequence START, lat, lon, accuracy, bearing,
     * altitude, speed, then the three accuracy values on API 26 and above, then END. START and END
     * both carry the fix time. A result without a last location broadcasts nothing.
     */
    class LocationTrackingListener extends LocationCallback{
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if(GlobalSettings.instance().isLoggingPidData())
                logger.debug("GPS locations got");
            Location loc = locationResult.getLastLocation();

            if(loc == null) return;
            List<MBusPidData> pids = new ArrayList<>();
            pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_DATA_START, loc.getTime()));
            pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_LAT, loc.getLatitude()));
            pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_LON, loc.getLongitude()));
            pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_ACCURACY, loc.getAccuracy()));
            pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_BEARING, loc.getBearing()));
            pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_ALTITUDE, loc.getAltitude()));
            pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_SPEED, loc.getSpeed()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_BEARING_ACCURACY, loc.getBearingAccuracyDegrees()));
                pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_ALTITUDE_ACCURACY, loc.getVerticalAccuracyMeters()));
                pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_SPEED_ACCURACY, loc.getSpeedAccuracyMetersPerSecond()));
            }
            pids.add(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_GPS_DATA_END, loc.getTime()));

            pids.forEach(device::broadCastPidData);
        }
    }
}
