/*
 * Runs the whole bluetooth connection life cycle for one paired unit, using a MoManager for the
 * link itself. A daemon ConnectionThread loops without end: it waits until connecting is allowed,
 * finds the bonded device, connects and initialises the link, checks version and bus nodes, then
 * pings while the link holds, and on any interruption closes and starts over. Callbacks such as a
 * disconnect, a write failure or lost encryption interrupt that thread to force the restart.
 * Incoming events and PID data go to the audio, PID monitor and tour features and then to the
 * outer callback. deviceChanged keeps those features, the database and the callback in step with
 * connectionState.
 */
package com.rennenix.moride.service.ble.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.os.Build;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.rennenix.moride.datatypes.MBlueConnectionState;
import com.rennenix.moride.datatypes.MBusDataType;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.datatypes.MBusEventType;
import com.rennenix.moride.datatypes.MBusNodeType;
import com.rennenix.moride.datatypes.MUnitBlueBusNodes;
import com.rennenix.moride.service.ble.MoBlueDevice;
import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;
import com.rennenix.moride.service.features.EventAudio;
import com.rennenix.moride.service.features.PidMonitor;
import com.rennenix.moride.service.features.TourLog;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outer code drives the connection through IMoServiceConnection, the manager reports link traffic
 * through MBusDeviceCallback, and TourLog hands back finished tour data through ITourCallback.
 */
public class MoUnitServiceConnection implements MBusDeviceCallback, TourLog.ITourCallback, IMoServiceConnection {
    /**
     * Written by the connection thread and read from other threads by deviceChanged and getStatus;
     * each pass of the thread goes CLOSED, CONNECTING, CONNECTED and back to CLOSED.
     */
    private volatile MBlueConnectionState connectionState = MBlueConnectionState.STATE_CLOSED;
    /**
     * Starts true, so the wait loop is not held on versions before S; from S on it is refreshed on
     * every connection pass and reported by getStatus.
     */
    private volatile boolean foundAccociation = true;

    private final MoUnitServiceConnectionCallback callback;

    private final MoBlueDevice unit;
    private final EventAudio featureAudio;
    private final PidMonitor featurePidMonitor;
    private final TourLog featureTour;

    /**
     * Holds no permits at first; the version and bus-node listeners each release one on success,
     * and the connection thread waits for two.
     */
    private Semaphore getVersionLock;
    private ConnectionThread connectionThread;
    private final MoManager manager;
    private final Logger logger;

    /**
     * True while the thread's finally block closes the link, so reconnect() does not interrupt
     * that close; it is cleared again when the pass ends.
     */
    public volatile boolean isClosing = false;


