/*
 * Records each ride of one device as a tour and writes a finished tour to a JSON-shaped text file.
 * Bus events passed to processEvent create the tour at index 0 of tours, fill in its odometer and
 * statistics, and start LocationTrackingListener instances. A start listener collects positions
 * while the ignition is on, and an end listener takes one final fix after ignition off. The tour
 * is then published, which writes the file, fires a BLUE_TOUR_LOG event and deletes the tour and
 * its positions from the database. The tour table, the position table and the in-memory list are
 * kept in step by create, update and delete calls on each change.
 */
package com.rennenix.service.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.rennenix.munitbluelibs.MBus.MBusDataType;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusEventType;
import com.rennenix.munitbluelibs.MBus.MBusPidData;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.IBlueDevicePlugin;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.service.GlobalSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TourLogPlugin implements IBlueDevicePlugin {

    private static final String TAG = TourLogPlugin.class.getSimpleName();
    private IBlueDevice blueDevice;
    private Context ctx;
    private GlobalSettings settings;
    private FusedLocationProviderClient locationProvider;
    private Handler handler;
    private RuntimeExceptionDao<Tour, Long> tourDB;
    private RuntimeExceptionDao<TourPosition, Long> tourPositionDB;
    /**
     * Every handler treats index 0 as the current tour, and new tours are inserted at the front;
     * the copy-on-write list lets handler-posted runnables and event calls share it.
     */
    private List<Tour> tours;

    public TourLogPlugin(IBlueDevice blueDevice, Context ctx, GlobalSettings settings, RuntimeExceptionDao<Tour, Long> tourDB, RuntimeExceptionDao<TourPosition, Long> tourPositionDB) {
        this.blueDevice = blueDevice;
        this.ctx = ctx;
        this.settings = settings;
        locationProvider = LocationServices.getFusedLocationProviderClient(ctx);
        // Runs on the main looper; location requests, location callbacks, the delayed publish and
        // the end-fix timeout all run on it.
        handler = new Handler(ctx.getMainLooper());
        this.tourDB = tourDB;
        this.tourPositionDB = tourPositionDB;
        this.tours = new CopyOnWriteArrayList<>();
        // Reloads a tour for this device left in the database by an earlier instance, so its ride
        // can still be completed and published.
        restoreTour();
    }

    private void restoreTour() {

        Log.d(TAG, "Restoring");
        List<Tour> dbTours = tourDB.queryForEq("serialNumber", blueDevice.getSerialNumber());
        for (Tour tour : dbTours) {
            Log.d(TAG, "Tour found:" + tour.id);
            // Keeps only one restored tour: each further tour returned replaces and deletes the
            // one held before it.
            if (tours.size() == 1) {
                Log.d(TAG, "Deleting old tour, should never happen");
                tourDB.delete(tours.remove(0));
            }
            tours.add(tour);
            // Positions are matched by serial number rather than by tour, so every stored position
            // for this device is attached to the restored tour.
            List<TourPosition> positions = tourPositionDB.queryForEq("serialNumber", blueDevice.getSerialNumber());
            tour.positions.addAll(positions);
        }
        Log.d(TAG, "Finished restore");
    }


    @Override
    public void settingsChanged() {

    }

    @Override
    public void munitChanged(IBlueDevice mBlueDevice) {

    }

    @Override
    public void reportConnectionStatusChanged(IBlueDevice mBlueDevice, MBlueConnectionState state) {
        Tour currentTour = tours.size() > 0 ? tours.get(0) : null;
        if (currentTour != null) {
            // On these error states the current tour is published; without an end date it is only
            // deleted.
            if (state == MBlueConnectionState.STATE_ERROR_DISABLED || state == MBlueConnectionState.STATE_ERROR_ENCRYPTION) {
                publish(currentTour);
            }
            // A closed connection stops both listeners; finishing a running end listener still
            // publishes the tour if its end date is set.
            if (state == MBlueConnectionState.STATE_CLOSED) {
                if (currentTour.startListener != null) {
                    currentTour.startListener.finish();
                }
                if (currentTour.endListener != null) {
                    currentTour.endListener.finish();
                }
            }
        }
    }

    /**
     * Stops both listeners first; finishing a running end listener can itself publish the tour
     * when its end date is set.
     */
    private void delete(Tour tour) {
        if (tour != null) {
            if (tour.endListener != null) {
                tour.endListener.finish();
            }
            if (tour.startListener != null) {
                tour.startListener.finish();
            }
            Log.d(TAG, "Deleting tour");
            tourPositionDB.delete(tour.positions);
            tourDB.delete(tour);
            tours.remove(tour);
        }
    }

    @Override
    public void processEvent(IBlueDevice mBlueDevice, MBusEvent ev) {
        // With tracking set to None every event is ignored, so no tour is created or updated.
        if (settings.getTracking() != GlobalSettings.Tracking.None) {

            // Reassigned below when a new ride begins, so the later checks in this same event
            // apply to the new tour.
            Tour currentTour= tours.size() > 0 ? tours.get(0) : null;
            if(ev.getEventType() == MBusEventType.MUNIT_POWERUP.value()){
                delete(currentTour);
            }
            if (ev.getEventType() == MBusEventType.MUNIT_IGNITION_ON.value()
                    && ev.getDatatype() == MBusDataType.MUNIT_RIDENUM.value()) {
                Log.d(TAG, "Munit Ignition on");
                // A previous tour with no end listener never saw IGNITION_OFF; it is published
                // before being replaced, which deletes it if it has no end date.
                if(currentTour != null && currentTour.endListener == null){
                    publish(currentTour);
                }
                currentTour = new Tour(mBlueDevice.getSerialNumber());
                currentTour.startDate = ev.getEpochTime();
                tours.add(0, currentTour);
                tourDB.create(currentTour);
            }
            if (currentTour != null) {
                if (ev.getEventType() == MBusEventType.IGNITION_ON.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_RIDENUM.value()) {
                    // In non-continuous mode this listener is marked finished without tracking; it
                    // still matters because end-of-ride capture starts only when a start listener
                    // exists.
                    LocationTrackingListener listener = new LocationTrackingListener(currentTour, false);
                    currentTour.startListener =  listener;
                    if (settings.getTracking() == GlobalSettings.Tracking.Continuous) {
                        startTracking(listener);
                    } else {
                        listener.finished = true;
                    }
                }

                if (ev.getEventType() == MBusEventType.MUNIT_IGNITION_ON.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_ODO.value()) {
                    currentTour.startOdo = ev.getValue();
                    tourDB.update(currentTour);
                    Log.d(TAG, "Munit Start Odo:" + ev.getValue());
                }

                if (ev.getEventType() == MBusEventType.MUNIT_IGNITION_OFF.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_ACTIVITYFACTOR.value()) {
                    currentTour.funFactor = (int) ev.getValue();
                    tourDB.update(currentTour);
                    Log.d(TAG, "Munit Off FunFactor:" + ev.getValue());
                }
                if (ev.getEventType() == MBusEventType.MUNIT_IGNITION_OFF.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_ODO.value()) {
                    currentTour.endOdo = ev.getValue();
                    tourDB.update(currentTour);
                    Log.d(TAG, "Munit Off Odo :" + ev.getValue());
                }

                if (ev.getEventType() == MBusEventType.MUNIT_IGNITION_OFF.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_CURVECOUNT.value()) {
                    currentTour.curveCount = (int) ev.getValue();
                    tourDB.update(currentTour);
                    Log.d(TAG, "Munit Off Curve Count :" + ev.getValue());
                }


                if (ev.getEventType() == MBusEventType.MUNIT_IGNITION_OFF.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_HIGHSPEED.value()) {
                    currentTour.highSpeed = (int) ev.getValue();
                    tourDB.update(currentTour);
                    Log.d(TAG, "Munit High Speed :" + ev.getValue());
                }

                if (ev.getEventType() == MBusEventType.MUNIT_ODO_SET_DIFF.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_ODO.value()) {
                    Log.d(TAG, "Munit Odo adjusted by:" + (int) ev.getValue());
                    // Subtracts the adjustment, so the published distance excludes it: an odometer
                    // set forward by 10 gives odoOffsets -10, and the distance drops by 10.
                    currentTour.odoOffsets = currentTour.odoOffsets - (int) ev.getValue();
                    tourDB.update(currentTour);
                }

                if (ev.getEventType() == MBusEventType.MUNIT_IGNITION_OFF.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_RIDENUM.value()) {
                    currentTour.endDate = ev.getEpochTime();
                    tourDB.update(currentTour);
                    Log.d(TAG, "Munit Off Ride Num :" + ev.getValue());

                    Tour finalCurrentTour = currentTour;
                    // The one-second delay lets the end listener settle. If the end fix already
                    // finished, or no end listener exists, the tour is published here; otherwise
                    // the end listener publishes it from finish once the fix arrives or times out.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (finalCurrentTour.endListener != null) {
                                if (finalCurrentTour.endListener.finished) {
                                    publish(finalCurrentTour);
                                }
                            } else {
                                publish(finalCurrentTour);
                            }
                        }
                    }, 1000);


                }
                if (ev.getEventType() == MBusEventType.IGNITION_OFF.value()
                        && ev.getDatatype() == MBusDataType.MUNIT_RIDENUM.value()) {
                    // Stops the continuous start tracking, then asks for a single last fix to
                    // record the end coordinates.
                    if(currentTour.startListener != null){
                        currentTour.startListener.finish();
                        LocationTrackingListener listener = new LocationTrackingListener(currentTour, true);
                        currentTour.endListener = listener;
                        startTracking(listener);
                    }
                }
            }
        }
    }

    @Override
    public MBlueConnectionState requestedConnectionState(IBlueDevice mBlueDevice) {
        return null;
    }

    @Override
    public void processPidData(IBlueDevice device, List<MBusPidData> data) {

    }

    private void startTracking(LocationTrackingListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both fine and coarse location permissions are required
                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without both permissions the listener is marked finished without requesting
                    // updates, so the delayed publish after ride end proceeds instead of waiting.
                    listener.finished = true;
                    return;
                }
                // Requests high-accuracy fixes every 2 seconds, delivered on the handler's looper.
                locationProvider.requestLocationUpdates(new LocationRequest().setInterval(2000).setFastestInterval(2000).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), listener, handler.getLooper());
            }
        });
    }

    private void publish(Tour tour) {

        // If the end listener is still running and the end date is set, finish publishes the tour
        // itself; that inner call zeroes endDate, so this call then takes the deletion branch.
        if (tour.startListener != null) {
            tour.startListener.finish();
        }
        if (tour.endListener != null) {
            tour.endListener.finish();
        }
        // An end date of 0 means no ride-end event was recorded or the tour was already published,
        // so it is deleted without writing a file.
        if (tour.endDate == 0) {
            Log.d(TAG, "No end date, published, deleting");
            tourPositionDB.delete(tour.positions);
            tourDB.delete(tour);
            tours.remove(tour);
        } else {
            try {
                File directory = ctx.getDir("tours", Context.MODE_PRIVATE);
                // The name carries the device serial and the end epoch time, for example
                // tour_<serial>_<endDate>.txt.
                String filename  = "tour_" + blueDevice.getSerialNumber() + "_" + tour.endDate + ".txt";
                File output = new File(directory, filename);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(output));
                // Every field is written with a trailing comma because the positions array always
                // follows and closes the object.
                outputStreamWriter
                        .append("{")
                        .append("\"startDate\":").append(String.valueOf(tour.startDate)).append(",")
                        .append("\"startLat\":").append(String.valueOf(tour.startLat)).append(",")
                        .append("\"startLon\":").append(String.valueOf(tour.startLon)).append(",")
                        .append("\"endDate\":").append(String.valueOf(tour.endDate)).append(",")
                        .append("\"endLat\":").append(String.valueOf(tour.endLat)).append(",")
                        .append("\"endLon\":").append(String.valueOf(tour.endLon)).append(",")
                        .append("\"endOdo\":").append(String.valueOf(tour.endOdo)).append(",");

                if (tour.highSpeed != null) {
                    outputStreamWriter.append("\"highSpeed\":").append(String.valueOf(tour.highSpeed)).append(",");
                }

                if (tour.curveCount != null) {
                    outputStreamWriter.append("\"curveCount\":").append(String.valueOf(tour.curveCount)).append(",");
                }

                if (tour.funFactor != null) {
                    outputStreamWriter.append("\"funFactor\":").append(String.valueOf(tour.funFactor)).append(",");
                }

                if (tour.startOdo != null) {
                    // Example: startOdo 1000, endOdo 1250 and odoOffsets -10 give a distance of
                    // 240.
                    long distance = tour.endOdo - tour.startOdo;
                    distance = distance + tour.odoOffsets;
                    outputStreamWriter.append("\"distance\":").append(String.valueOf(distance)).append(",");
                }

                outputStreamWriter.append("\"positions\": [");
                // Positions are written only in continuous mode; otherwise the array stays empty.
                if(settings.getTracking() == GlobalSettings.Tracking.Continuous){
                    boolean first = true;
                    for (TourPosition tPos : tour.positions) {
                        Log.d(TAG, "Adding point to tour log: " + tPos.time);
                        if (!first) {
                            outputStreamWriter.append(",");
                        }
                        // Shifts times only when the first position predates startDate. A first
                        // position 3000 ms before start shifts every time forward by 3000, while a
                        // later first position adds just 1 ms.
                        long dateOffset = tour.positions.get(0).time - tour.startDate;
                        long time = tPos.time - Math.min(dateOffset, -1);
                        outputStreamWriter.append("{").append("\"lat\":").append(String.valueOf(tPos.lat)).append(",")
                                .append("\"lon\":").append(String.valueOf(tPos.lon)).append(",")
                                .append("\"time\":").append(String.valueOf(time)).append("}");
                        first = false;
                    }
                }

                outputStreamWriter.append("]}");
                outputStreamWriter.close();

                // The event's epoch time equals the end date used in the file name.
                MBusEvent ev = new MBusEvent();
                ev.setSerialNumber(blueDevice.getSerialNumber());
                ev.setDatatype(MBusDataType.DUMMY);
                ev.setEventType(MBusEventType.BLUE_TOUR_LOG);
                ev.setEpochTime(tour.endDate);
                blueDevice.fireProcessEvent(ev);
                Log.d(TAG, "Published, deleting");
                tourDB.delete(tour);
                // Zeroing the end date before delete keeps its listener finish calls from
                // publishing again, because finish publishes only when the end date is nonzero.
                tour.endDate = 0;
            } catch (IOException e) {
                Log.e(TAG, "File write failed: " + e.toString());
            }
            // Runs after a write failure too, so a tour whose file could not be written is still
            // removed.
            delete(tour);
        }
    }

    class LocationTrackingListener extends LocationCallback {

        private Location lastStoredPosition = null;
        private Location lastGpsPosition = null;
        private Tour tour;
        /**
         * True for the end-of-ride listener, which stores one fix as the end coordinates and then
         * finishes.
         */
        private boolean last;
        private boolean finished;

        LocationTrackingListener(Tour tour, boolean last) {
            this.tour = tour;
            this.last = last;
            if (last) {
                // If no valid end fix arrives within 30 seconds, finishing anyway lets the tour be
                // published without end coordinates.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!finished) {
                            Log.d(TAG, "Last position timed out");
                            finish();
                        }
                    }
                }, 30 * 1000);
            }
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest location in each batch is considered.
            Location location = locationResult.getLastLocation();

            if (!validateLocation(location)) {
                Log.d(TAG, "Position not valid");
            } else {
                Log.d(TAG, "Adding position point");
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // Uses the device clock rather than the fix time; publish compares these times
                // with the tour start date.
                TourPosition pos = new TourPosition(blueDevice.getSerialNumber(), lat, lon, System.currentTimeMillis());
                tourPositionDB.create(pos);
                tour.positions.add(pos);
                // A start latitude of 0 marks the start as unset, so the first valid fix of the
                // start listener becomes the start position.
                if (!last && tour.startLat == 0) {
                    tour.startLat = pos.lat;
                    tour.startLon = pos.lon;
                }
                if (last) {
                    Log.d(TAG, "Tracking last position aquired, stopped gathering positions");
                    tour.endLat = pos.lat;
                    tour.endLon = pos.lon;
                    finish();
                } else if (settings.getTracking() != GlobalSettings.Tracking.Continuous) {
                    Log.d(TAG, "Tracking disabled, stopped gathering positions");
                    finish();
                }
            }
        }

        private boolean validateLocation(Location location) {
            boolean valid = false;
            double speed = 0;
            if (lastGpsPosition != null) {
                double dist = location.distanceTo(lastGpsPosition);
                // Whole seconds by long division: fixes 2500 ms apart count as 2. Fixes under 1 s
                // apart give 0, and the resulting infinite or NaN speed never passes the check
                // below.
                double passedTimeSeconds = Math.abs(location.getTime() - lastGpsPosition.getTime()) / 1000;
                speed = dist / passedTimeSeconds;
            }

            // A fix within 20 m of the last stored one is not stored, but it becomes the reference
            // for the next speed estimate.
            if (lastStoredPosition != null && lastStoredPosition.distanceTo(location) < 20) {
                Log.d(TAG, "Same location found, ignoring");
                lastGpsPosition = location;
            } else if ((location.getAccuracy() < 70) && (speed <= 70)) {
                Log.d(TAG, "Location found and added");
                lastStoredPosition = location;
                lastGpsPosition = location;
                valid = true;
            } else {
                Log.d(TAG, "Location discarded arruracy: " + location.getAccuracy() + " speed: " + speed);
            }
            return valid;
        }

        /**
         * Synchronized and guarded by finished, so a timeout, a fix, publish and delete can all
         * call it while only the first call acts.
         */
        synchronized void finish() {
            if (!finished) {
                finished = true;
                locationProvider.removeLocationUpdates(this);
                // Only the end listener publishes, and only once the ride-end event has set the
                // end date; otherwise the delayed runnable in processEvent publishes.
                if (last && tour.endDate != 0) {
                    publish(tour);
                }
            }
        }
    }
}
