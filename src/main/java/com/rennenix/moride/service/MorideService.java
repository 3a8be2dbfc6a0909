/*
 * Background service that owns every paired unit connection and tire pressure sensor in one shared
 * device list, and drives them from integer-coded messages registered in setupMessageHandlers.
 * Bluetooth broadcasts and the INCOMING_INIT_BLUETOOTH message start the connections; a state-off
 * broadcast or shutdown stops them. Pairing goes from a scanner result id through a single active
 * MoUnitPairingManager, whose status callbacks add the new unit. Persistent events and tour-log
 * records are written to the database and sent one at a time, each waiting for its confirmation
 * before the next goes out. onCreate must load the settings before it builds any connection or
 * sensor.
 */
package com.rennenix.moride.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.datatypes.MBusEventType;
import com.rennenix.moride.datatypes.MBusNodeType;
import com.rennenix.moride.service.ble.EventPluginSerialized;
import com.rennenix.moride.service.ble.MoBlueDevice;
import com.rennenix.moride.service.ble.managers.IMoServiceConnection;
import com.rennenix.moride.service.ble.managers.MoManager;
import com.rennenix.moride.service.ble.managers.MoUnitServiceConnection;
import com.rennenix.moride.service.ble.managers.MoUnitServiceConnectionCallback;
import com.rennenix.moride.service.ble.scanner.IMoScannerCallback;
import com.rennenix.moride.service.ble.scanner.MoScanner;
import com.rennenix.moride.service.ble.scanner.MoUnitPairingManager;
import com.rennenix.moride.service.ble.scanner.MoUnitScannerResult;
import com.rennenix.moride.service.ble.scanner.PairingStatus;
import com.rennenix.moride.service.ble.tps.TirePressureRideManager;
import com.rennenix.moride.service.ble.tps.TirePressureSensor;
import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;
import com.rennenix.moride.service.features.ManualTourLog;
import com.rennenix.moride.service.features.TourLog;
import com.rennenix.service.R;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service behind MoridePlugin. It keeps the known units (MoUnitServiceConnection) and tire
 * pressure sensors, scans and pairs new ones, and answers the messages of MorideServiceConnector
 * through the messenger endpoint of BoundService. Events and tour log data are stored until the
 * plugin confirms them.
 */
