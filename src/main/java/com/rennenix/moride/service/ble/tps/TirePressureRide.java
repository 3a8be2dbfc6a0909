/*
 * Tracks one ride for a tire pressure sensor and turns it into tour log data. Readings arrive
 * through lastTpsReading, which rearms an inactivity timer and, once a reading falls in the window
 * around drivingStartTime, starts a TourLog that is fed through processPidData. Tour data is
 * buffered until a later second reading is seen and the GPS speed has reached the activity speed,
 * and is then forwarded to the callback. Two scheduled timeouts and sustained low speed end the
 * ride through endTour, each first setting its own expiry flag on the ride manager.
 */
package com.rennenix.moride.service.ble.tps;

import com.rennenix.moride.datatypes.MBusDataType;
import com.rennenix.moride.service.ble.managers.IMoServiceConnection;
import com.rennenix.moride.service.ble.managers.MoUnitServiceConnectionCallback;
import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;
import com.rennenix.moride.service.features.PidMonitor;
import com.rennenix.moride.service.features.TourLog;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TirePressureRide implements TourLog.ITourCallback {
    /**
     * Set once buffered data has been sent and data flows live; endTour resets it.
     */
    boolean isDataTransmitted;
    private final Logger logger = LoggerFactory.getLogger("TirePressureRideManager");
    private final MoUnitServiceConnectionCallback callback;
    private final Long drivingStartTime;
    private final transient ScheduledExecutorService executor;
    private final ScheduledFuture<?> timeoutFirstDataPoint;
    /**
     * Tour data held back until the second point and a valid speed have both been seen.
     */
    private final ArrayList<TourLog.TourLogData> tourLogDataList;
    public boolean validFirstDataFound;
    public boolean validSecondPointFound;
    private TourLog tour;
    private ScheduledFuture<?> timeout;
    private PidMonitor pidMonitor;
    private long serialNumber;
    public boolean validSpeed;
    double currentSpeed;
    boolean isGPSRunning;
    /**
     * Time in ms when the speed first dropped below the timeout speed; null while the speed is at
     * or above it.
     */
    private Long lowSpeedWarning;
    /**
     * When set, replaces the GPS-derived speed for every later reading.
     */
    public Double overrideSpeed;

    public TirePressureRide(Long drivingStartTime, MoUnitServiceConnectionCallback callback) {
        this.callback = callback;

        this.tourLogDataList = new ArrayList<>();
        this.drivingStartTime = drivingStartTime;
        // One thread runs both timeouts, so their endTour calls never overlap with each other.
        executor = Executors.newSingleThreadScheduledExecutor();
        // Ends the tour if no first data point arrives in time
        timeoutFirstDataPoint = executor.schedule(() -> {
            callback.getTpsRideManager().expiredFirstData = true;
            endTour();
        }, callback.getSettings().tpsTourFirstPointDetectionTime, TimeUnit.SECONDS);
    }

    public void processPidData(MBusPidData pidData) {
        if (pidData.getDataType() == MBusDataType.DATA_TYPE_TOURLOG_GPS_SPEED) {
            isGPSRunning = true;
            // Multiplied by 3.6 to turn m/s into km/h, so 10 m/s becomes 36.
            currentSpeed = pidData.getValueDouble() * 3.6;

            if (overrideSpeed != null) {
                currentSpeed = overrideSpeed;
            }

            if (currentSpeed >= callback.getSettings().tpsTourActivitySpeed) {
                // Latches: once reached, later slow readings do not clear it.
                validSpeed = true;
            }

            if (currentSpeed < callback.getSettings().tpsTourActivityTimeoutSpeed) {
                if (lowSpeedWarning == null) {
                    //save the time the below min speed was received
                    lowSpeedWarning = System.currentTimeMillis();
                }
                // here we check that it constantly is below the minimum speed for several seconds
                if ((System.currentTimeMillis() - lowSpeedWarning) / 1000 > callback.getSettings().tpsTourActivityTimeoutSpeedDuration) {
                    callback.getTpsRideManager().expiredSpeed = true;
                    endTour();
                }
            } else {
                // Any reading at or above the timeout speed restarts the low speed window.
                lowSpeedWarning = null;
            }
        }
        // Pid data reaches the tour only after the first valid reading has created it. The field is
        // read once, as a timeout task may end the tour meanwhile.
        TourLog currentTour = tour;
        if (currentTour != null) {
            currentTour.processPidData(pidData);
        }
    }

    @Override
    public void tourLogDataAvailable(TourLog.TourLogData tld) {
        // Every entry gets the sensor's serial, which was set when the first point was found.
        tld.setSerialNumber(serialNumber);
        // Data is sent live only once both conditions hold, after the data kept before. Otherwise it
        // is kept until the second point, which flushes it if the speed is already valid.
        if (validSecondPointFound && validSpeed) {
            tourLogDataList.forEach(callback::tourLogDataReceived);
            tourLogDataList.clear();
            callback.tourLogDataReceived(tld);
            isDataTransmitted = true;
        } else {
            tourLogDataList.add(tld);
        }
    }

    public void endTour() {

        // Each step checks for null, so endTour can be reached from either timeout or from the
        // speed check.
        if (tour != null) {
            tour.endTour();
            tour = null;
        }

        if (timeout != null) {
            timeout.cancel(true);
            timeout = null;
        }

        if (pidMonitor != null) {
            pidMonitor.setPidMonitorFromService( new MBusDataType[] {});
            pidMonitor.setPidMonitorFromPlugin(new MBusDataType[]{});
        }
        // Shutting down the executor stops any timeout task that is still pending.
        executor.shutdownNow();

        isGPSRunning = false;
        isDataTransmitted = false;
        tourLogDataList.clear();
        callback.getTpsRideManager().endTour();
    }

    public void lastTpsReading(long serialNumber, long lastReadTime) {
        // Every reading, valid or not, pushes the inactivity timeout back by tpsTourTimeout
        // seconds.
        resetExpiry();

        // First point: a reading made after drivingStartTime minus the detection time. With
        // drivingStartTime at 100 000 ms and a 30 s detection time, any read after 70 000 ms
        // qualifies.
        if (!validFirstDataFound && lastReadTime > (drivingStartTime - (callback.getSettings().tpsTourFirstPointDetectionTime * 1000L))) {
            validFirstDataFound = true;
            this.serialNumber = serialNumber;
            // Create a fake MoUnit to leverage existing TourLog logic
            pidMonitor = new PidMonitor(callback.getContext(), new FakeDevice(serialNumber));
            tour = new TourLog(pidMonitor, this);
            tour.startTour();

            logger.info("TPS Data, found first point");
            timeoutFirstDataPoint.cancel(false);
        }

        // Second point: a reading after drivingStartTime plus the hold-off, so with a 60 s
        // hold-off it must come after 160 000 ms. A single late reading can satisfy both checks in
        // one call.
        if (validFirstDataFound && !validSecondPointFound && lastReadTime > drivingStartTime + (callback.getSettings().tpsTourSecondPointDetectionHoldOff * 1000L)) {
            logger.info("TPS Data: found second point");
            validSecondPointFound = true;

            // If the gps already has a valid speed, send the captured data immediately
            if (validSpeed) {
                tourLogDataList.forEach(callback::tourLogDataReceived);
                tourLogDataList.clear();
            }
        }
    }

    /**
     * Synchronized so that two readings cannot both schedule a timer and leave one of them
     * uncancelled.
     */
    private synchronized void resetExpiry() {
        if (timeout != null) {
            timeout.cancel(true);
            timeout = null;
        }
        timeout = executor.schedule(() -> {
            callback.getTpsRideManager().expiredTimeout = true;
            endTour();
        }, callback.getSettings().tpsTourTimeout, TimeUnit.SECONDS);
    }

    /**
     * IMoServiceConnection for the sensor's serial number, which lets PidMonitor and TourLog run
     * without a unit. Commands complete at once with nulls, and broadcast pid data is looped back
     * into this ride.
     */
    class FakeDevice implements IMoServiceConnection {
        private final long serialNumber;

        public FakeDevice(long serialNumber) {
            this.serialNumber = serialNumber;
        }

        @Override
        public long getSerialNumber() {
            return serialNumber;
        }

        @Override
        public String getAddress() {
            return null;
        }

        @Override
        public void executeCommand(String command, JSONObject json, ICommandListener completionCallback) {
            completionCallback.reportCommandFinished(null, null, null);
        }

        @Override
        public JSONObject getStatus() {
            return null;
        }

        @Override
        public boolean isDeleted() {
            return false;
        }

        @Override
        public void setDeleted() {

        }

        @Override
        public void setEnabled(boolean enabled) {

        }

        @Override
        public void start() {

        }

        @Override
        public void broadCastPidData(MBusPidData pidData) {
            // Broadcast pid data goes into processPidData, so it reaches both the speed checks and
            // the tour.
            processPidData(pidData);
        }


        @Override
        public void stop() {

        }
    }
}
