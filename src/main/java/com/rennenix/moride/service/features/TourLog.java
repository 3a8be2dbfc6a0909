/*
 * Turns bus events and PID data into tour log records, which it hands to an ITourCallback. An
 * ignition-on event with a ride number starts a tour; ignition-off or a power-up during a tour
 * ends it. While a tour runs, PID monitoring is requested from PidMonitor after 5 s, and every 2 s
 * the collected samples of each monitored type are averaged and emitted. GPS samples are buffered
 * between the START and END markers and emitted as one record. Each record is turned into
 * persisted JSON only when setSerialNumber is called.
 */
package com.rennenix.moride.service.features;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.rennenix.moride.datatypes.MBusDataType;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.datatypes.MBusEventType;
import com.rennenix.moride.service.GlobalSettings;
import com.rennenix.moride.service.MorideService;
import com.rennenix.moride.service.communication.MBusPidData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourLog {
    private final static Logger logger = LoggerFactory.getLogger("TourLog");
    /**
     * PIDs requested from PidMonitor 5 s after a tour starts or resumes.
     */
    private final static MBusDataType[] defaultPidMonitor =
            {
                    MBusDataType.DATA_TYPE_TOURLOG_GPS_DATA_START,
            };
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Raw samples per type since the last average. Keys are fixed in the constructor, and only
     * non-GPS types get a list, so processPidData records nothing else.
     */
    private final HashMap<MBusDataType, List<Integer>> averagePids;
    /**
     * Filled between a GPS_DATA_START and the matching GPS_DATA_END.
     */
    List<MBusPidData> gpsData = Collections.synchronizedList(new ArrayList<>());
    private final PidMonitor pidMonitor;
    private final ITourCallback callback;
    private boolean inTour;
    /**
     * Starts false, so pauseTour before any tour still clears the service PID list once.
     */
    private boolean paused = false;
    private ScheduledFuture<?> averageDataTimer;
    private ScheduledFuture<?> gpsStartTimer;
    /**
     * Incremented when a tour starts and when it ends. Timers capture it and stop acting once it
     * changes.
     */
    private int tourId;
    /**
     * The last RTC time seen. Each event without a valid RTC adds 1, so records keep increasing:
     * valid 1000, then two invalid events, gives 1002.
     */
    private long lastValidDate;

    public TourLog(PidMonitor pidMonitor, ITourCallback callback){
        if(GlobalSettings.instance().isLoggingTourLog())
            logger.info("Starting tour log manager");
        this.callback = callback;
        this.pidMonitor = pidMonitor;

        averagePids = new HashMap<>();
        for(MBusDataType pid : defaultPidMonitor){
            if(!pid.isGPSData())
                averagePids.put(pid, new ArrayList<>());
        }
    }

    private void addTourLogData(MBusPidData pidData, long time){
        List<MBusPidData> lst = new ArrayList<>();
        lst.add(pidData);
        TourLogData data = new TourLogData(time, lst);
        callback.tourLogDataAvailable(data);
    }

    /**
     * End-of-tour checks come before the valid-RTC return, so tours end even without a clock.
     * Starts and odometer records need a valid RTC. An ignition-off with a ride number during a
     * tour calls endTour twice; the second call adds no record, because inTour is already false,
     * but bumps tourId again.
     */
    public void processEvent(MBusEvent event){
        if(event.getValidRtc()) {
            lastValidDate = event.getEpochTime();
        }else{
            lastValidDate += 1;
        }

        if(event.getEventType() == MBusEventType.EVENT_MUNIT_POWERUP && inTour){
            // a power up during a tour ends the current tour
            endTour();
        }

        if(event.getEventType() == MBusEventType.EVENT_MUNIT_IGNITION_OFF && event.getDatatype() == MBusDataType.DATA_TYPE_MUNIT_RIDENUM ){
            if(inTour) {
                if(GlobalSettings.instance().isLoggingTourLog())
                    logger.info("End of tour found:" + event.getValue());
                endTour();
            }
        }
        if(!event.getValidRtc()){
            return;
        }
        if(event.getEventType() == MBusEventType.EVENT_MUNIT_IGNITION_ON && event.getDatatype() == MBusDataType.DATA_TYPE_MUNIT_RIDENUM ){
            if(inTour){
                if(GlobalSettings.instance().isLoggingTourLog())
                    logger.info("Already in tour"+event.getValue());
                return;
            }
            logger.info("Start of tour found:"+event.getValue());
            // The start record carries the ride number. tourId is bumped before startTour so the
            // new timers capture the new id.
            addTourLogData(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_START_TOUR, event.getValue()), lastValidDate);
            tourId++;
            startTour();
        }

        if(event.getEventType() == MBusEventType.EVENT_MUNIT_IGNITION_ON && event.getDatatype() == MBusDataType.DATA_TYPE_MUNIT_ODO ){
            addTourLogData(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_START_ODO, event.getValue()), lastValidDate);
            if(GlobalSettings.instance().isLoggingTourLog())
                logger.info("Munit Start Odo:"+event.getValue());
        }

        if(event.getEventType() == MBusEventType.EVENT_MUNIT_ODO_SET_DIFF && event.getDatatype() == MBusDataType.DATA_TYPE_MUNIT_ODO ){
            // The value is narrowed to int before it is widened to long.
            int l = (int)event.getValue();
            addTourLogData(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_ODO_DIFF, (long) l), lastValidDate);
            if(GlobalSettings.instance().isLoggingTourLog())
                logger.info("Munit Odo adjusted by:"+event.getValue());
        }

        if(event.getEventType() == MBusEventType.EVENT_MUNIT_IGNITION_OFF && event.getDatatype() == MBusDataType.DATA_TYPE_MUNIT_ODO ){
            addTourLogData(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_END_ODO, event.getValue()), lastValidDate);
        }
        if(event.getEventType() == MBusEventType.EVENT_MUNIT_IGNITION_OFF && event.getDatatype() == MBusDataType.DATA_TYPE_MUNIT_RIDENUM ){
            endTour();
        }
    }

    public void startTour(){
        this.inTour = true;
        // mark as paused so that resumeTour starts the timers
        this.paused = true;
        resumeTour();
    }

    /**
     * The end record carries the internal tourId, not the ride number. The id is bumped even
     * outside a tour, which makes any pending timer stop.
     */
    public void endTour(){
        if(GlobalSettings.instance().isLoggingTourLog())
            logger.info("End tour");
        if(this.inTour){
            addTourLogData(new MBusPidData(MBusDataType.DATA_TYPE_TOURLOG_END_TOUR, this.tourId), lastValidDate);
        }
        this.tourId++;
        this.inTour = false;
        pauseTour();
    }

    /**
     * A START marker clears the buffer and is not stored. The END marker is stored and then the
     * whole buffer is emitted, stamped with the phone's clock. GPS types other than START and END
     * fall through to the averaging lookup as well.
     */
    public void processPidData(MBusPidData data){
        if(!inTour){
            return;
        }
        // save gps data until gps stop is received.
        if(data.getDataType().isGPSData()){
            if(data.getDataType() == MBusDataType.DATA_TYPE_TOURLOG_GPS_DATA_START){
                gpsData.clear();
                return;
            }

            gpsData.add(data);

            if(data.getDataType() == MBusDataType.DATA_TYPE_TOURLOG_GPS_DATA_END){
                if(gpsData.size() > 0) {
                    TourLog.TourLogData gpsLogData = new TourLog.TourLogData(System.currentTimeMillis(), gpsData);
                    callback.tourLogDataAvailable(gpsLogData);
                    gpsData.clear();
                }
                return;
            }
        }
        // only add the pid monitored pids to the list
        synchronized (averagePids) {
            List<Integer> list = averagePids.get(data.getDataType());
            if (list != null) {
                list.add(data.getValueInt());
            }
        }
    }

    /**
     * Acts only once per pause. It cancels both timers and empties the service PID list, so
     * PidMonitor stops monitoring unless the plugin still asks for PIDs.
     */
    public void pauseTour(){
        if(!this.paused){
            this.paused = true;
            if(this.gpsStartTimer != null){
                this.gpsStartTimer.cancel(false);
                this.gpsStartTimer = null;
            }
            if(this.averageDataTimer != null){
                this.averageDataTimer.cancel(false);
                this.averageDataTimer = null;
            }
            this.pidMonitor.setPidMonitorFromService(new MBusDataType[]{});
        }
    }

    /**
     * Runs only for a paused tour. The tourId copy lets both tasks detect a tour that ended or
     * restarted after they were scheduled.
     */
    public void resumeTour() {
        if (this.paused && this.inTour) {
            this.paused = false;
            int tourId = this.tourId;
            this.gpsStartTimer = executor.schedule(() -> {
                // only start monitoring if the tour has not changed meanwhile
                if (tourId == this.tourId) {
                    if(GlobalSettings.instance().isLoggingTourLog())
                        logger.info("Start pid monitoring");
                    pidMonitor.setPidMonitorFromService(defaultPidMonitor);
                }
            }, 5, TimeUnit.SECONDS);

            // The first run comes after 2 s, then every 2 s. A type with no samples is skipped.
            // Samples [10, 11, 12, 12] average 11.25, which rounds to 11, and the list is then
            // cleared.
            this.averageDataTimer = executor.scheduleAtFixedRate(() -> {
                if (tourId == this.tourId && averagePids.size() > 0) {
                    List<MBusPidData> pids = new ArrayList<>();
                    synchronized (averagePids) {
                        if(GlobalSettings.instance().isLoggingTourLog())
                            logger.info("Averaging pids");
                        for (Map.Entry<MBusDataType, List<Integer>> pid : averagePids.entrySet()) {
                            if (pid.getValue().size() == 0) {
                                continue;
                            }
                            double avg = pid.getValue().stream().mapToInt(Integer::intValue).summaryStatistics().getAverage();
                            pids.add(new MBusPidData(pid.getKey(), Math.round(avg)));
                            pid.getValue().clear();
                        }
                    }

                    if (pids.size() > 0) {
                        TourLog.TourLogData data = new TourLog.TourLogData(System.currentTimeMillis(), pids);
                        callback.tourLogDataAvailable(data);
                    }
                } else {
                    // Reached when the tour changed or no types are averaged; the task cancels its
                    // own schedule.
                    if(GlobalSettings.instance().isLoggingTourLog())
                        logger.info("Cancelling logger");
                    this.averageDataTimer.cancel(false);
                    this.averageDataTimer = null;
                }
            }, 2, 2, TimeUnit.SECONDS);
        }
    }

    public interface ITourCallback{
        void tourLogDataAvailable(TourLog.TourLogData data);
    }

    /**
     * Only id, serialNumber and json are stored. time and datas are transient, so setSerialNumber
     * must run before saving for json to hold the data. ORMLite builds rows through the
     * no-argument constructor.
     */
    @DatabaseTable(tableName = "TourLogData")
    public static class TourLogData implements MorideService.SaveListItem
    {
        @DatabaseField(generatedId = true)
        public long id;

        @DatabaseField
        public long serialNumber;

        @DatabaseField
        public String json;

        private transient Long time;
        private transient List<MBusPidData> datas;

        public TourLogData(){
        }

        public TourLogData(long time, List<MBusPidData> datas){
            this.time = time;
            this.datas = datas;
        }

        /**
         * Builds {"time", "serialNumber", "data": [each PID's JSON]}. If a JSONException occurs,
         * the partly built object is still stored as json.
         */
        public void setSerialNumber(long sn){
            this.serialNumber = sn;

            JSONObject obj = new JSONObject();
            try {
                obj.put("time", time);
                obj.put("serialNumber", sn);
                JSONArray array = new JSONArray();
                for(MBusPidData data : datas) {
                    array.put(new JSONObject(data.toJson()));
                }
                obj.put("data", array);
            } catch (JSONException e) {
                logger.warn("Could not send json");
            }
            this.json = obj.toString();
        }

        @Override
        public Long getId()
        {
            return id;
        }

        @Override
        public void setId(long id)
        {
            this.id = id;
        }
    }
}
