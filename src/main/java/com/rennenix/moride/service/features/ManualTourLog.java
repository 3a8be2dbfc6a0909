/*
 * Runs one user-started tour log at a time for a serial number, without a live unit connection.
 * startTour builds a TourLog over a PidMonitor that holds the inner FakeDevice, whose
 * broadCastPidData forwards values into the current tour. stopTour ends the tour only for the
 * matching serial. Data the tour reports is stamped with the serial and passed to the service
 * callback.
 */
package com.rennenix.moride.service.features;

import com.rennenix.moride.service.GlobalSettings;
import com.rennenix.moride.service.ble.managers.IMoServiceConnection;
import com.rennenix.moride.service.ble.managers.MoUnitServiceConnectionCallback;
import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualTourLog implements TourLog.ITourCallback {

    private final Logger logger = LoggerFactory.getLogger("ManualTourLog");
    private final MoUnitServiceConnectionCallback callback;
    private Long tourLogId = null;
    private TourLog tourLog;

    public ManualTourLog(MoUnitServiceConnectionCallback callback){
        this.callback = callback;
    }

    /**
     * Ignored while a tour is running, even for a different serial.
     */
    public void startTour(long serialNumber){
        if (tourLogId == null) {
            tourLogId = serialNumber;
            tourLog = new TourLog(new PidMonitor(callback.getContext(), new FakeDevice(serialNumber)), this);
            this.tourLog.startTour();
        }
    }

    public void stopTour(long serialNumber){
        // The Long is unboxed here, so the serials are compared by value.
        if (tourLogId != null && tourLogId == serialNumber){
            if (tourLog != null) {
                tourLog.endTour();
            } else{
                logger.error("Could not find tour to stop");
            }
            // tourLog stays referenced after the stop, and FakeDevice keeps forwarding data to it
            // until the next startTour replaces it.
            tourLogId = null;
        }
    }

    public Long getManualTour(){
        return tourLogId;
    }

    @Override
    public void tourLogDataAvailable(TourLog.TourLogData tourLogData) {
        // Stamps the data with the current manual tour's serial before passing it to the callback.
        tourLogData.setSerialNumber(tourLogId);
        if (GlobalSettings.instance().isLoggingTourLog()) {
            logger.info("data available: " + tourLogData.json);
        }
        callback.tourLogDataReceived(tourLogData);
    }

    /**
     * A minimal connection that only carries a serial number: its lifecycle calls do nothing,
     * status and address are null, and executeCommand reports completion at once with null
     * arguments.
     */
    class FakeDevice implements IMoServiceConnection {

        private final long serialNumber;

        public FakeDevice(long serialNumber){
            this.serialNumber = serialNumber;
        }

        @Override
        public long getSerialNumber() {
            return serialNumber;
        }

        @Override
        public void stop() {

        }

        @Override
        public void setDeleted() {

        }

        @Override
        public boolean isDeleted() {
            return false;
        }

        @Override
        public String getAddress() {
            return null;
        }

        @Override
        public void executeCommand(String command, JSONObject obj, ICommandListener callback) {
            callback.reportCommandFinished(null, null, null);
        }

        @Override
        public void start() {

        }

        @Override
        public void setEnabled(boolean status) {

        }

        @Override
        public JSONObject getStatus() {
            return null;
        }

        @Override
        public void broadCastPidData(MBusPidData obj) {
            if (tourLog != null)
                tourLog.processPidData(obj);
        }
    }
}
