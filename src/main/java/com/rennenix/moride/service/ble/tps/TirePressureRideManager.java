/*
 * Turns phone activity recognition into ride detection for tire pressure sensors. A broadcast
 * receiver gets both activity updates and activity transitions through one PendingIntent. A
 * driving signal starts a filtered BLE scan and, if no ride exists, a TirePressureRide seeded with
 * each sensor's last reading time. Matching scan results and TirePressureSensor readings both
 * reach tpsDataChanged, which forwards them to the current ride. A single-thread ticker counts
 * seconds and notifies the callback every second, and endTour drops the ride and stops the scan
 * while close also stops the ticker and releases the receiver and activity updates.
 */
package com.rennenix.moride.service.ble.tps;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.rennenix.moride.service.ble.managers.IMoServiceConnection;
import com.rennenix.moride.service.ble.managers.MoUnitServiceConnectionCallback;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TirePressureRideManager {

    private final Logger logger = LoggerFactory.getLogger("TirePressureRideManager");
    private final Context context;
    private final MoUnitServiceConnectionCallback callback;
    private final List<IMoServiceConnection> sensors;
    private final BluetoothAdapter btAdapter;
    private BluetoothLeScanner btLeScanner;
    private final transient ScheduledExecutorService executor;
    /**
     * One action string names both the receiver's filter and the intent wrapped in pendingIntent,
     * so both kinds of activity result arrive in the same onReceive.
     */
    private final String TRANSITION_ACTION_RECEIVER = "mo.ride_TRANSITION_ACTION_RECEIVER";
    /**
     * Current ride, or null when none is running; created in changedIsDrivingPrivate and cleared
     * by endTour.
     */
    private transient TirePressureRide ride;
    private transient boolean isDriving;
    /**
     * Wall-clock time of the latest driving signal; passed as the start time when a new ride is
     * created.
     */
    private transient long isDrivingTime;
    private BroadcastReceiver activityDeviceReciever;
    /**
     * Reset to false whenever a new ride starts and reported by getJson.
     */
    public boolean expiredFirstData;
    public boolean expiredTimeout;
    public boolean expiredSpeed;
    /**
     * Counts of vehicle and bicycle transition events rather than probabilities; this class only
     * increments them, and getJson reports them.
     */
    private int actualProbDriving, actualProbBike;
    private String debugActivity;
    /**
     * debugSeconds counts ticker seconds; debugLastData holds its value at the last TPS data, so
     * their difference is the age of that data in seconds.
     */
    private int debugSeconds;
    private int debugLastData;
    /**
     * Shared by the transition and activity requests, and needed again by close to remove both.
     */
    private PendingIntent pendingIntent;

    public TirePressureRideManager(Context ctx, MoUnitServiceConnectionCallback callback, List<IMoServiceConnection> sensors) {
        this.context = ctx;
        this.callback = callback;
        this.sensors = sensors;
        // requireNonNull makes the constructor fail if the Bluetooth service is missing. The
        // scanner fetched here can be null while Bluetooth is off, so it is fetched again before
        // each use.
        btAdapter = Objects.requireNonNull((BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        btLeScanner = btAdapter.getBluetoothLeScanner();
        executor = Executors.newSingleThreadScheduledExecutor();

        // First tick comes one second after construction and then every second until close shuts
        // the executor down; each tick refreshes the device listing through the callback.
        executor.scheduleAtFixedRate(() -> {
            debugSeconds += 1;
            callback.deviceChanged();
        }, 1, 1, TimeUnit.SECONDS);

        activityDeviceReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both activity-update and transition results come with this action; any other
                // action is only logged.
                if(TextUtils.equals(TRANSITION_ACTION_RECEIVER, intent.getAction())) {
                    if (ActivityRecognitionResult.hasResult(intent)) {
                        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                        // Keeps a readable form of the most probable activity for getJson by
                        // stripping the wrapper text from its toString.
                        debugActivity = result.getMostProbableActivity().toString().replace("DetectedActivity [", "").replace("]", "");
                        // Bicycle counts only above the confidence setting, while vehicle counts
                        // at any confidence: with a setting of 70, bicycle at 65 is ignored but
                        // vehicle at 30 marks driving.
                        if((result.getMostProbableActivity().getConfidence() > callback.getSettings().tpsTourActivityConfidence && result.getMostProbableActivity().getType() == DetectedActivity.ON_BICYCLE) || result.getMostProbableActivity().getType() == DetectedActivity.IN_VEHICLE) {
                            isDriving = true;
                            isDrivingTime = System.currentTimeMillis();
                            changedIsDriving();
                        }
                        callback.deviceChanged();
                    }
                    // One intent can carry transition results as well as activity results, so this
                    // is checked on its own rather than as an else.
                    if (ActivityTransitionResult.hasResult(intent)) {
                        ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                        // Only enter transitions for vehicle and bicycle are requested, so every
                        // event bumps its counter and then counts as a driving signal.
                        for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                            if (event.getActivityType() == DetectedActivity.IN_VEHICLE) {
                                actualProbDriving++;
                            }
                            if (event.getActivityType() == DetectedActivity.ON_BICYCLE) {
                                actualProbBike++;
                            }
                            isDriving = true;
                            isDrivingTime = System.currentTimeMillis();
                            changedIsDriving();
                            callback.deviceChanged();

                            logger.debug(event.toString());
                        }
                    }

                }
                else {
                    logger.error("ActivityRequest: Unsupported action received in myTransitionReceiver class: action=" + intent.getAction());
                }
            }
        };

        // Not exported, but the pendingIntent broadcast is sent under this app's identity, so it
        // still arrives; registering before the requests are made means no early result is missed.
        ContextCompat.registerReceiver(ctx, activityDeviceReciever, new IntentFilter(TRANSITION_ACTION_RECEIVER), ContextCompat.RECEIVER_NOT_EXPORTED);
        setupActivityTransition();
    }

    /**
     * Records the ticker value as the time of the last data and forwards serial and timestamp to
     * the current ride; without a ride only the debug counter and the callback notification
     * happen. Called from leScanCallback and from TirePressureSensor.onSensorDataUpdated.
     */
    public void tpsDataChanged(long serial, long timestamp) {
        debugLastData = debugSeconds;
        if(ride != null) {
            ride.lastTpsReading(serial, timestamp);
        }

        callback.deviceChanged();
    }

    /**
     * Sets the flag directly, so passing false does not end a running ride; only endTour clears
     * the ride.
     */
    public void debug_overrideDriving(boolean isDriving) {
        logger.error("Overriding driving: " + isDriving);
        this.isDriving = isDriving;
        isDrivingTime = System.currentTimeMillis();
        changedIsDriving();
    }

    /**
     * Ignored when no ride is running, and a new ride object starts without the override.
     */
    public void debug_overrideSpeed(double speed) {
        logger.error("Overriding speed: " + speed);
        if(ride != null) {
            ride.overrideSpeed = speed;
        }
    }

    /**
     * Synchronized so the receiver and the debug override cannot both see ride as null and create
     * two rides.
     */
    private synchronized void changedIsDriving() {
        changedIsDrivingPrivate();
    }

    private void changedIsDrivingPrivate() {
        logger.info("Changed is driving: " + isDriving + " ride: " + (ride != null ? "true" : "false"));
        // The scan is started on every driving signal, even while a ride is already running.
        if(isDriving) {
            startTPSScan();
        }

        if(isDriving && ride == null) {
            logger.info("Starting ride");

            // The expiry flags belong to one ride, so they are cleared together with its creation.
            ride = new TirePressureRide(isDrivingTime, callback);
            expiredFirstData = false;
            expiredTimeout = false;
            expiredSpeed = false;

            // Only TirePressureSensor entries are seeded; a sensor with no reading yet passes 0 as
            // its last-seen time.
            for(IMoServiceConnection s : sensors) {
                if(!(s instanceof TirePressureSensor)) {
                    continue;
                }
                TirePressureSensor d = (TirePressureSensor)s;

                // add the last data point of every tire pressure sensor
                long lastSeen = d.getLastSeenDate();
                ride.lastTpsReading(d.getSerialNumber(), lastSeen);
            }
        }
    }

    /**
     * Stops the ticker and the ride's scan before unregistering the receiver and removing activity
     * and transition updates for the stored PendingIntent.
     */
    public void close() {
        executor.shutdown();
        endTour();
        context.unregisterReceiver(activityDeviceReciever);
        ActivityRecognition.getClient(context).removeActivityUpdates(pendingIntent);
        ActivityRecognition.getClient(context).removeActivityTransitionUpdates(pendingIntent);
    }

    /**
     * Requests enter transitions for vehicle and bicycle plus activity updates every 2000 ms, both
     * delivered through the same PendingIntent to the receiver registered in the constructor.
     */
    private void setupActivityTransition() {
        logger.error("Starting ActivityRequest");

        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.IN_VEHICLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        transitions.add(
                new ActivityTransition.Builder()
                        .setActivityType(DetectedActivity.ON_BICYCLE)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build());

        Intent intent = new Intent(TRANSITION_ACTION_RECEIVER);
        // Explicit, so only this app's receiver gets it and the mutable intent cannot be redirected.
        intent.setPackage(context.getPackageName());
        // Mutable because the activity recognition service adds its results to this intent as
        // extras.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

        Task<Void> transitionTask = ActivityRecognition.getClient(context)
                .requestActivityTransitionUpdates(
                        new ActivityTransitionRequest(transitions),
                    pendingIntent);
        transitionTask.addOnSuccessListener(result -> {
            logger.info("Transition request success");
        });
        transitionTask.addOnFailureListener(e -> logger.info("Transition request failed" + e));

        Task<Void> activityTask = ActivityRecognition.getClient(context)
                // detectionIntervalMillis in milliseconds
                .requestActivityUpdates(
                        2000,
                        pendingIntent);
        activityTask.addOnSuccessListener(result -> {
            logger.info("ActivityRequest success");
        });
        // A failed activity request shows up in getJson through debugActivity, while a failed
        // transition request is only logged.
        activityTask.addOnFailureListener(e -> {
            logger.info("ActivityRequest failed");
            debugActivity = "Permission denied";
        });
    }

    /**
     * Builds a status snapshot: ride fields fall back to 0 or false without a ride, and
     * actualProbWalking is fixed at 0. Example: debugSeconds 120 with the last data at 115 gives
     * debugLastSeconds 5.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject result = new JSONObject();

        result.put("actualProbWalking", 0);
        result.put("actualProbBike", actualProbBike);
        result.put("actualProbDriving", actualProbDriving);
        result.put("actualSpeed", ride != null ? ride.currentSpeed : 0);
        result.put("validDrive", ride != null);
        result.put("validFirstDataFound", ride != null ? ride.validFirstDataFound : false);
        result.put("validSecondPointFound", ride != null ? ride.validSecondPointFound : false);
        result.put("validSpeed", ride != null ? ride.validSpeed : false);

        result.put("expiredFirstData", expiredFirstData);
        result.put("expiredTimeout", expiredTimeout);
        result.put("expiredSpeed", expiredSpeed);

        result.put("isGPSRunning", ride != null && ride.isGPSRunning);
        result.put("isDataTransmitted", ride != null && ride.isDataTransmitted);

        result.put("debugSeconds", debugSeconds);
        result.put("debugLastSeconds", debugSeconds - debugLastData);

        result.put("debugActivity", debugActivity);

        return result;
    }

    /**
     * Builds one address filter per device the callback knows, so results come only from those
     * devices, and scans in balanced mode.
     */
    private void startTPSScan() {
        logger.info("Scan started");

        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        List<ScanFilter> filter = new ArrayList<>();
        for(IMoServiceConnection c : callback.getDevices())
        {
            // put all devices to filter
            filter.add(new ScanFilter.Builder().setDeviceAddress(c.getAddress()).build());
        }

        // With Bluetooth off no scan is started, and nothing in this class retries it.
        if(btAdapter.isEnabled()) {
            // Fetched here: the adapter has no scanner while Bluetooth is off, e.g. when this
            // manager was made.
            btLeScanner = btAdapter.getBluetoothLeScanner();
            btLeScanner.startScan(filter, settings, leScanCallback);
        }
    }

    /**
     * Clears the ride and the driving flag so the next driving signal starts a fresh ride; the
     * scan is stopped only while Bluetooth is on.
     */
    public void endTour() {
        ride = null;
        isDriving = false;
        if(btAdapter.isEnabled()) {
            btLeScanner = btAdapter.getBluetoothLeScanner();
            btLeScanner.stopScan(leScanCallback);
        }
    }

    /**
     * Receives results from the filtered scan. It only notes that a TPS advertisement was seen and
     * leaves decoding to TirePressureSensor.
     */
    private final ScanCallback leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord rec = result.getScanRecord();

                if(rec == null) {
                    return;
                }

                // Drops advertisements whose raw bytes match neither TPS format.
                if(TirePressureSensorData.getDataType(rec.getBytes()) == TirePressureSensorData.DataType.NO_TPS) {
                    return;
                }

                // could perhaps use the record capture date
                long now = System.currentTimeMillis();

                // The address with colons removed is parsed as hex; a six-byte Bluetooth address
                // gives at most 48 bits, so longValue keeps it whole and positive.
                // TirePressureSensor.getSerialNumber derives the number the same way, so the ride
                // sees one serial per sensor.
                BigInteger sn = new BigInteger(result.getDevice().getAddress().replace(":", ""), 16);
                long serial = sn.longValue();
                tpsDataChanged(serial, now);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        };
}
