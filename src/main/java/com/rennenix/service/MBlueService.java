/*
 * Runs as a long-lived Android service that keeps the list of known Bluetooth units and tire
 * pressure sensors, stores them through ORMLite, and reports their state, events, command progress
 * and settings to the app through broadcasts limited to its own package. onCreate loads the single
 * settings row and builds the foreground notification, then hands Bluetooth setup and device
 * loading to createBG on a background thread. Requests arrive as INCOMMING broadcasts whose int
 * action extra is dispatched in handleMessage. The service also attaches itself as a plugin to
 * every device in addDevice, so device callbacks come back through the IBlueDevicePlugin
 * overrides.
 */
package com.rennenix.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.rennenix.munitbluelibs.Commands.ICommandListener;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusEventType;
import com.rennenix.munitbluelibs.MBus.MBusNodeType;
import com.rennenix.munitbluelibs.MBus.MBusPidData;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.IBlueDevicePlugin;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.munitbluelibs.Model.MBlueDevice;
import com.rennenix.munitbluelibs.VersionLibs;
import com.rennenix.service.plugins.ErrorPlugin;
import com.rennenix.service.plugins.EventAudioPlugin;
import com.rennenix.service.plugins.KeylessGoPlugin;
import com.rennenix.service.plugins.Tour;
import com.rennenix.service.plugins.TourLogPlugin;
import com.rennenix.service.plugins.TourPosition;
import com.rennenix.service.scanner.MUnitScanner;
import com.rennenix.service.tps.TirePressureSensor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.Receiver;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.ormlite.annotations.OrmLiteDao;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the service and a plugin: addDevice adds this instance to each device, so connection
 * changes, events and settings changes reported by devices are handled by the overridden plugin
 * methods below.
 */
@EService
public class MBlueService extends Service implements IBlueDevicePlugin {

    // Service start and scan result intents
    public static final String ACTION_START_SERVICE = "com.rennenix.service.START_SERVICE";
    /**
     * Broadcast on every onStartCommand, not only the first, so listeners can treat it as "service
     * is running now".
     */
    public static final String ACTION_SERVICE_STARTED = "com.rennenix.service.SERVICE_STARTED";
	public static final String ACTION_SCAN_RESULT = "com.rennenix.service.ACTION_SCAN_RESULT";

    // Intents sent from me
	public static final String ACTION_GATT_COMMAND_FINISHED =
			"com.rennenix.service.ACTION_GATT_COMMAND_FINISHED";
	public static final String ACTION_GATT_COMMAND_PROGRESS =
			"com.rennenix.service.ACTION_GATT_COMMAND_PROGRESS";
    public static final String ACTION_GATT_STATUS =
            "com.rennenix.service.STATUS";
    public static final String ACTION_GATT_STATUS_ALL =
            "com.rennenix.service.STATUS_ALL";
    public static final String ACTION_GATT_EVENT_RECIEVED =
            "com.rennenix.service.EVENT_RECIEVED";
	public static final String ACTION_GATT_NOTIFICATION =
			"com.rennenix.service.STATUS_NOTIFICATIONS";
	public static final String ACTION_GATT_DEVICE_CONNECTION_CHANGED =
			"com.rennenix.service.ACTION_GATT_DEVICE_CONNECTION_CHANGED";


	/**
	 * Extra keys shared by incoming and outgoing intents; their meaning depends on the action,
	 * e.g. ARG0 carries a serial number for most device requests but a JSON string for status
	 * replies.
	 */
	public static final String RESULT_ARG0 = "args0";
	public static final String RESULT_ARG1 = "args1";
	public static final String RESULT_ARG2 = "args2";

	// Incoming
	public static final String INCOMMING = "com.rennenix.service.INCOMMING";
	/**
	 * The int extra under this key selects one of the codes below; codes not listed in
	 * handleMessage's switch are ignored without a reply.
	 */
	public static final String INCOMMING_ACTION = "action";

	public static final int INCOMMING_SCAN_START = 1;
	public static final int INCOMMING_SHUTDOWN = 2;
	public static final int INCOMMING_ADD_MUNIT = 3;
	public static final int INCOMMING_REMOVE_MUNIT = 4;

	public static final int INCOMMING_COMMAND = 7;

