/*
 * Abstract base for device managers that run text commands through the native mg-cmds library and
 * report the JSON results to an ICommandListener. The static factory picks a concrete subclass
 * from the device node type. A command goes through executeCommand, which turns a datatype name
 * into its numeric code and queues the native call on a single-thread executor. That task retries
 * on error code 10, turns numeric pid codes back into names and hands the result to the listener.
 * startExecutor must run before commands are accepted, and closeInteral stops them again;
 * Bluetooth events are passed on to the optional MBusDeviceCallback.
 */
package com.rennenix.moride.service.ble.managers;

import android.content.Context;

import com.rennenix.moride.datatypes.MBusDataType;
import com.rennenix.moride.datatypes.MBusNodeType;
import com.rennenix.moride.service.communication.ICommandListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MoManager extends BlueManager {
    // The error codes as returned by mg-cmds
    protected static final String errorPacketNotSupported   = "{\"command\":255,\"payload\":\"02\"}";
    protected static final String errorPacketLostConnection = "{\"command\":255,\"payload\":\"3c\"}";
    protected static final String errorPacketTimeOut        = "{\"command\":255,\"payload\":\"3d\"}";
    public static final String errorPacketUnknownError    = "{\"command\":255,\"payload\":\"ff\"}";

    /**
     * Null until startExecutor and again after closeInteral; a null executor is what
     * executeCommand treats as no connection. Being single-threaded, it runs native calls one at a
     * time in submission order.
     */
    protected ExecutorService executor;

    /**
     * Returns null for any node type other than the three listed, so callers must check the
     * result; the blue X and unit blue types share the V3 manager.
     */
    public static MoManager getMoManagerForDeviceType(final MBusNodeType deviceType, final Context context) {
        MoManager result = null;

        if (deviceType == MBusNodeType.DEV_TYPE_M_UNIT_V4) {
            result = new MoUnitV4Manager(context);
        } else if (deviceType == MBusNodeType.DEV_TYPE_M_BLUE_X
                || deviceType == MBusNodeType.DEV_TYPE_M_UNIT_BLUE) {
            result = new MoUnitV3Manager(context);
        }

        return result;
    }


    /**
     *
     * Constructor
     * @param context Android application context
     */
    public MoManager(Context context) {
        super(context);
    }

    protected abstract String writePacket(int serialNumber, char command, String payload, byte[] hmac);

    /**
     * Set through setMoDeviceCallback; every forwarder checks for null, so events that arrive
     * before a callback is set are dropped.
     */
    protected MBusDeviceCallback callback;

    /** Notify the Master When Bluetooth is disconnected */
    @Override
    protected void bluetoothDisconnected() {
        if (callback != null) {
            callback.bluetoothDisconnected();
        }
    }

    /** Notify the Master when the Bluetooth encryption has been removed */
    @Override
    protected void bluetoothEncryptionRemoved() {
        if (callback != null) {
            callback.bluetoothEncryptionRemoved();
        }
    }

    /** Notify the master that a key has been found */
    @Override
    protected void bluetoothEncryptionKeyFound(int keyId) {
        if (callback != null) {
            callback.bluetoothEncryptionKeyFound(keyId);
        }
    }

    /**
     * Call the init routine of the FW here.
     */
    public abstract void connectionInit()  throws InterruptedException;

    /**
     * No-op by default, unlike requestFastConnection below, which raises the link priority.
     */
    public void requestNormalConnection() {
    }

    /**
     * Enables PIDs and events.
     */
    public void enablePidsAndEvents() throws InterruptedException {
        // no default action, function should be overwritten to enable PIDs
    }

    @Override
    boolean isHighPowerRequested() {
        return false;
    }

    @Override
    public final void executeCommand(final String command, JSONObject payload, final ICommandListener listener) {

        // Replacing null keeps the later has/optString calls safe and sends "{}" to the native
        // layer.
        if (payload == null) {
            payload = new JSONObject();
        }

        // Plugin commands skip both the executor check and the native library; with no callback
        // set, the listener is never called for them.
        if (command.startsWith("plugin")) {
            if (callback != null) {
                callback.handlePluginCommand(command, payload, listener);
            }
            return;
        }

        if (executor == null) {
            reportError(command, listener, "no connection");
            return;
        }

        if (payload.has("datatype")) {
            replaceMBusData(payload);
        }

        // The lambda can only capture an effectively final variable, and payload may have been
        // reassigned above.
        final JSONObject finalPayload = payload;

        try {
            executor.submit(() -> {
                // Defaults to an empty hmac when the payload carries none.
                String hmac = finalPayload.optString("hmac", "");
                getLogger().debug("Execute command: " + command);
                String response = nativeExecuteCommand(command, hmac, finalPayload.toString());
                // An empty response fails to parse below and is reported as an error.
                if (response.length() > 0) {
                    getLogger().debug("Command result: " + response);
                }

                try {
                    JSONObject result = new JSONObject(response);
                    // Retry up to three times on error code 10
                    if (result.has("error") && result.optInt("code", 0) == 10) {
                        // The count lives in the payload itself: absent reads as 0, then goes 1,
                        // 2, 3 over three resubmissions. The fourth native call, made with retries
                        // 3, fails this test and its error is reported with retries 3.
                        if (finalPayload.optInt("retries", 0) < 3) {
                            finalPayload.put("retries", finalPayload.optInt("retries", 0) + 1);
                            // Re-entry queues a new task behind this one on the same executor, and
                            // the return keeps the intermediate error from reaching the listener.
                            executeCommand(command, finalPayload, listener);
                            return;
                        }
                    }
                    // Tells the listener how many retries were spent on this command.
                    if (finalPayload.has("retries")) {
                        result.put("retries", finalPayload.getInt("retries"));
                    }
                    if (result.has("pids") && result.optJSONArray("pids") != null) {
                        replaceMBusDatas(result);
                    }
                    // Runs on the executor thread, not on the caller's thread.
                    listener.reportCommandFinished(this, command, result);
                } catch (JSONException je) {
                    getLogger().warn("Failed to parse command response: " + je.getMessage());
                    reportError(command, listener, "invalid response");
                }
            });
        } catch (Exception e) {
            // A submit rejected by a closed or replaced executor is reported as "no connection".
            reportError(command, listener, "no connection");
        }
    }

    /**
     * Sends a result of the form {"error": <text>}; a JSON failure while building it is only
     * printed, and then the listener is not called.
     */
    private void reportError(String command, ICommandListener listener, String error) {
        try {
            listener.reportCommandFinished(this, command, new JSONObject().put("error", error));
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Executes a command in the native mg-cmds library.
     */
    private native String nativeExecuteCommand(final String command, final String hmac, final String payload);



    /**
     * A value that reads as an int, including a numeric string, is left untouched; only a datatype
     * name is swapped for its numeric value via MBusDataType.
     */
    private void replaceMBusData(JSONObject result) {
        try {
            int type = result.optInt("datatype", -1);
            if (type != -1) {
                return;
            }
            // Transform the data type to int
            String datatype = result.getString("datatype");
            result.remove("datatype");
            result.put("datatype", MBusDataType.fromString(datatype).value());
        } catch (JSONException e) {
            getLogger().error("Could not switch data types");
        }
    }

    /**
     * Does the reverse of replaceMBusData for the response: each numeric pid becomes its
     * MBusDataType name in a new array. Because "pids" is removed first, a non-integer entry
     * leaves the result without that key.
     */
    private void replaceMBusDatas(JSONObject result) {
        try {
            JSONArray tempObject = result.getJSONArray("pids");
            result.remove("pids");
            JSONArray replaceArray = new JSONArray();
            for (int i = 0; i < tempObject.length(); i++) {
                replaceArray.put(MBusDataType.fromInt(tempObject.getInt(i)).toString());
            }

            result.put("pids", replaceArray);
        } catch (JSONException e) {
            getLogger().error("Could not switch data types");
        }
    }
    /**
     * Sets the Master Callback
     */
    public void setMoDeviceCallback(MBusDeviceCallback callback) {
        this.callback = callback;
    }

    /**
     * shutdownNow interrupts a running task and drops queued ones; nulling the field makes later
     * commands report no connection.
     */
    @Override
    protected void closeInteral() {
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
    }

    /**
     * Any tasks still queued on the old executor are discarded, so commands sent before a restart
     * get no result.
     */
    public void startExecutor() {
        if (executor != null) {
            getLogger().debug("Shutting down existing command pool");
            executor.shutdownNow();
        }

        executor = Executors.newSingleThreadExecutor();
    }

    public void requestFastConnection() {
        setHighPriority();
    }

    static {
        // Loaded once at class initialisation so that nativeExecuteCommand is bound before any
        // instance can call it.
        System.loadLibrary("mg-cmds-android");
    }
}