    public MoUnitServiceConnection(MoManager manager, MoBlueDevice unit, MoUnitServiceConnectionCallback callback){
        this.manager = manager;
        this.unit = unit;
        this.callback = callback;

        // Clears a stale encryption error, because the thread's wait loop would otherwise never
        // let it connect.
        unit.setEncryptionError(false);

        this.getVersionLock = new Semaphore(0);
        this.logger = LoggerFactory.getLogger("ServiceConnection "+getDevice().getAddress());

        // Registers this object before the thread starts, so no manager callback is missed.
        this.manager.setMoDeviceCallback(this);
        this.featureAudio = new EventAudio(callback.getSettings(), callback.getContext());
        this.featurePidMonitor = new PidMonitor(callback.getContext(), this);
        // TourLog takes this connection's PID monitor, so featurePidMonitor must be built first.
        this.featureTour = new TourLog(getPidMonitor(), this);

        // The thread starts at once but stays in its wait loop until start() sets shouldConnect;
        // as a daemon it does not keep the process alive.
        connectionThread = new ConnectionThread();
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    @Override
    public synchronized void start(){
        // Only raises the flag; the waiting thread notices it after at most one second of sleep.
        connectionThread.shouldConnect = true;
    }

    @Override
    public void setDeleted() {
        unit.setDeleted();
        callback.getMoUnitDatabase().delete(unit);
        deviceChanged(false);
        // Ending the current attempt makes the thread run another pass, where it sees the deleted
        // flag and returns.
        connectionThread.interrupt();
        connectionThread = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CompanionDeviceManager manager = (CompanionDeviceManager)callback.getContext().getSystemService(Context.COMPANION_DEVICE_SERVICE);
            if (manager.getAssociations().contains(getDevice().getAddress())) {
                manager.stopObservingDevicePresence(this.getAddress());
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // True only when the enabled flag really changes; the interrupt then restarts the thread's
        // pass, which connects or, when disabled, waits because unit.isEnabled() is false.
        boolean createConnection = unit.isEnabled() != enabled;
        unit.setEncryptionError(false);
        unit.setEnabled(enabled);
        deviceChanged(true);
        if (createConnection) {
            connectionThread.interrupt();
        }
        // Observation is stopped only on disabling; after re-enabling, the thread's next pass
        // starts observing again if the association exists.
        if(!enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CompanionDeviceManager manager = (CompanionDeviceManager)callback.getContext().getSystemService(Context.COMPANION_DEVICE_SERVICE);
            if(manager.getAssociations().contains(getDevice().getAddress())) {
                manager.stopObservingDevicePresence(this.getAddress());
            }
        }
    }

    @Override
    public long getSerialNumber() {
        return unit.getSerialNumber();
    }

    @Override
    public String getAddress() {
        return getDevice().getAddress();
    }

    private void reconnect(){
        // The field is read once into a local, because setDeleted may set it to null from another
        // thread.
        ConnectionThread thread = connectionThread;
        if (!isClosing && thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void stop(){
        ConnectionThread thread = connectionThread;
        if (thread != null) {
            // The flag is cleared before the interrupt, so after the close the thread goes back to
            // waiting instead of reconnecting.
            thread.shouldConnect = false;
            thread.interrupt();
        }
    }

    public void reset(){
        // Zeroes status, data1 and data2 so values from an earlier link are not shown; the change
        // is announced without a database write.
        getDevice().setStatus(0);
        getDevice().setData1(0);
        getDevice().setData2(0);
        deviceChanged(false);
    }

    private void verifyConnection(){
        try {
            // The reply goes to getVersionListener, which releases one permit of getVersionLock on
            // success.
            manager.executeCommand("blueGetVersion", new JSONObject("{ }"), getVersionListener);
        } catch (JSONException e) {
            logger.error("Verify connection failed");
            reconnect();
        }
    }

    private void verifyBusNodes(){
        try {
            // The reply goes to getBusNodesListener, which stores the nodes and releases one
            // permit on success.
            manager.executeCommand("blueGetBusNodes", new JSONObject("{ }"), getBusNodesListener);
        } catch (JSONException e) {
            logger.error("Verify bus nodes failed");
            reconnect();
        }
    }

    private void activateEvents(){
        try {
            manager.executeCommand("blueSetClock", new JSONObject("{ }"), (manager, command, response) -> {
                // A failed clock set forces a reconnect, while a failed event request below is
                // only logged.
                if(response.has("error")){
                    logger.error("error in get set clock");
                    reconnect();
                }
            });
            manager.executeCommand("blueGetEvents", new JSONObject("{ }"), (manager, command, response) -> {
                if(response.has("error")){
                    logger.error("error in get events");
                }
            });
        }
        catch(JSONException e){
            logger.error("Could not set events: "+e, e);
        }
    }

    private void activateKeylessGo(){
        // Keyless-go settings are sent only to these two device types, as a ping carrying the
        // enabled flag and the stored range; the reply is ignored.
        if(getDevice().getDeviceType() == MBusNodeType.DEV_TYPE_M_UNIT_BLUE ||
                getDevice().getDeviceType() == MBusNodeType.DEV_TYPE_M_UNIT_V4)
        {
            try {
                JSONObject args = new JSONObject();
                args.put("enabled", getDevice().getKeylessGoEnabled());
                args.put("range", getDevice().getKeylessGoRssi());
                manager.executeCommand("bluePing", args, (manager, command, response) -> {
                });
            } catch (JSONException e) {
            }
        }
    }

    public void deviceChanged(boolean updateUnit){
        if(isDeleted()){
            featureTour.endTour();
            featurePidMonitor.setPidMonitorFromService(new MBusDataType[0]);
        }

        // Any state other than CONNECTED pauses the tour and empties the PID list; these calls
        // repeat on every notification while the link is down.
        if(connectionState != MBlueConnectionState.STATE_CONNECTED){
            featureTour.pauseTour();
            featurePidMonitor.setPidMonitorFromService(new MBusDataType[0]);
        }

        if(connectionState == MBlueConnectionState.STATE_CONNECTED){
            featureTour.resumeTour();
        }

        // Persists the unit only while it is not deleted; audio hears of every state, so a link
        // lost during a ride plays its prompt.
        if (updateUnit) {
            if (!unit.isDeleted()) {
                callback.getMoUnitDatabase().update(unit);
            }
        }
        featureAudio.connectioStateChanged(connectionState);
        callback.deviceChanged();
    }

    @Override
    public void bluetoothEncryptionRemoved() {
        // Goes through reconnect(), so it is ignored while the link is being closed.
        reconnect();
    }

    @Override
    public void bluetoothEncryptionKeyFound(int keyIndex) {
    }

    @Override
    public void bluetoothDisconnected() {
        // Unlike reconnect(), a disconnect interrupts the thread even while isClosing is set.
        ConnectionThread thread = connectionThread;
        if(thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void eventReceived(MBusEvent event) {
        // Only events with a valid CRC that are not flagged as sent are handled; any other event
        // is dropped silently.
        if(event.isCrcValid() && !event.getSent()) {
            logger.debug("Event received: " + event.toJson());
            if(event.getEventType() == MBusEventType.EVENT_NOPERSISTANT_BUS_SCAN_COMPLETE) {
                // A finished bus scan triggers a fresh bus-node query; the permit its listener
                // releases is discarded by the drain before the next verification.
                verifyBusNodes();
            }
            featureTour.processEvent(event);
            featureAudio.processEvent(event);
            // The gateway serial number is stamped after the tour and audio features have seen the
            // event and before the outer callback gets it.
            event.setGatewaySerialNumber(unit.getSerialNumber());
            callback.eventReceived(this, event);
        }
    }

    @Override
    public void pidReceived(MBusPidData data) {
        featurePidMonitor.devicePidsRecieved(data);
    }

    @Override
    public void writeFailed(){
        logger.error("Write failed");
        reconnect();
    }

    @Override
    public void handlePluginCommand(String command, JSONObject args, ICommandListener listener){
        try {
            JSONObject errorResponse = new JSONObject();

            if (command.equals("pluginSetPidMonitor")) {
                // Each entry is mapped with MBusDataType.fromString; a missing array is answered
                // with "invalid args".
                JSONArray pids = args.optJSONArray("pids");

                if (pids == null) {
                    listener.reportCommandFinished(manager, command, errorResponse.put("error", "invalid args"));
                    return;
                }

                MBusDataType[] types = new MBusDataType[pids.length()];
                for(int x = 0; x < pids.length(); x++) {
                    types[x] = MBusDataType.fromString(pids.getString(x));
                }

                featurePidMonitor.setPidMonitorFromPlugin(types);
                listener.reportCommandFinished(manager, command, errorResponse);
            }

            if (command.equals("pluginFastConnection")) {
                manager.requestFastConnection();
                listener.reportCommandFinished(manager, command, errorResponse);
            }

            if (command.equals("pluginNormalConnection")) {
                manager.requestNormalConnection();
                listener.reportCommandFinished(manager, command, errorResponse);
            }

            if (command.equals("pluginSetKeylessRange")) {
                if(args.has("range")) {
                    // A given range is stored as the keyless RSSI, saved and sent to the unit
                    // right away.
                    getDevice().setKeylessGoRssi(args.optInt("range", 0));
                    deviceChanged(true);
                    activateKeylessGo();
                    listener.reportCommandFinished(manager, command, errorResponse);
                }
                else {
                    // no range given: average the rssi of five pings and use that as range
                    int range [] = new int[]{0};
                    // Each ping that returns rssi adds it to range[0] and releases one permit; a
                    // ping without rssi writes an error into errorResponse but releases nothing,
                    // so the wait below runs out.
                    Semaphore lock = new Semaphore(0);
                    for(int i = 0 ; i < 5; i++) {
                        manager.executeCommand("bluePing", new JSONObject(), (manager, pingCommand, response) -> {
                            try {
                                if (response.has("rssi")) {
                                    int rssi = response.optInt("rssi", 200);
                                    range[0] += rssi;
                                    lock.release();
                                } else {
                                    errorResponse.put("error", "could not detect range");
                                }
                            } catch(JSONException e) {
                            }
                        });
                    }

                    try {
                        // Waits up to 2000 ms for all five permits. Example: replies of -60, -62,
                        // -58, -61 and -59 add up to -300, and -300/5 stores -60; integer division
                        // cuts toward zero.
                        if(!lock.tryAcquire(5, 2000, TimeUnit.MILLISECONDS)) {
                            listener.reportCommandFinished(manager, command, new JSONObject("{\"error\":\"could not set range\"}"));
                        } else {
                            args.put("range", range[0]/5);
                            // args now holds the averaged range, so this call takes the branch
                            // that stores and sends it.
                            handlePluginCommand("pluginSetKeylessRange", args, listener);
                        }
                    } catch (JSONException | InterruptedException e) {
                        // An interrupt or JSON error here is only logged and the listener gets no
                        // answer.
                        logger.error("!!! Error setting keyless range");
                    }
                }
            }

            if (command.equals("pluginKeylessGoEnabled")) {
                // Enabling and disabling both save the flag and send it; activateKeylessGo skips
                // device types that lack the feature.
                getDevice().setKeylessGoEnabled(true);
                deviceChanged(true);
                activateKeylessGo();
                listener.reportCommandFinished(manager, command, errorResponse);
            }

            if (command.equals("pluginKeylessGoDisabled")) {
                getDevice().setKeylessGoEnabled(false);
                deviceChanged(true);
                activateKeylessGo();
                listener.reportCommandFinished(manager, command, errorResponse);
            }
        } catch (JSONException e){
            logger.warn("Error with json: "+e);
        }
    }


    /**
     * On any failure it clears or leaves the nodes, reconnects and returns without a permit, so
     * the thread's wait is ended by the interrupt instead.
     */
    private final ICommandListener getBusNodesListener = new ICommandListener() {
        @Override
        public void reportCommandFinished(MoManager manager, String command, JSONObject response) {
            if (response.has("error")) {
                unit.setBusNodes(new ArrayList<>());
                logger.error("Could not get bus nodes");
                reconnect();
                return;
            }
            try {
                ArrayList<MUnitBlueBusNodes> busNodes = new ArrayList<>();
                JSONArray array = response.getJSONArray("busNodes");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    int deviceType = obj.getInt("deviceType");
                    long serialNumber = obj.getLong("serialNumber");
                    String version = obj.getString("version");
                    int configuration = obj.optInt("configuration");
                    // A missing configuration becomes 0 via optInt, while a missing type, serial
                    // number or version throws and forces a reconnect.
                    busNodes.add(new MUnitBlueBusNodes(serialNumber, MBusNodeType.fromInt(deviceType), version, configuration));
                }

                unit.setBusNodes(busNodes);
            } catch (JSONException e) {
                logger.error("Could not get bus nodes: " + e, e);
                reconnect();
                return;
            }

            deviceChanged(false);
            getVersionLock.release();
        }
    };

    /**
     * One listener object serves every connection, so encryptionRetries carries over between
     * passes and goes back to 0 only on an encrypted reply.
     */
    private final ICommandListener getVersionListener = new ICommandListener() {
        int encryptionRetries = 0;
        @Override
        public void reportCommandFinished(MoManager manager, String command, JSONObject response) {
            if (response.has("error")) {
                logger.error("Get version failed");
                reconnect();
                return;
            }

            try {
                unit.setSerialNumber(response.getInt("serialNumber"));
                unit.setSAPSerialNumber(response.getInt("sapSerialNumber"));
                unit.setBluetoothVersionNumber(response.getString("version"));

                response.getBoolean("known");
                boolean encrypted = response.getBoolean("encrypted");

                // Replies with retries at 0, 1 and 2 reconnect; the fourth unencrypted reply sets
                // the encryption error, which holds the thread in its wait loop until setEnabled
                // clears it.
                if (!encrypted) {
                    if( encryptionRetries < 3 ) {
                        logger.error("Unkown mo.unit: true " + encrypted);
                        encryptionRetries++;
                        reconnect();
                        return;
                    } else {
                        unit.setEncryptionError(true);
                        deviceChanged(true);
                        reconnect();
                        return;
                    }
                }
                encryptionRetries = 0;

                // Run only once the reply shows an encrypted link.
                featurePidMonitor.forceSetMonitor();

                if (unit.getKeylessGoEnabled()) {
                    activateKeylessGo();
                }

            } catch (JSONException e) {
                // Unlike the error branch, a JSON failure still falls through to the notification
                // and the permit release below.
                logger.error("Could not get version"+ e, e);
                reconnect();
            }
            deviceChanged(true);
            getVersionLock.release();
        }
    };

    private MoBlueDevice getDevice(){
        return unit;
    }

    public MBlueConnectionState getConnectionState(){
        return connectionState;
    }

    @Override
    public JSONObject getStatus() throws JSONException {
        // Adds the connection state and the association flag to the unit's own status object.
        JSONObject status = unit.getStatus();
        status.put("connectionState", connectionState.toString());
        status.put("foundAssociation", foundAccociation);
        return status;
    }

    @Override
    public void executeCommand(String command, JSONObject args, ICommandListener listener){
        manager.executeCommand(command, args, listener);
    }

    @Override
    public void broadCastPidData(MBusPidData data){
        // Each of the three values announces a change only when its setter returns true.
        if (data.getDataType() == MBusDataType.DATA_TYPE_STATUS) {
            if (getDevice().setStatus(data.getValueInt())) {
                deviceChanged(false);
            }
        }
        if (data.getDataType() == MBusDataType.DATA_TYPE_DATA1) {
            if (getDevice().setData1(data.getValueInt())) {
                deviceChanged(false);
            }
        }
        if (data.getDataType() == MBusDataType.DATA_TYPE_DATA2) {
            if (getDevice().setData2(data.getValueInt())) {
                deviceChanged(false);
            }
        }

        featureAudio.processPidData(data);
        featureTour.processPidData(data);

        // GPS data still reaches the audio and tour features above but is not passed to the outer
        // callback.
        if (!data.getDataType().isGPSData()) {
            callback.pidDataReceived(this, data);
        }
    }

    public PidMonitor getPidMonitor(){ return featurePidMonitor; }

    @Override
    public void tourLogDataAvailable(TourLog.TourLogData tourLogData) {
        // Tags the tour data with this unit's serial number before passing it on.
        tourLogData.setSerialNumber(this.getSerialNumber());
        logger.debug("Tourlog data: "+tourLogData.json);
        callback.tourLogDataReceived(tourLogData);
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    /**
     * The only thread that changes connectionState; other threads act on it just by interrupting
     * it or by setting shouldConnect.
     */
    public class ConnectionThread extends Thread {
        public volatile boolean shouldConnect = false;

        public ConnectionThread(){
            this.setName("Connection thread for "+getDevice().getAddress());
        }

        @Override
        public void run(){
            do {
                try {
                    try {
                        isClosing = false;
                        connectionState = MBlueConnectionState.STATE_CLOSED;
                        deviceChanged(false);

                        // The one way out of the loop; the return still runs both finally blocks,
                        // so the link is closed and the state set to CLOSED.
                        if(getDevice().isDeleted()) {
                            return;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            CompanionDeviceManager companionDeviceManager = (CompanionDeviceManager)callback.getContext().getSystemService(Context.COMPANION_DEVICE_SERVICE);
                            // Checked again on every pass, so an association added later is picked
                            // up after the next restart.
                            foundAccociation = companionDeviceManager.getAssociations().contains(getDevice().getAddress());
                            if( foundAccociation ) {
                                companionDeviceManager.startObservingDevicePresence(getAddress());
                            }
                        }

                        // Polls once per second until all five conditions allow a connection; an
                        // interrupt here throws, runs the close below and starts a new pass.
                        do {
                            Thread.sleep(1000);
                        } while (!shouldConnect || !BluetoothAdapter.getDefaultAdapter().isEnabled() || !unit.isEnabled() || unit.getEncryptionError() || !foundAccociation);

                        BluetoothDevice bluetoothDevice = null;
                        try {
                            // The bonded list is searched for this address; a SecurityException
                            // leaves the device null.
                            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                                logger.info("Found device: " +  device.getAddress() + " " + getAddress());
                                if (device.getAddress().equals(getAddress())) {
                                    logger.info("Found our device: " + device.getAddress());
                                    bluetoothDevice = device;
                                }
                            }
                        } catch(SecurityException e){
                            logger.info("Do not have permission to get addresses");
                        }

                        // Setting the encryption error keeps the next pass in the wait loop;
                        // continue still runs both finally blocks before the loop repeats.
                        if(bluetoothDevice == null) {
                            logger.error("Could not find bonded device");
                            getDevice().setEncryptionError(true);
                            deviceChanged(true);
                            continue;
                        }

                        logger.info("Connection thread  - start");
                        // Values are cleared both before connecting and again after discovery,
                        // just before the link is initialised.
                        reset();
                        Thread.sleep(500);

                        logger.info("Connection thread - connecting");
                        connectionState = MBlueConnectionState.STATE_CONNECTING;
                        deviceChanged(false);

                        // These steps run in this order, and the verification commands below are
                        // sent only after the executor is started.
                        manager.connect(bluetoothDevice);
                        logger.info("Connection thread - connected");
                        manager.discover();

                        Thread.sleep(300);

                        reset();
                        manager.connectionInit();

                        manager.enablePidsAndEvents();
                        manager.startExecutor();
                        Thread.sleep(150);

                        // wait until both the version and the bus node answers have arrived
                        getVersionLock.drainPermits();
                        // Permits left from earlier answers were drained just above, so acquire(2)
                        // counts only these two replies; if either fails, the reconnect interrupts
                        // this wait.
                        verifyConnection();
                        verifyBusNodes();
                        getVersionLock.acquire(2);

                        Thread.sleep(150);
                        activateEvents();

                        logger.info("Connection thread - ready");
                        connectionState = MBlueConnectionState.STATE_CONNECTED;
                        deviceChanged(false);

                        int counter = 0;
                        // Example: counter 0 sends a ping after the first one-second sleep, then
                        // again when counter reaches 3, 6 and so on, so a ping goes out every
                        // third second.
                        while (manager.isConnected()) {
                            Thread.sleep(1000);
                            if(counter++ % 3 == 0) {
                                executeCommand("bluePing", null, (manager, command, response) -> {});
                            }
                        }

                        logger.info("Connection thread - end");
                    } catch (NullPointerException | InterruptedException e) {
                        // the connection is closed below and set up again
                    } finally {
                        // isClosing stops reconnect() from interrupting the close, and the close
                        // is retried until it returns without an interrupt.
                        isClosing = true;
                        connectionState = MBlueConnectionState.STATE_CLOSED;
                        deviceChanged(false);
                        boolean result = false;
                        while (!result) {
                            try {
                                manager.close();
                                result = true;
                            } catch (InterruptedException f) {
                                logger.error("Interupted during reset: " + f.getMessage());
                            }
                        }
                    }
                } finally {
                    // Clearing isClosing here lets reconnect requests work again on the next pass.
                    connectionState = MBlueConnectionState.STATE_CLOSED;
                    deviceChanged(false);
                    isClosing = false;
                }
            } while(true);
        }
    }
}