	public static final int INCOMMING_GET_STATUS = 9;
	public static final int INCOMMING_GET_STATUS_ALL = 10;

	public static final int INCOMMING_DISABLE_MUNITS = 13;
	public static final int INCOMMING_CONFIGURATION = 16;

	public static final int INCOMMING_EVENT_BEGIN_SENDING = 17;
	public static final int INCOMMING_EVENT_CONFIRMED = 18;
	public static final int INCOMMING_CONFIGURATION_GET=19;


    private static final String TAG = MBlueService.class.getSimpleName();
	private BluetoothAdapter mBluetoothAdapter;
	private MUnitScanner mUnitScanner;
	/**
	 * Copy-on-write, so the for-each loops here walk a snapshot and keep going while addDevice and
	 * removeDevice change the list from receivers or background threads.
	 */
	private List<IBlueDevice> mUnitConnections = new CopyOnWriteArrayList<IBlueDevice>();
	/**
	 * MBlueDevice rows are keyed by a String id; munitChanged checks that id with the device
	 * address, so the address is the row key.
	 */
	@OrmLiteDao(helper = DatabaseHelper.class)
    protected static RuntimeExceptionDao<MBlueDevice, String> database;
	@OrmLiteDao(helper = DatabaseHelper.class)
    protected static RuntimeExceptionDao<GlobalSettings, Integer> settingsDB;
	@OrmLiteDao(helper = DatabaseHelper.class)
   protected static RuntimeExceptionDao<TirePressureSensor, Integer> foboDB;
	@OrmLiteDao(helper = DatabaseHelper.class)
    protected static RuntimeExceptionDao<MBusEvent, Integer> eventDB;

	/**
	 * Only handed on to each TourLogPlugin created in addDevice; the service itself never queries
	 * them.
	 */
	@OrmLiteDao(helper = DatabaseHelper.class)
    protected RuntimeExceptionDao<Tour, Long> tourDB;
	@OrmLiteDao(helper = DatabaseHelper.class)
    protected RuntimeExceptionDao<TourPosition, Long> tourPositionDB;

    /**
     * The one GlobalSettings row, loaded in onCreate and shared by reference with every
     * TourLogPlugin and EventAudioPlugin, so edits in settingsSave are seen by them without
     * re-creation; written back by settingsChanged.
     */
    protected GlobalSettings settings;
    /**
     * Bound to the looper of the thread that ran onCreate; used only to delay shutdown.
     */
    private Handler handler;