@EService
public class MorideService extends BoundService implements MoUnitServiceConnectionCallback,
        IMoScannerCallback, MoUnitPairingManager.IMoUnitPairingCallback {

    /**
     * A record that is stored and sent with its id until the plugin confirms it.
     */
    public interface SaveListItem {
        /**
         * Must be the database key: confirmed deletes by it and compares it with the awaited id.
         */
        Long getId();
        void setId(long id);
    }

    // Incoming messages (MorideServiceConnector)
    public static final int INCOMING_SCAN_START = 1;
    public static final int INCOMING_SHUTDOWN = 2;
    public static final int INCOMING_ENABLE_DEVICE = 3;
    public static final int INCOMING_REMOVE_DEVICE = 4;
    public static final int INCOMING_UNBIND = 5;
    public static final int INCOMING_COMMAND = 7;
    public static final int INCOMING_GET_STATUS = 10;
    public static final int INCOMING_SCAN_STOP = 11;
    public static final int INCOMING_DISABLE_DEVICES = 13;
    public static final int INCOMING_CONFIGURATION = 16;
    public static final int INCOMING_EVENT_CONFIRMED = 18;
    public static final int INCOMING_TOUR_LOG_CONFIRMED = 19;
    public static final int INCOMING_GET_LOG = 20;
    public static final int INCOMING_PAIR_DEVICE = 23;
    public static final int INCOMING_INIT_BLUETOOTH = 24;
    public static final int INCOMING_PAIR_CANCEL = 25;
    public static final int INCOMING_MANUAL_TOUR_START = 26;
    public static final int INCOMING_MANUAL_TOUR_STOP = 27;

    // Outgoing messages
    public static final int OUTGOING_SCAN_RESULT = 1;
    /**
     * Outgoing codes reuse numbers of incoming ones (1, 2, 3, 10, 11), so only the message
     * direction tells them apart.
     */
    public static final int OUTGOING_PAIR_RESULT = 2;
    public static final int OUTGOING_COMMAND_FINISHED = 3;
    public static final int OUTGOING_EVENT = 10;
    public static final int OUTGOING_TOUR_LOG_DATA = 11;
    public static final int OUTGOING_PID_DATA = 12;
    public static final int OUTGOING_STATUS = 90;
    public static final int OUTGOING_STARTED = 91;
    public static final int OUTGOING_SCAN_STOPPED = 93;
    public static final int OUTGOING_PAIRING_CANCELLED = 94;
    public static final int OUTGOING_DEVICE_ENABLED = 96;
    public static final int OUTGOING_DEVICES_DISABLED = 97;
    public static final int OUTGOING_DEVICE_REMOVED = 98;
    public static final int OUTGOING_DEBUG_LOG = 100;
    public static final int OUTGOING_BLUETOOTH_STATE = 101;
    public static final int OUTGOING_CONFIGURATION = 102;

    // Sent by MoridePlugin after a companion association was made
    public static final String ACTION_REGISTERED_WITH_ANDROID = "INCOMING_REGISTERED_WITH_ANDROID";

    /**
     * Id sent with events that are not stored; its confirmation only asks for the oldest stored
     * event.
     */
    private static final long NOT_STORED = -1;
    /**
     * Cap on kept debug lines; adding the 501st drops the oldest.
     */
    private static final int DEBUG_LOG_LINES = 500;

    private static final String channelName = "tourlogging";
    /**
     * Used both to create the channel and to build the notification; on O and above a notification
     * posted to a channel that was never created is not shown.
     */
    public static final String channelId = "tourguide_channel";

    /**
     * All DAOs come from DatabaseHelper; the Long key of the event and tour-log DAOs is what
     * confirmed, sendOldest and getOldest require.
     */
    @OrmLiteDao(helper = DatabaseHelper.class)
    protected RuntimeExceptionDao<MoBlueDevice, String> database;
    @OrmLiteDao(helper = DatabaseHelper.class)
    protected RuntimeExceptionDao<GlobalSettings, Integer> settingsDB;
    @OrmLiteDao(helper = DatabaseHelper.class)
    protected RuntimeExceptionDao<EventPluginSerialized, Long> eventDB;
    @OrmLiteDao(helper = DatabaseHelper.class)
    protected RuntimeExceptionDao<TourLog.TourLogData, Long> tourLogData;
    @OrmLiteDao(helper = DatabaseHelper.class)
    protected RuntimeExceptionDao<TirePressureSensor, Integer> foboDB;

    private final Logger logger = LoggerFactory.getLogger("MorideService");
    /**
     * Guarded by synchronizing on itself, because log is called from background and UI threads
     * alike.
     */
    private final LinkedList<String> debugLog = new LinkedList<>();

    /**
     * One row only: onCreate takes the first stored row or a new default, and later changes mutate
     * this same object.
     */
    protected GlobalSettings settings;
    /**
     * Copy-on-write so loops can remove while iterating (removeExisting) and background commands
     * can read it while the UI thread adds or removes; the same list is handed to the ride manager
     * and returned by getDevices.
     */
    private final List<IMoServiceConnection> devices = new CopyOnWriteArrayList<>();
    private BluetoothAdapter bluetoothAdapter;
    private MoScanner scanner;
    /**
     * Volatile because executeCommand reads it on a background thread while the UI thread sets and
     * clears it; readers copy it to a local first, so the null check and the use see the same
     * object.
     */
    private volatile MoUnitPairingManager pairingManager;
    private TirePressureRideManager rideManager;
    private ManualTourLog manualTourLog;
    /**
     * Only built on O and above; createNotification uses it only under the same version check.
     */
    private NotificationCompat.Builder notificationBuilder;
    /** The stored event sent to the plugin and not yet confirmed: the next one waits for its confirmation. */
    private Long eventAwaited;
    /** The same for tour-log records. */
    private Long tourLogAwaited;

    /**
     * Reacts to adapter changes: on STATE_ON the plugin is told and all connections start; turning
     * off and off both stop them.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields ERROR, which matches no branch and is only logged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            log("Bluetooth state: " + state);
            if (state == BluetoothAdapter.STATE_ON) {
                messengerEndpoint.sendMessage(OUTGOING_BLUETOOTH_STATE, true);
                startConnections();
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                stopConnections();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                messengerEndpoint.sendMessage(OUTGOING_BLUETOOTH_STATE, false);
                stopConnections();
            }
        }
    };

    private final BroadcastReceiver registeredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new companion association: the units check their association again when their
            // connection is set up anew.
            log("Registered with android, restarting unit connections");
            for (IMoServiceConnection device : devices) {
                if (device instanceof MoUnitServiceConnection) {
                    // Stop before start, so a running connection is torn down instead of being
                    // started over itself.
                    device.stop();
                    device.start();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        log("Moride service created");

        // Notification channels exist only from O; IMPORTANCE_LOW keeps the tour-log notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // The settings must exist before any connection, tour log, pid monitor or sensor is
        // built: they read GlobalSettings.instance().
        List<GlobalSettings> storedSettings = settingsDB.queryForAll();
        // A fresh install has no row; the createOrUpdate below writes the default so the next
        // start finds it.
        if (storedSettings.size() == 0) {
            settings = new GlobalSettings();
        } else {
            settings = storedSettings.get(0);
        }
        settingsDB.createOrUpdate(settings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.tour_log);
            // R.drawable.tour_log must be a bitmap resource for this cast to hold.
            Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
            // Tapping opens the app's launch activity; FLAG_ONE_SHOT lets the PendingIntent fire
            // only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_ONE_SHOT);
            // Title and text may still be null here; createNotification shows nothing until both
            // are set.
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(settings.getNotificationTitle())
                    .setContentText(settings.getNotificationText())
                    .setSmallIcon(R.drawable.helmet)
                    .setLargeIcon(bm)
                    .setVibrate(new long[]{0L})
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true);
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The ride manager shares the live device list, so it sees sensors added or removed later.
        rideManager = new TirePressureRideManager(getContext(), this, devices);
        manualTourLog = new ManualTourLog(this);
        scanner = new MoScanner(getContext(), this);

        // Known units and sensors; they connect once the plugin initializes Bluetooth (24) or
        // Bluetooth is turned on.
        for (MoBlueDevice unit : database.queryForAll()) {
            log("Adding unit: " + unit.getAddress() + " serial: " + unit.getSerialNumber());
            MoManager manager = MoManager.getMoManagerForDeviceType(unit.getDeviceType(), getContext());
            // Each unit gets its own MoManager for its device type; nothing is started here.
            devices.add(new MoUnitServiceConnection(manager, unit, this));
        }
        for (TirePressureSensor sensor : foboDB.queryForAll()) {
            log("Adding tps: " + sensor.getAddress());
            // Added to the list before setup, so the ride manager already finds the sensor in the
            // shared list while setting it up.
            devices.add(sensor);
            sensor.setup(getContext(), this, rideManager);
        }

        // Registered after the devices are loaded, so an early STATE_ON broadcast has connections
        // to start.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(registeredReceiver, new IntentFilter(ACTION_REGISTERED_WITH_ANDROID));

        // Last, because the handlers use the scanner, managers and settings built above.
        setupMessageHandlers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log("Received start id " + startId + ": " + intent);
        // The connector puts both texts, or none: args0 is the text, args1 the title.
        if (intent != null && intent.hasExtra(MessengerEndpoint.RESULT_ARG0) && intent.hasExtra(MessengerEndpoint.RESULT_ARG1)) {
            // Stored right away so the texts survive a restart of the service.
            settings.setNotificationText(intent.getStringExtra(MessengerEndpoint.RESULT_ARG0));
            settings.setNotificationTitle(intent.getStringExtra(MessengerEndpoint.RESULT_ARG1));
            settingsDB.createOrUpdate(settings);
        }
        // Runs on every start command; it moves the service to the foreground only once both texts
        // are known.
        createNotification();
        messengerEndpoint.sendMessage(OUTGOING_STARTED, "started");
        //If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log("Moride service destroyed");
        // Pairs with the two registerReceiver calls in onCreate; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(registeredReceiver);
        super.onDestroy();
    }

    @Override
    protected void isReconnected() {
        log("Plugin bound again");
    }

    /**
     * Binds each INCOMING_ code to its handler; arguments arrive in a Bundle under the RESULT_ARG
     * keys, numbered in the order the handler reads them.
     */
    private void setupMessageHandlers() {
        messengerEndpoint.addMessageHandler(INCOMING_SCAN_START, args -> {
            log("Start scan");
            scanner.startScan();
        });
        messengerEndpoint.addMessageHandler(INCOMING_SHUTDOWN, args -> {
            log("Shutdown requested");
            shutdownService();
        });
        messengerEndpoint.addMessageHandler(INCOMING_ENABLE_DEVICE, args ->
                enableDevice(args.getLong(MessengerEndpoint.RESULT_ARG0)));
        messengerEndpoint.addMessageHandler(INCOMING_REMOVE_DEVICE, args ->
                removeDevice(args.getLong(MessengerEndpoint.RESULT_ARG0)));
        messengerEndpoint.addMessageHandler(INCOMING_UNBIND, args -> {
            log("Plugin unbinding");
            // Clearing the awaited ids makes the next stored record or confirmation resend the
            // oldest record: if event 7 was awaited at unbind, the next event stored finds nothing
            // awaited and sends 7 again, because it is still the oldest.
            isConnectedToPlugin = false;
            eventAwaited = null;
            tourLogAwaited = null;
        });
        messengerEndpoint.addMessageHandler(INCOMING_COMMAND, args -> {
            // Layout: ARG0 serial, ARG1 command name, ARG2 request uuid echoed in the reply, ARG3
            // the command's arguments as JSON text.
            long serial = args.getLong(MessengerEndpoint.RESULT_ARG0);
            String command = args.getString(MessengerEndpoint.RESULT_ARG1);
            String uuid = args.getString(MessengerEndpoint.RESULT_ARG2);
            log("Executing: " + command + " on serial " + serial);
            try {
                executeCommand(serial, command, uuid, new JSONObject(args.getString(MessengerEndpoint.RESULT_ARG3)));
            } catch (JSONException e) {
                // No OUTGOING_COMMAND_FINISHED is sent for unparsable arguments, so the caller
                // gets no reply.
                log("Bad command arguments: " + e.getMessage());
            }
        });
        messengerEndpoint.addMessageHandler(INCOMING_GET_STATUS, args -> sendStatus());
        messengerEndpoint.addMessageHandler(INCOMING_SCAN_STOP, args -> {
            log("Stop scan");
            // The scanner's own boolean result is passed on.
            messengerEndpoint.sendMessage(OUTGOING_SCAN_STOPPED, scanner.stopScan());
        });
        messengerEndpoint.addMessageHandler(INCOMING_DISABLE_DEVICES, args -> {
            log("Disable all devices");
            for (IMoServiceConnection device : devices) {
                // Units and sensors alike; the reply is always true.
                device.setEnabled(false);
            }
            messengerEndpoint.sendMessage(OUTGOING_DEVICES_DISABLED, true);
        });
        messengerEndpoint.addMessageHandler(INCOMING_CONFIGURATION, args ->
                settingsSave(args.getString(MessengerEndpoint.RESULT_ARG0)));
        messengerEndpoint.addMessageHandler(INCOMING_EVENT_CONFIRMED, args ->
                eventConfirmed(args.getLong(MessengerEndpoint.RESULT_ARG0)));
        messengerEndpoint.addMessageHandler(INCOMING_TOUR_LOG_CONFIRMED, args ->
                tourLogConfirmed(args.getLong(MessengerEndpoint.RESULT_ARG0)));
        messengerEndpoint.addMessageHandler(INCOMING_GET_LOG, args ->
                messengerEndpoint.sendMessage(OUTGOING_DEBUG_LOG, getDebugLog()));
        messengerEndpoint.addMessageHandler(INCOMING_PAIR_DEVICE, args ->
                pairDevice(args.getInt(MessengerEndpoint.RESULT_ARG0)));
        messengerEndpoint.addMessageHandler(INCOMING_INIT_BLUETOOTH, args -> {
            log("Init bluetooth");
            // The current adapter state is sent first, then connections start and the status
            // follows.
            messengerEndpoint.sendMessage(OUTGOING_BLUETOOTH_STATE, bluetoothAdapter.isEnabled());
            startConnections();
            sendStatus();
        });
        messengerEndpoint.addMessageHandler(INCOMING_PAIR_CANCEL, args -> {
            log("Cancel pairing");
            MoUnitPairingManager pairing = pairingManager;
            if (pairing != null) {
                pairing.cancel();
            }
            // false when no pairing was running.
            messengerEndpoint.sendMessage(OUTGOING_PAIRING_CANCELLED, pairing != null);
        });
        messengerEndpoint.addMessageHandler(INCOMING_MANUAL_TOUR_START, args -> {
            long id = args.getLong(MessengerEndpoint.RESULT_ARG0);
            log("Start manual tour " + id);
            manualTourLog.startTour(id);
        });
        messengerEndpoint.addMessageHandler(INCOMING_MANUAL_TOUR_STOP, args -> {
            long id = args.getLong(MessengerEndpoint.RESULT_ARG0);
            log("Stop manual tour " + id);
            manualTourLog.stopTour(id);
        });
    }

    private void startConnections() {
        log("Starting all connections");
        for (IMoServiceConnection device : devices) {
            device.start();
        }
    }

    private void stopConnections() {
        log("Stopping all connections");
        for (IMoServiceConnection device : devices) {
            device.stop();
        }
    }

    /**
     * Returns the first device with that serial number, or null; sensors are searched too.
     */
    private IMoServiceConnection findDevice(long serialNumber) {
        for (IMoServiceConnection device : devices) {
            if (device.getSerialNumber() == serialNumber) {
                return device;
            }
        }
        return null;
    }

    /**
     * Replies true only when the serial number was found; the device is enabled before start.
     */
    private void enableDevice(long serialNumber) {
        log("Requested enable for: " + serialNumber);
        IMoServiceConnection device = findDevice(serialNumber);
        if (device != null) {
            device.setEnabled(true);
            device.start();
        }
        messengerEndpoint.sendMessage(OUTGOING_DEVICE_ENABLED, device != null);
    }

    private void removeDevice(long serialNumber) {
        log("Requested remove of: " + serialNumber);
        IMoServiceConnection device = findDevice(serialNumber);
        if (device != null) {
            // Removed from the list first, so status sent afterwards no longer lists it.
            devices.remove(device);
            device.setDeleted();
        }
        messengerEndpoint.sendMessage(OUTGOING_DEVICE_REMOVED, device != null);
    }

    /**
     * A unit or sensor paired again replaces the one kept for the same address or serial number.
     */
    private void removeExisting(String address, long serialNumber) {
        // Either match removes, and several devices may go: pairing address aa:bb with serial 42
        // removes a kept AA:BB as well as any other device with serial 42. The address must not be
        // null.
        for (IMoServiceConnection device : devices) {
            if (address.equalsIgnoreCase(device.getAddress()) || device.getSerialNumber() == serialNumber) {
                log("Replacing existing device: " + device.getAddress());
                devices.remove(device);
                device.setDeleted();
            }
        }
    }

    /**
     * Pairs the scanner result with this id. Unknown ids and device types without a manager get a
     * finished Error reply. Tire pressure sensors are stored and set up here directly. Units start
     * an asynchronous pairing whose steps come back in handlePairingStatusChanged.
     */
    private void pairDevice(int id) {
        log("Pair device: " + id);
        MoUnitScannerResult result = scanner.getResultById(id);
        if (result == null) {
            JSONObject error = new JSONObject();
            try {
                error.put("id", id);
                error.put("status", PairingStatus.Error);
            } catch (JSONException e) {
            }
            sendPairResult(error.toString(), true);
            return;
        }

        if (result.getDeviceType() == MBusNodeType.DEV_TYPE_TPS_FRONT) {
            // Sensors need no pairing: the serial number is the address
            removeExisting(result.getAddress(), result.getSerial());
            TirePressureSensor sensor = new TirePressureSensor();
            sensor.setAddress(result.getAddress());
            // Stored before it joins the list, so a restart loads it again in onCreate.
            foboDB.create(sensor);
            devices.add(sensor);
            sensor.setup(getContext(), this, rideManager);
            result.setProgress(PairingStatus.Paired);
            // A sensor result is finished at once, with no intermediate steps.
            sendPairResult(result.toJSON(), true);
            sendStatus();
            return;
        }

        MoManager manager = MoManager.getMoManagerForDeviceType(result.getDeviceType(), getContext());
        if (manager == null) {
            log("No manager for device type " + result.getDeviceType());
            result.setProgress(PairingStatus.Error);
            sendPairResult(result.toJSON(), true);
            return;
        }
        // Only one pairing runs at a time; callbacks of the cancelled one are told apart by their
        // scanner result.
        if (pairingManager != null) {
            pairingManager.cancel();
        }
        // Its constructor starts the pairing; every step comes back in handlePairingStatusChanged.
        pairingManager = MoUnitPairingManager.getForManager(manager, result, this);
    }

    /**
     * ARG0 carries the result JSON, ARG1 whether this is the last step for it.
     */
    private void sendPairResult(String json, boolean finished) {
        Bundle args = new Bundle();
        args.putString(MessengerEndpoint.RESULT_ARG0, json);
        args.putBoolean(MessengerEndpoint.RESULT_ARG1, finished);
        messengerEndpoint.sendMessage(OUTGOING_PAIR_RESULT, args);
    }

    /**
     * REUSE runs the body directly when already on the UI thread and posts it there otherwise, so
     * list and field changes happen on one thread.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void handlePairingStatusChanged(MoUnitScannerResult result) {
        log("Pairing status: " + result.toJSON());
        PairingStatus status = result.getProgress();
        boolean finished = status == PairingStatus.Paired || status == PairingStatus.Error;

        MoUnitPairingManager pairing = pairingManager;
        // The identity check ignores a late Paired from a cancelled pairing, which would otherwise
        // store and connect a unit the plugin moved away from.
        if (status == PairingStatus.Paired && pairing != null && pairing.getScannerResult() == result) {
            removeExisting(result.getAddress(), result.getSerial());
            MoBlueDevice unit = new MoBlueDevice();
            unit.setSerialNumber(result.getSerial());
            unit.setDeviceType(result.getDeviceType());
            unit.setAddress(result.getAddress());
            database.createOrUpdate(unit);

            // A manager of its own: the pairing manager's thread closes the one it paired with
            MoManager manager = MoManager.getMoManagerForDeviceType(result.getDeviceType(), getContext());
            MoUnitServiceConnection connection = new MoUnitServiceConnection(manager, unit, this);
            devices.add(connection);
            // Started at once, unlike units loaded in onCreate, which wait for Bluetooth init.
            connection.start();
        }

        // Only the current pairing is cleared: if A was cancelled for B and A reports Error,
        // pairingManager stays B, though A's Error is still sent with finished true.
        if (finished && pairing != null && pairing.getScannerResult() == result) {
            pairingManager = null;
        }

        sendPairResult(result.toJSON(), finished);

        if (status == PairingStatus.Paired) {
            sendStatus();
        }
    }

    /**
     * Runs off the UI thread; the listener may answer later from another thread and echoes serial,
     * command and uuid so the plugin can match the reply.
     */
    @Background
    protected void executeCommand(long serial, String command, String uuid, JSONObject args) {
        ICommandListener listener = (manager, commandResult, response) ->
                sendCommandFinished(serial, command, uuid, response);

        // While a unit pairs, its commands (blueGetPairingInfo, bluePair) go to the pairing manager
        MoUnitPairingManager pairing = pairingManager;
        // Routed by the serial of the result being paired, which is not in the device list yet.
        if (pairing != null && pairing.getScannerResult().getSerial() == serial) {
            pairing.executeCommand(command, args, listener);
            return;
        }

        IMoServiceConnection device = findDevice(serial);
        if (device != null) {
            device.executeCommand(command, args, listener);
            return;
        }

        log("Command for unknown serial number: " + serial);
        JSONObject error = new JSONObject();
        try {
            error.put("error", "unknown serial number");
        } catch (JSONException e) {
        }
        // An unknown serial still gets a reply, with an error body, so the caller is not left
        // waiting.
        sendCommandFinished(serial, command, uuid, error);
    }

    private void sendCommandFinished(long serial, String command, String uuid, JSONObject response) {
        Bundle args = new Bundle();
        args.putLong(MessengerEndpoint.RESULT_ARG0, serial);
        args.putString(MessengerEndpoint.RESULT_ARG1, command);
        args.putString(MessengerEndpoint.RESULT_ARG2, uuid);
        args.putString(MessengerEndpoint.RESULT_ARG3, response.toString());
        messengerEndpoint.sendMessage(OUTGOING_COMMAND_FINISHED, args);
    }

    /**
     * One entry per device in list order, plus the manual tour; if building fails it is logged and
     * nothing is sent.
     */
    private void sendStatus() {
        try {
            JSONObject status = new JSONObject();
            JSONArray pairedDevices = new JSONArray();
            for (IMoServiceConnection device : devices) {
                pairedDevices.put(device.getStatus());
            }
            status.put("pairedDevices", pairedDevices);
            status.put("manualTour", manualTourLog.getManualTour());
            messengerEndpoint.sendMessage(OUTGOING_STATUS, status);
        } catch (JSONException e) {
            log("Could not build status: " + e.getMessage());
        }
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    protected void shutdownService() {
        log("Shutting down");
        // Connections stop before the ride manager closes, so no sensor still feeds it.
        stopConnections();
        scanner.stopScan();
        rideManager.close();
        // Only O and above can have entered the foreground through createNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
        stopSelf();
    }

    /*
     * Events and tour log data
     */
    @Background
    public void eventReceived(IMoServiceConnection connection, MBusEvent event) {
        // Persistent events are kept until the plugin confirms them, the others are sent at once
        if (event.getEventType().value() < MBusEventType.EVENT_NOPERSISTANT.value()) {
            // Event types below EVENT_NOPERSISTANT are stored. The row is written before the lock;
            // inside it a send happens only when nothing is awaited, so one stored event is in
            // flight at a time. Events 5 and 6 in a row: 5 is sent and awaited, 6 only stored;
            // confirming 5 sends 6.
            eventDB.create(new EventPluginSerialized(connection.getSerialNumber(), event.toJson()));
            // Same monitor as eventConfirmed; @Background calls can run concurrently, and both
            // read and write eventAwaited.
            synchronized (eventDB) {
                if (eventAwaited == null) {
                    eventAwaited = sendOldest(eventDB, this::sendStoredEvent);
                }
            }
        } else {
            // Sent straight away with id -1; nothing is kept to resend.
            sendEvent(connection.getSerialNumber(), NOT_STORED, event.toJson());
        }
    }

    @Background
    protected void eventConfirmed(long id) {
        synchronized (eventDB) {
            eventAwaited = confirmed(eventDB, eventAwaited, id, this::sendStoredEvent);
        }
    }

    private void sendStoredEvent(EventPluginSerialized event) {
        sendEvent(event.serialNumber, event.getId(), event.xml);
    }

    /**
     * Layout: ARG0 serial, ARG1 stored id or -1, ARG2 event JSON.
     */
    private void sendEvent(long serialNumber, long id, String json) {
        Bundle args = new Bundle();
        args.putLong(MessengerEndpoint.RESULT_ARG0, serialNumber);
        args.putLong(MessengerEndpoint.RESULT_ARG1, id);
        args.putString(MessengerEndpoint.RESULT_ARG2, json);
        messengerEndpoint.sendMessage(OUTGOING_EVENT, args);
    }

    @Background
    public void tourLogDataReceived(TourLog.TourLogData data) {
        // Same scheme as events: stored first, then sent only if no record is awaited.
        tourLogData.create(data);
        synchronized (tourLogData) {
            if (tourLogAwaited == null) {
                tourLogAwaited = sendOldest(tourLogData, this::sendTourLogData);
            }
        }
    }

    @Background
    protected void tourLogConfirmed(long id) {
        synchronized (tourLogData) {
            tourLogAwaited = confirmed(tourLogData, tourLogAwaited, id, this::sendTourLogData);
        }
    }

    /**
     * ARG1 is the stored id the plugin must confirm with.
     */
    private void sendTourLogData(TourLog.TourLogData data) {
        Bundle args = new Bundle();
        args.putLong(MessengerEndpoint.RESULT_ARG0, data.serialNumber);
        args.putLong(MessengerEndpoint.RESULT_ARG1, data.getId());
        args.putString(MessengerEndpoint.RESULT_ARG2, data.json);
        messengerEndpoint.sendMessage(OUTGOING_TOUR_LOG_DATA, args);
    }

    /**
     * The page confirmed a record: it is deleted, and unless another one is still awaited the oldest record left
     * is sent; the id awaited now.
     */
    private <T extends SaveListItem> Long confirmed(RuntimeExceptionDao<T, Long> dao, Long awaited, long id, Consumer<T> send) {
        // Awaited 7, confirm 7: 7 is deleted and the oldest left, say 8, is sent and returned.
        // Confirm 3 while 7 awaited: 3 is deleted, 7 stays awaited, nothing is sent. Confirm -1
        // with nothing awaited: nothing is deleted and the oldest is sent.
        if (id != NOT_STORED) {
            dao.deleteById(id);
        }
        // awaited is tested for null before it is unboxed for the comparison.
        return awaited == null || awaited == id ? sendOldest(dao, send) : awaited;
    }

    /** Sends the oldest stored record, if any; its id, awaited until the page confirms it. */
    private <T extends SaveListItem> Long sendOldest(RuntimeExceptionDao<T, Long> dao, Consumer<T> send) {
        T oldest = getOldest(dao);
        if (oldest == null) {
            return null;
        }
        send.accept(oldest);
        return oldest.getId();
    }

    private <T extends SaveListItem> T getOldest(RuntimeExceptionDao<T, Long> dao) {
        try {
            // Oldest means lowest value in the id column; queryForFirst yields null on an empty
            // table, which sendOldest passes on as nothing awaited.
            return dao.queryBuilder().orderBy("id", true).queryForFirst();
        } catch (SQLException e) {
            log("Could not read stored records: " + e.getMessage());
            return null;
        }
    }

    /**
     * PID data is sent immediately and never stored.
     */
    @Override
    public void pidDataReceived(IMoServiceConnection sender, MBusPidData data) {
        Bundle args = new Bundle();
        args.putLong(MessengerEndpoint.RESULT_ARG0, sender.getSerialNumber());
        args.putString(MessengerEndpoint.RESULT_ARG1, data.toJson());
        messengerEndpoint.sendMessage(OUTGOING_PID_DATA, args);
    }

    /*
     * Scanner
     */
    @Override
    public void scanResultFound(MoUnitScannerResult result) {
        // Each result goes out as found; pairDevice looks it up again by id.
        messengerEndpoint.sendMessage(OUTGOING_SCAN_RESULT, result.toJSON());
    }

    @Override
    public void onScanFailed(int errorCode) {
        log("Scan failed: " + errorCode);
    }

    /*
     * Connection callback
     */
    @Override
    public GlobalSettings getSettings() {
        // The same object settingsSave changes, so callers see later changes without asking again.
        return settings;
    }

    @Override
    public RuntimeExceptionDao<MoBlueDevice, String> getMoUnitDatabase() {
        return database;
    }

    @Override
    public RuntimeExceptionDao<TirePressureSensor, Integer> getTpsDatabase() {
        return foboDB;
    }

    @Override
    public List<IMoServiceConnection> getDevices() {
        // The live list, not a copy: changes made through it change the service's own list.
        return devices;
    }

    @Override
    public TirePressureRideManager getTpsRideManager() {
        return rideManager;
    }

    @Override
    public void deviceChanged() {
        // Sent only while a plugin is bound; INCOMING_UNBIND clears the flag.
        if (isConnectedToPlugin) {
            sendStatus();
        }
    }

    /*
     * Settings and notification
     */
    private void settingsSave(String jsonSetup) {
        log("Settings: " + jsonSetup);
        try {
            JSONObject obj = new JSONObject(jsonSetup);
            if (obj.has("voiceEnabled")) {
                settings.setVoiceEnabled(obj.getInt("voiceEnabled") > 0);
            }
            if (obj.has("voiceName")) {
                settings.setVoiceName(obj.getString("voiceName"));
            }
            if (obj.has("tracking")) {
                settings.setTracking(obj.getInt("tracking"));
            }
            if (obj.has("tpsTourFirstPointDetectionTime")) {
                settings.tpsTourFirstPointDetectionTime = obj.getInt("tpsTourFirstPointDetectionTime");
            }
            if (obj.has("tpsTourSecondPointDetectionHoldOff")) {
                settings.tpsTourSecondPointDetectionHoldOff = obj.getInt("tpsTourSecondPointDetectionHoldOff");
            }
            if (obj.has("tpsTourTimeout")) {
                settings.tpsTourTimeout = obj.getInt("tpsTourTimeout");
            }
            if (obj.has("tpsTourActivitySpeed")) {
                settings.tpsTourActivitySpeed = obj.getInt("tpsTourActivitySpeed");
            }
            if (obj.has("tpsTourActivityTimeoutSpeed")) {
                settings.tpsTourActivityTimeoutSpeed = obj.getInt("tpsTourActivityTimeoutSpeed");
            }
            if (obj.has("tpsTourActivityTimeoutSpeedDuration")) {
                settings.tpsTourActivityTimeoutSpeedDuration = obj.getInt("tpsTourActivityTimeoutSpeedDuration");
            }
            if (obj.has("tpsTourActivityConfidence")) {
                settings.tpsTourActivityConfidence = obj.getInt("tpsTourActivityConfidence");
            }
            boolean changed = false;
            if (obj.has("notificationText")) {
                changed = settings.setNotificationText(obj.getString("notificationText"));
            }
            if (obj.has("notificationTitle")) {
                // OR-ed so either change counts: unchanged text (false) plus a new title (true)
                // gives true.
                changed |= settings.setNotificationTitle(obj.getString("notificationTitle"));
            }
            settingsDB.createOrUpdate(settings);
            if (changed) {
                createNotification();
            }

            // The received object is echoed back with success set to 1.
            obj.put("success", 1);
            messengerEndpoint.sendMessage(OUTGOING_CONFIGURATION, obj);
        } catch (JSONException ex) {
            log("Bad configuration: " + ex.getMessage());
            messengerEndpoint.sendMessage(OUTGOING_CONFIGURATION, "");
        }
    }

    /**
     * Needs both texts and O or above. The same id 1 is used for notify and startForeground, so
     * the foreground notification replaces the posted one.
     */
    private void createNotification() {
        if (settings.getNotificationTitle() != null && settings.getNotificationText() != null &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder.setContentText(settings.getNotificationText());
            notificationBuilder.setContentTitle(settings.getNotificationTitle());
            Notification notification = notificationBuilder.build();
            if (mNotifyManager != null) {
                mNotifyManager.notify(1, notification);
                log("Notification moving to foreground");
                startForeground(1, notification);
            }
        } else {
            log("Notification not shown: \"" + settings.getNotificationTitle() +
                    "\"  \"" + settings.getNotificationText() + "\" " + Build.VERSION.SDK_INT);
        }
    }

    /*
     * Debug log
     */
    private void log(String message) {
        // A new SimpleDateFormat per call, since the class is not thread-safe and log is called
        // from several threads.
        logger.info(message);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message;
        synchronized (debugLog) {
            debugLog.add(line);
            if (debugLog.size() > DEBUG_LOG_LINES) {
                debugLog.removeFirst();
            }
        }
    }

    private String getDebugLog() {
        synchronized (debugLog) {
            // Oldest line first, at most DEBUG_LOG_LINES lines.
            return String.join("\n", debugLog);
        }
    }
}