    private static final String channelName = "tourlogging";
    public static final String channelId = "tourguide_channel";
    /**
     * Built only on API 26 and above; createNotification reads it only under the same version
     * check, so it stays null on older systems.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        Log.i(TAG, "Bluetooth Service Initialized: Received start id " + startId + ": " + intent);
        Intent serviceStarted = new Intent(ACTION_SERVICE_STARTED);
        serviceStarted.setPackage(getPackageName());
        sendBroadcast(serviceStarted);
        createNotification();
        //If we get killed, after returning from here, restart
        return START_STICKY;
    }
	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

	/**
	 * Connects every known device only on the TURNING_ON to ON transition, which createBG also
	 * fakes when the adapter is already on; TURNING_OFF disconnects all. Other transitions, such
	 * as OFF to TURNING_ON, do nothing.
	 */
	@Receiver(actions = BluetoothAdapter.ACTION_STATE_CHANGED)
    protected void bluetoothEnabledEventRecieved(@Receiver.Extra(BluetoothAdapter.EXTRA_STATE) int state,
												 @Receiver.Extra(BluetoothAdapter.EXTRA_PREVIOUS_STATE) int prevState) {
    	Log.d(TAG,"State: " + state + " previous: " + prevState);
		if (state == BluetoothAdapter.STATE_ON && prevState == BluetoothAdapter.STATE_TURNING_ON) {

			// Bluetooth was turned on either by the user selecting to turn on bluetooth, or it
			// was already turned on when the service was started

            Log.d(TAG, "Starting monitoring of all devices");
			// Connect to all known devices
			for (int i = 0; i < mUnitConnections.size(); i++) {
				mUnitConnections.get(i).connect();
			}
		} else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
			Log.d(TAG, "Received bluetooth disconnect");
			for (IBlueDevice unit : mUnitConnections) {
				unit.disconnect();
			}
		}
    }

	@Override
	@SuppressLint("WrongConstant")
	public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Bluetooth Service Initialized");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            if(notificationManager != null){
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // Uses the first stored row or a fresh default; createOrUpdate then guarantees a stored
        // row, so later settingsChanged calls update that same row.
        List<GlobalSettings> storedSettings = settingsDB.queryForAll();
        if(storedSettings.size() == 0){
            settings = new GlobalSettings();
        } else {
            settings = storedSettings.get(0);
        }
        settingsDB.createOrUpdate(settings);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Context context = getApplicationContext();
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.tour_log);
            // The large icon is taken from the bitmap behind the drawable resource.
            Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
            PackageManager pm = getPackageManager();
            // The content intent opens the launch activity of the package named here, so tapping
            // the notification brings that app forward.
            Intent launchIntent = pm.getLaunchIntentForPackage("com.rennenix.mapp");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(settings.getNotificationTitle())
                    .setContentText(settings.getNotificationText())
                    .setSmallIcon(R.drawable.helmet)
                    .setLargeIcon(bm)
                    .setVibrate(new long[]{0L})
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true);
            // Posting here puts the service in the foreground while still in onCreate, before
            // onStartCommand posts it again.
            createNotification();

        }

        Log.i(TAG, "Bluetooth Service Going to background");
        handler = new Handler(Looper.myLooper());
        // Runs through the annotation-generated background executor, so the database queries and
        // device setup below do not block onCreate.
        createBG();
    }

    @Background
    public void createBG(){
		final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		/*
		 * Intialize BT, load known devices, set up scanner
		 */
		if (mBluetoothAdapter == null && mBluetoothManager != null) {
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "Can't find bluetooth adapter");
				return;
			}

			List<MBlueDevice> allDevs = database.queryForAll();
			for (MBlueDevice unit : allDevs) {
				// Rows without an address or with serial 0 cannot be matched to a device and are
				// deleted rather than loaded.
				if (unit.getAddress() == null || unit.getAddress().length() == 0 || unit.getSerialNumber() == 0) {
					Log.d(TAG, "Deleting rogue munit: " + unit.getAddress() + " serial: " + unit.getSerialNumber());
					database.delete(unit);
				}
				else if (unit.getDeviceType() == MBusNodeType.DEV_TYPE_DUMMY || unit.getAddress().matches("-?\\d+")) {
					Log.d(TAG, "Deleting dummy device from database, not needed " + unit.getSerialNumber());
					database.delete(unit);
				}
				else {
					Log.d(TAG, "Adding munit: " + unit.getAddress() );
					addDevice(unit);
					// The Bluetooth layer is attached only after addDevice has stored the unit,
					// attached its plugins and listed it.
					unit.setUp(new AndroidBluetoothDevice(this, unit));
				}
			}

			List<TirePressureSensor> allTps = foboDB.queryForAll();
			for (TirePressureSensor unit : allTps) {
				if (unit.getAddress() == null || unit.getAddress().length() == 0 ) {
					Log.d(TAG, "Deleting rogue tps: " + unit.getAddress());
					foboDB.delete(unit);
				} else {
					Log.d(TAG, "Adding tps: " + unit.getAddress() );
					addDevice(unit);
					unit.setup(this);
				}
			}

			// startScan depends on this field, which stays unset until all stored devices are
			// loaded.
			mUnitScanner = new MUnitScanner(mBluetoothAdapter, this);

			// If Bluetooth is already on, connect to the known devices
			if (mBluetoothAdapter.isEnabled()) {
				// Fakes the enable transition so the receiver's connect branch runs for devices
				// loaded while Bluetooth was already on.
				bluetoothEnabledEventRecieved(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON);
			}

		}
	}

	public Context getContext() {
		return getBaseContext().getApplicationContext();
	}

	/**
	 * Any listed device with the same address (case ignored, so "aa:bb" equals "AA:BB") or the
	 * same serial is removed first, deleted from its table and reported as removed; the new unit
	 * is then stored, given its plugins and appended. Removing inside the loop works because the
	 * copy-on-write list is iterated as a snapshot.
	 */
	public void addDevice(IBlueDevice unit) {
		for (IBlueDevice dup : mUnitConnections) {
			if (dup.getAddress().compareToIgnoreCase(unit.getAddress()) == 0) {
				Log.d(TAG, "Removing existing device");
				removeDevice(dup);
			}
			if (dup.getSerialNumber() == unit.getSerialNumber()) {
				Log.d(TAG, "Deleting duplicate device from database:" + unit);
				removeDevice(dup);
			}

		}
		// Store in database
		if (unit instanceof MBlueDevice)
			database.createOrUpdate((MBlueDevice) unit);
		if (unit instanceof TirePressureSensor)
			foboDB.createOrUpdate((TirePressureSensor) unit);

		// Attach plugins to this unit
		if (unit instanceof MBlueDevice) {
			MBlueDevice mbUnit = (MBlueDevice) unit;
			mbUnit.addPlugin(this);
			ErrorPlugin err = new ErrorPlugin();
			mbUnit.addPlugin(err);
			TourLogPlugin tp = new TourLogPlugin(mbUnit, this, settings, tourDB, tourPositionDB);
			mbUnit.addPlugin(tp);
			mbUnit.addPlugin(new KeylessGoPlugin(mbUnit));
			mbUnit.addPlugin(new EventAudioPlugin(settings, this));
		}
		else if (unit instanceof TirePressureSensor) {
			unit.addPlugin(this);
			unit.addPlugin(new EventAudioPlugin(settings, this));
		}
		mUnitConnections.add(unit);
	}

	/**
	 * The unit is told it was deleted before its row goes and before the removal broadcast; it
	 * leaves the list last, so it is still listed while reportConnectionStatusChanged runs.
	 */
	protected void removeDevice(IBlueDevice unit) {
		long serialnumber =  unit.getSerialNumber();
		Log.d(TAG, "******** Removing Device " + serialnumber + " from Database **************");
		unit.deleted();
		if (unit instanceof TirePressureSensor)
			foboDB.delete((TirePressureSensor) unit);
		if (unit instanceof MBlueDevice)
			database.delete((MBlueDevice) unit);
		reportConnectionStatusChanged(unit, MBlueConnectionState.STATE_ERROR_REMOVED);
		mUnitConnections.remove(unit);
	}

	@Background
	protected void executeCommand(long serialNumber, String command, JSONObject obj) {
		for (int i = 0; i < mUnitConnections.size(); i++) {
			IBlueDevice unit = mUnitConnections.get(i);
			if (mUnitConnections.get(i).getSerialNumber() == serialNumber) {
				unit.executeCommand(command, obj, new ICommandListener() {
					@Override
					public void reportProgressChanged(IBlueDevice unit, JSONObject status,
													  int percent) {
						Intent intent = new Intent(ACTION_GATT_COMMAND_PROGRESS);
						intent.setPackage(getPackageName());
						intent.putExtra(MBlueService.RESULT_ARG0, unit.getSerialNumber());
						intent.putExtra(MBlueService.RESULT_ARG1, status.toString());
						intent.putExtra(MBlueService.RESULT_ARG2, percent);
						sendBroadcast(intent);
					}

					@Override
					public void reportCommandFinished(IBlueDevice unit, JSONObject obj) {
						Intent intent = new Intent(ACTION_GATT_COMMAND_FINISHED);
						intent.setPackage(getPackageName());
						intent.putExtra(MBlueService.RESULT_ARG0, unit.getSerialNumber());
						intent.putExtra(MBlueService.RESULT_ARG1, obj.toString());
						sendBroadcast(intent);
					}
				});
			}
		}
	}

	/**
	 * Addresses of enabled devices are passed as an ignore list, so only new or disabled devices
	 * are reported by the scanner.
	 */
	private void startScan(MBusNodeType deviceFilter) {
		// Make list of addresses that are already added
		List<String> addressFilter = new ArrayList<String>();
		for (IBlueDevice dev : mUnitConnections) {
			if (dev.isEnabled()) {
				Log.i(TAG, "Added to ignore list: " + dev.getAddress());
				addressFilter.add(dev.getAddress());
			}
		}
		mUnitScanner.startScan(deviceFilter, addressFilter);
	}

	/**
	 * Builds one status object per listed device into an array sent as indented JSON text; with no
	 * devices the reply is an empty array.
	 */
	public void getKnownMunits() throws JSONException {
		JSONArray units = new JSONArray();
		for (IBlueDevice unit : mUnitConnections) {
			units.put(getMBlueStatus(unit));
		}
		Intent intent = new Intent(MBlueService.ACTION_GATT_STATUS_ALL);
		intent.setPackage(getPackageName());
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intent.putExtra(MBlueService.RESULT_ARG0, units.toString(1));
		intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		sendBroadcast(intent);
	}

	/**
	 * Fills the common fields first, then lets the device add its own fields to the same object;
	 * "enabled" is sent as 1 or 0.
	 */
	private JSONObject getMBlueStatus(IBlueDevice unit) throws JSONException {
		JSONObject result = new JSONObject();
		MBlueConnectionState status = unit.getConnectionState();
		result.put("serialNumber", unit.getSerialNumber());
		result.put("connectionState", status.value());
		result.put("deviceType", unit.getDeviceType().value());
		result.put("enabled", (unit.isEnabled() ? 1 : 0));
		unit.getStatus(result);
		Log.i(TAG, "Broadcast status: " + result.toString());
		return result;
	}

	@Override
	public void settingsChanged() {
		settingsDB.createOrUpdate(settings);
	}

	@Override
	public void munitChanged(IBlueDevice unit) {
		if (unit instanceof  MBlueDevice) {
			Log.d(TAG, "Updating Mblue database");
			if(database.idExists(unit.getAddress()))
				database.update((MBlueDevice) unit);
		}

		if (unit instanceof  TirePressureSensor) {
			Log.d(TAG, "Updating tps database");
			if (foboDB.idExists(((TirePressureSensor)unit).getId()))
				foboDB.update((TirePressureSensor) unit);
		}
	}

	@Override
	public MBlueConnectionState requestedConnectionState(IBlueDevice unit) {
		return null;
	}

	@Override
	public void processPidData(IBlueDevice unit, List<MBusPidData> list) {
		return;
	}

	/*
	 * Report connection state changes
	 */
	@Override
	public void reportConnectionStatusChanged(IBlueDevice unit, MBlueConnectionState state) {
		Log.d(TAG, "Connection status of " + unit.getAddress() + " ("+ unit.getSerialNumber() + ") changed to "+state.toString());


		// If we are in pairing mode,
		if (unit.isPairing()) {
	    	Intent intent = new Intent(ACTION_SCAN_RESULT);
	        intent.setPackage(getPackageName());
	        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			// The text is assembled by hand; serial and type are left out while unknown. Example:
			// serial 0, unknown type and a state whose value is 3 give " { state: 3 }".
			String json_msg = " { ";

		    if (unit.getSerialNumber() != 0)
				json_msg += "serialNumber: " + unit.getSerialNumber() + ", ";
			if (unit.getDeviceType() != MBusNodeType.DEV_TYPE_UNKNOWN)
			    json_msg += "deviceType: " + unit.getDeviceType().value() +", ";
			json_msg += "state: " + state.value() + " ";
			json_msg += "}";
			Log.d(TAG, "Sending pairing state: " + json_msg);
	        intent.putExtra(MBlueService.RESULT_ARG0, json_msg);
	        sendBroadcast(intent);
	    }

		// A serial of 0 means the device is not yet identified, so no connection-changed broadcast
		// is sent for it.
		if (unit.getSerialNumber() != 0) {
			Intent connectionChanged = new Intent(ACTION_GATT_DEVICE_CONNECTION_CHANGED);
			connectionChanged.setPackage(getPackageName());
			connectionChanged.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			connectionChanged.putExtra(MBlueService.RESULT_ARG0, unit.getSerialNumber());
			connectionChanged.putExtra(MBlueService.RESULT_ARG1, state.value());
			sendBroadcast(connectionChanged);
			Log.d(TAG, "Sending connection state: " + state.value());
		}
	}

	@Override
	public void processEvent(IBlueDevice unit, MBusEvent ev) {
		// Put the event in the event database if necessary,
		// and send a events intent notification to interested people
		if (ev.getEventType() < MBusEventType.NON_PERSISTANT.value()) {
			eventDB.create(ev);
			reportEvent(null);
		} else {
			reportEvent(ev);

		}
	}



	/**
	 * A null argument means "send the oldest stored event"; if the table is empty nothing is sent.
	 * Database and JSON failures are printed and dropped, so the caller never sees them.
	 */
	public void reportEvent(MBusEvent ev) {
		try {
			if (ev == null) {
				QueryBuilder<MBusEvent, Integer> query = eventDB.queryBuilder();
				// Ascending id with queryForFirst gives the lowest id, the oldest stored event.
				query.orderBy("id", true);
				PreparedQuery<MBusEvent> preparedQuery = query.prepare();
				ev = eventDB.queryForFirst(preparedQuery);
			}
			if (ev != null) {
				JSONObject obj = new JSONObject();
				obj.put("serialNumber", ev.getSerialNumber());
				obj.put("id", ev.getId());
				obj.put("eventtype", ev.getEventType());
				obj.put("datatype", ev.getDatatype());
				obj.put("data", ev.getValue());
				obj.put("time", ev.getEpochTime());
				Log.d(TAG, "Event Data Sent: " + obj.toString(1));

				Intent intent = new Intent(ACTION_GATT_EVENT_RECIEVED);
				intent.setPackage(getPackageName());
				intent.putExtra(RESULT_ARG0, ev.getSerialNumber());
				intent.putExtra(RESULT_ARG1, obj.toString(1));
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				sendBroadcast(intent);
			}
        } catch (JSONException|SQLException|IllegalStateException e) {
            e.printStackTrace();
        }
    }

	/*
	 * Handle incoming messages
	 */
	@Receiver(actions = INCOMMING)
	protected void handleMessage(Intent intent,  @Receiver.Extra(INCOMMING_ACTION) int action) {
		try {
			Log.d(TAG,"Action: " + action);

			switch (action) {
				case INCOMMING_SCAN_START:
                    if(intent.getExtras() != null){
                        // The device type arrives as a long and is narrowed to int before
                        // conversion.
                        long deviceTypeValue = intent.getExtras().getLong(RESULT_ARG0);
                        MBusNodeType devicetype = MBusNodeType.fromInt((int) deviceTypeValue);
                        startScan(devicetype);
                    }
					break;


				case INCOMMING_ADD_MUNIT:
                    if(intent.getExtras() != null){
                        long serialNumber = intent.getExtras().getLong(RESULT_ARG0);
                        long devicetype = intent.getExtras().getLong(RESULT_ARG1);
                        enableMunit(serialNumber, devicetype);
                    }
					break;

				case INCOMMING_REMOVE_MUNIT:
                    if(intent.getExtras() != null){
                        long serialNumber = intent.getExtras().getLong(RESULT_ARG0);
                        Log.d(TAG, "Requested remove of: " + serialNumber);
                        // Every unit with the serial is removed, not only the first.
                        for (int i = 0; i < mUnitConnections.size(); i++) {
                            IBlueDevice unit = mUnitConnections.get(i);
                            Log.d(TAG, "Checking " + unit.getSerialNumber() +" == " + serialNumber);
                            if (unit.getSerialNumber() == serialNumber) {
                                removeDevice(unit);
                            }
                        }
                    }
					break;

				case INCOMMING_SHUTDOWN:
                    // Foreground state is dropped at once; the stop itself runs 2000 ms later
                    // through close on the UI thread.
                    Log.d(TAG, "Shutdown action recieved, delay 2 seconds");
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					    stopForeground(true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    }, 2000);
					break;

				case INCOMMING_DISABLE_MUNITS:
					Log.d(TAG, "Requested disable all");
					// Disabling keeps the devices listed and stored; enableMunit or a later scan
					// can bring them back.
					for (int i = 0; i < mUnitConnections.size(); i++) {
						mUnitConnections.get(i).setEnabled(false);
					}
					break;

				case INCOMMING_EVENT_CONFIRMED:
                    if(intent.getExtras() != null){
                        // Handshake with the app: BEGIN_SENDING sends the oldest stored event, and
                        // each confirmation deletes that id and sends the next, until the table is
                        // empty.
                        long id = intent.getExtras().getLong(RESULT_ARG0);
                        Log.d(TAG, "Events - Confirming:" + id);
                        eventDB.deleteById((int) id);
                        reportEvent(null);
                    }
					break;

				case INCOMMING_EVENT_BEGIN_SENDING:
					Log.d(TAG, "Events - Begin Sending");
					reportEvent(null);
					break;

				case INCOMMING_CONFIGURATION_GET:
                    settingsGet();
					break;

				case INCOMMING_CONFIGURATION:
					Bundle extras = intent.getExtras();
					if (extras != null) {
						Log.d(TAG, "Configuration");
						String jsonSetup = extras.getString(RESULT_ARG0);
						settingsSave(jsonSetup);
					}
					break;

				// Sends one status reply for each listed unit with the serial, and none when no
				// unit matches.
				case INCOMMING_GET_STATUS: {
                    if (intent.getExtras() != null) {
                        long serial = intent.getExtras().getLong(RESULT_ARG0);
                        for (int i = 0; i < mUnitConnections.size(); i++) {
                            IBlueDevice unit = mUnitConnections.get(i);
                            if (unit.getSerialNumber() == serial) {
                                JSONObject units = getMBlueStatus(unit);
                                Intent response = new Intent(MBlueService.ACTION_GATT_STATUS);
                                response.setPackage(getPackageName());
                                response.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                response.putExtra(MBlueService.RESULT_ARG0, units.toString(1));
                                sendBroadcast(response);
                            }
                        }
                    }
				} break;

				case INCOMMING_GET_STATUS_ALL:
					getKnownMunits();
					break;

				case INCOMMING_COMMAND:
                    if (intent.getExtras() != null) {
                        long serial = intent.getExtras().getLong(RESULT_ARG0);
                        String command = intent.getExtras().getString(RESULT_ARG1);
                        String args = intent.getExtras().getString(RESULT_ARG2);
                        Log.d(TAG, "Executing: " + command + " on serial " + serial + " with args: " + args);
                        // Malformed args make the JSONObject constructor throw JSONException,
                        // caught below, so no command is run.
                        executeCommand(serial, command, new JSONObject(args));
                    }
					break;
			}
		} catch (JSONException e) {
			Log.e(TAG, "Bad json");
		}

	}

	/**
	 * An already listed unit is simply enabled. Otherwise a sensor type creates a new sensor from
	 * the serial, and any other type creates a placeholder unit marked with an encryption error
	 * and broadcasts that state.
	 */
	protected void enableMunit(long serialNumber, long deviceType) {
		Log.d(TAG,"Requested enable for:" + serialNumber);
		for (int i = 0; i < mUnitConnections.size(); i++) {
			IBlueDevice unit = mUnitConnections.get(i);
			if (unit.getSerialNumber() == serialNumber) {
				Log.d(TAG,"  enable succeeded");
				unit.setEnabled(true);
				return;
			}
		}
		if (deviceType == MBusNodeType.DEV_TYPE_TPS_FRONT.value() ||
				deviceType == MBusNodeType.DEV_TYPE_TPS_REAR.value()) {
			// Tire pressure sensor: the serial number is the MAC address
			TirePressureSensor tps = new TirePressureSensor();
			StringBuilder address = new StringBuilder();
			// The serial is written as upper-case hex, left-padded to 12 digits and split in
			// pairs: serial 0x1A2B3C gives "00:00:00:1A:2B:3C". Longer hex strings, such as those
			// of negative serials, keep only their first 12 digits.
			StringBuilder temp= new StringBuilder(Long.toHexString(serialNumber).toUpperCase());
			while (temp.length() < 12)
				temp.insert(0, "0");
			address.append(temp.substring(0,2)).append(":");
			address.append(temp.substring(2,4)).append(":");
			address.append(temp.substring(4,6)).append(":");
			address.append(temp.substring(6,8)).append(":");
			address.append(temp.substring(8,10)).append(":");
			address.append(temp.substring(10,12));
			tps.setAddress(address.toString());
			tps.setDeviceType(MBusNodeType.fromInt((int)deviceType));
			addDevice(tps);
			foboDB.createOrUpdate(tps);
			// The sensor is set up with the application context after it has been listed and
			// stored.
			tps.setup(getContext());

		} else {

			Log.d(TAG,"Requested enable failed");
			MBlueDevice unit = new MBlueDevice();
			unit.setEncryptionError();
			unit.setSerialNumber(serialNumber);
			// The address is the decimal serial, e.g. serial 4660 gives "4660", which createBG's
			// all-digit rule deletes from the database on the next load.
			unit.setAddress("" + serialNumber);
			unit.setDeviceType(MBusNodeType.fromInt((int)deviceType));
			addDevice(unit);
			Intent connectionChanged = new Intent(ACTION_GATT_DEVICE_CONNECTION_CHANGED);
			connectionChanged.setPackage(getPackageName());
			connectionChanged.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			connectionChanged.putExtra(MBlueService.RESULT_ARG0, serialNumber);
			connectionChanged.putExtra(MBlueService.RESULT_ARG1,
					MBlueConnectionState.STATE_ERROR_ENCRYPTION.value());
			sendBroadcast(connectionChanged);
		}
}

	/**
	 * Replies on the notification action with the voice settings, tracking value and both version
	 * strings; voiceEnabled is sent as 1 or 0.
	 */
	private void settingsGet() {
        try {
            JSONObject data = new JSONObject();
            data.put("voiceName", settings.getVoiceName());
            data.put("voiceEnabled", (settings.isVoiceEnabled()?1:0));
			data.put("tracking", settings.getTrackingInt());
			data.put("version", Version.SvnVersion);
			data.put("versionLibs", VersionLibs.SvnVersion);

            Intent intent = new Intent(MBlueService.ACTION_GATT_NOTIFICATION);
            intent.setPackage(getPackageName());
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			intent.putExtra(MBlueService.RESULT_ARG0,
					data.toString());
            sendBroadcast(intent);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

	@UiThread
	protected void close() {
		Log.d(TAG, "Shutting down on UI thead");
		// End service
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		    stopForeground(true);
		stopSelf();
	}

	/**
	 * Only keys present in the JSON are applied; voiceEnabled above 0 means on. If a value has the
	 * wrong type, getInt or getString throws, earlier fields stay applied and no reply is sent. On
	 * success every device is told settings changed and the request is echoed back with success
	 * set to 1.
	 */
	private void settingsSave(String jsonSetup) {
		Log.d(TAG,"Settings: " + jsonSetup);
		try {
			JSONObject obj = new JSONObject(jsonSetup);
			if (obj.has("voiceEnabled")) {
				int enabled = obj.getInt("voiceEnabled");
				settings.setVoiceEnabled(enabled > 0 ? true : false);
			}
			if (obj.has("voiceName")) {
				String voiceName = obj.getString("voiceName");
				settings.setVoiceName(voiceName);
			}
			if (obj.has("tracking")) {
				int tracking = obj.getInt("tracking");
				settings.setTracking(tracking);
			}
			// The notification is re-posted only when either setter reports a change; |= keeps a
			// text change from being lost when the title is unchanged.
			boolean changed = false;
			if (obj.has("notificationText")) {
				String notificationText = obj.getString("notificationText");
				changed = settings.setNotificationText(notificationText);
			}
			if (obj.has("notificationTitle")) {
                String notificationTitle = obj.getString("notificationTitle");
                changed |= settings.setNotificationTitle(notificationTitle);
            }
			if(changed) {
				createNotification();
			}

			for (int i = 0; i < mUnitConnections.size(); i++) {
				IBlueDevice unit = mUnitConnections.get(i);
				unit.fireSettingsChanged();
			}

			obj.put("success", 1);
            Intent intent = new Intent(MBlueService.ACTION_GATT_NOTIFICATION);
            intent.setPackage(getPackageName());
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			intent.putExtra(MBlueService.RESULT_ARG0, obj.toString());
            sendBroadcast(intent);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Needs a non-null title and text and API 26 or above; otherwise it only logs. It refreshes
	 * text and title on the shared builder, posts under id 1 and makes the service foreground with
	 * that same id, so each call replaces the previous notification.
	 */
	private void createNotification() {
        Log.d(TAG, "Notification created");
        if(settings.getNotificationTitle() != null && settings.getNotificationText() != null &&
                android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Notification creating");
            NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder.setContentText(settings.getNotificationText());
            notificationBuilder.setContentTitle(settings.getNotificationTitle());
            Notification notification = notificationBuilder.build();
            if(mNotifyManager  != null) {
                mNotifyManager.notify(1, notification);
                Log.d(TAG, "Notification moving to foreground");
                startForeground(1, notification);
            }
        } else {
            Log.d(TAG, "Notification cancelled: \"" + settings.getNotificationTitle() +
                    "\"  \"" + settings.getNotificationText() + "\" " + android.os.Build.VERSION.SDK_INT);
        }

    }

}
