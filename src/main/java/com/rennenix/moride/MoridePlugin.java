/*
 * Bridges a Cordova JavaScript layer to a background service reached through
 * MorideServiceConnector. execute maps each action name to a private handler, which usually checks
 * the JSON arguments, parks the CallbackContext in CallbackManager under a fixed key and calls the
 * connector. The service answers later through the IMorideServiceListener methods, which look up
 * the same key and resolve the callback. Some keys stay open for repeated results, such as the
 * Bluetooth stream, scan results and pairing progress; others are removed after one answer.
 * initialize must run first because it creates the connector, and companion-device registration
 * reads device addresses from mounits, which receiverStatus refreshes.
 */
package com.rennenix.moride;

import android.app.Activity;
import android.bluetooth.le.ScanFilter;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;

import com.rennenix.moride.service.ble.scanner.PairingStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoridePlugin extends CordovaPlugin implements IMorideServiceListener {
    /**
     * onActivityResult acts only on SELECT_DEVICE_REQUEST_CODE; associations started with
     * IGNORED_DEVICE_REQUEST_CODE during pairing get no reply to the JavaScript side beyond the
     * superclass handling.
     */
    private static final int SELECT_DEVICE_REQUEST_CODE = 10222;
    private static final int IGNORED_DEVICE_REQUEST_CODE = 10224;

    /**
     * Stays null until initialize runs; every handler except shutdownService calls it without a
     * check, so those actions need initialize first or they throw a NullPointerException.
     */
    private MorideServiceConnector connector;

    private final Logger logger = LoggerFactory.getLogger("MoridePlugin");
    private final CallbackManager callbackManager = new CallbackManager();
    /**
     * Storage object which stores pending callbacks by an identification token (e.g. action name)
     */
    private class CallbackManager {
        /**
         * Holds at most one pending callback per key; every access goes through the synchronized
         * methods, because service callbacks and execute can arrive on different threads.
         */
        private final Map<String, CallbackContext> callbackContexts = new HashMap<>();

        /**
         * Adds a callback for a specified key.
         * If another callback exists for this key, it will be overwritten and send with a error code.
         * @param key      The key to identify the callback.
         * @param callback The callback context.
         */
        public synchronized void addCallback(String key, CallbackContext callback) {
            // Replacing fails the older callback, so calling startScan twice rejects the first
            // JavaScript call with "Duplicate Callback" and only the second one gets scan results.
            CallbackContext oldCallback = callbackContexts.get(key);
            if(oldCallback != null) {
                logger.warn("Overwriting callback for key '" + key + "'");
                MoridePlugin.sendErrorCallback(oldCallback, ErrorTypes.DUPLICATE_CALLBACK);
                callbackContexts.remove(key);
            }

            // Store in map
            callbackContexts.put(key, callback);
        }

        /**
         * The key is always removed here, because error results are sent with keepCallback false
         * and the JavaScript side cannot receive anything further on them.
         */
        public synchronized void sendErrorCallback(String key, String error, JSONObject json) {
            logger.debug("Sending error callback for key '" + key + "'");
            CallbackContext callback = callbackContexts.get(key);
            if(callback == null) {
                logger.warn("Tried to send callback for non-existing key '" + key + "'!");
                return;
            }
            callbackContexts.remove(key);

            MoridePlugin.sendErrorCallback(callback, error, json);
        }

        public synchronized void sendSuccessCallback(String key, boolean keepCallback) {
            sendSuccessCallback(key, null, keepCallback);
        }

        /**
         * Returns false when nothing is registered for the key; receiverEvent and
         * receiverTourLogData use this to confirm data to the service only once it has actually
         * been delivered.
         */
        public synchronized boolean sendSuccessCallback(String key, JSONObject result, boolean keepCallback) {
            CallbackContext callback = callbackContexts.get(key);
            if(callback == null) {
                logger.warn("Tried to send callback for non-existing key '" + key + "'!");
                return false;
            }


            if(!keepCallback) {
                // If callback should not be kept, remove it from storage
                callbackContexts.remove(key);
            }

            MoridePlugin.sendSuccessCallback(callback, result, keepCallback);

            return true;
        }
    }

    /**
     * Keys under which handlers park callbacks and listener methods find them again; a handler and
     * its matching receiver must use the same constant, or the answer is logged as a non-existing
     * key and dropped.
     */
    private static final class Callbacks {
        public static final String ENABLE_DEVICE = "enableDevice";
        private static final String INITIALIZE = "initialize";
        private static final String REGISTER = "registerDevice";
        private static final String REMOVE_DEVICE = "removeDevice";
        private static final String DISABLE_DEVICES = "disableDevices";
        private static final String SCAN_FOR_DEVICES = "scanForDevices";
        private static final String BLUETOOTH = "bluetooth";
        private static final String CONFIG = "config";
        private static final String LOG = "log";
        private static final String SCAN_STOP="stopScan";
        private static final String PAIR_DEVICE="pairDevice";
        private static final String PAIR_DEVICE_CANCEL="pairCancel";
    }
    /**
     * The paired-device list from the last status that carried "pairedDevices"; each entry is read
     * for "serialNumber" and "address" when registering with the companion service.
     */
    protected JSONArray mounits = new JSONArray();
    private static final class ErrorTypes {
        private static final String ACTION_NOT_IMPLEMENTED = "Action Not Implemented";
        private static final String DUPLICATE_CALLBACK = "Duplicate Callback";
        private static final String INVALID_PARAMS = "Invalid Parameters";
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) {
        // These are the JavaScript action names, which differ from the storage keys; for example
        // "startScan" is stored under "scanForDevices" and "getLog" under "log".
        switch(action) {
            case "initialize":
                this.initialize(args, callback);
                break;
            case "initBluetooth":
                this.initBluetooth(callback);
                break;
            case "startScan":
                this.startScan(callback);
                break;
            case "stopScan":
                this.stopScan(callback);
                break;
            case "shutdown":
                this.shutdownService(callback);
                break;
            case "enableDevice":
                this.enableDevice(args, callback);
                break;
            case "disableAllDevices":
                this.disableAllDevices(callback);
                break;
            case "removeDevice":
                this.removeDevice(args, callback);
                break;
            case "getLog":
                this.getLog(callback);
                break;
            case "pairDevice":
                this.pairDevice(args,callback);
                break;
            case "registerWithCompanionService":
                this.registerWithCompanionService(args, callback);
                break;
            case "cancelPairDevice":
                this.cancelPairDevice(callback);
                break;
            case "startManualTour":
                this.startManualTour(args,callback);
                break;
            case "stopManualTour":
                this.stopManualTour(args,callback);
                break;
            case "setConfiguration":
                this.setConfiguration(args, callback);
                break;
            case "executeCommand":
                this.executeCommand(args, callback);
                break;
            // An unknown action gets an error whose details hold {"action": name}, and returning
            // false tells Cordova the action was not handled.
            default:
                JSONObject error = new JSONObject();
                Helpers.addJSONKey(error, "action", action);

                sendErrorCallback(callback, ErrorTypes.ACTION_NOT_IMPLEMENTED, error);
                return false;
        }
        return true;
    }


    /**
     * Creates a fresh connector on each call, so a second initialize replaces the first connector,
     * and its INITIALIZE callback fails the earlier one as a duplicate.
     */
    private void initialize(JSONArray args, CallbackContext callback) {
        logger.debug("Initializing plugin...");

        // Create connector
        connector = new MorideServiceConnector(cordova.getContext(), this);

        // Register callback
        callbackManager.addCallback(Callbacks.INITIALIZE, callback);
        // Defaults are used when no arguments object is given; if "notificationTitle" is present
        // but "notificationText" is missing, getString throws after title is updated, so the title
        // is kept and text stays "text".
        String title="title";
        String text="text";
        try {
            if(args != null) {
                JSONObject jsonArgs = Helpers.getArgsObject(args);
                if(jsonArgs != null) {
                    title = jsonArgs.getString("notificationTitle");
                    text=jsonArgs.getString("notificationText");
                } else {
                    logger.warn("No notification title provided");
                }
            }
        } catch (JSONException e) {
            logger.info("No title provided, exception");
        }
        // Initialize service and connect
        connector.initialize(title,text);
    }

    /**
     * Keeps the BLUETOOTH callback open; status, PID data, events and tour-log data all stream
     * through it. The same three connector calls also run in onMorideServiceInitFinished.
     */
    private void initBluetooth(CallbackContext callback) {
        logger.debug("initBluetooth plugin...");
        callbackManager.addCallback(Callbacks.BLUETOOTH, callback);
        connector.initBluetooth();
        //pull first events and tourlog
        connector.eventConfirmed(-1);
        connector.tourLogDataConfirmed(-1);
    }

    /**
     * The callback stays registered and receives every receiverScanResult until a later call
     * replaces it.
     */
    private void startScan(CallbackContext callback) {
        callbackManager.addCallback(Callbacks.SCAN_FOR_DEVICES, callback);
        connector.startScan();
    }

    private void stopScan(CallbackContext callback) {
        // Answered once by receiverScanStop.
        callbackManager.addCallback(Callbacks.SCAN_STOP, callback);
        connector.stopScan();
    }

    /**
     * The null check lets shutdown be called before initialize; success is reported straight away,
     * without waiting for the service.
     */
    private void shutdownService(CallbackContext callback) {
        if(connector != null)
            connector.shutdownService();
        sendSuccessCallback(callback);
    }

    /**
     * Replies success as soon as the connector call returns, with no receiver involved.
     */
    private void disableAllDevices(CallbackContext callback) {
        connector.disableAllDevices();
        sendSuccessCallback(callback);
    }
    private void enableDevice(JSONArray args, CallbackContext callback) {
        JSONObject jsonArgs = Helpers.getArgsObject(args);
        if(jsonArgs == null) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Get device id
        long serialNumber;
        // A missing or non-numeric "serialNumber" ends the call with "Invalid Parameters", and no
        // callback is registered.
        try {
            serialNumber = jsonArgs.getLong("serialNumber");
        } catch (JSONException e) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }
        // Register callback
        callbackManager.addCallback(Callbacks.ENABLE_DEVICE, callback);
        // The answer arrives through receiverDeviceEnabled as a success result, with
        // {"error":"failed"} added on failure.
        connector.enableDevice(serialNumber);
    }
    /**
     * Uses the same argument checks as enableDevice; the result comes back through
     * receiverDeviceRemoved.
     */
    private void removeDevice(JSONArray args, CallbackContext callback) {
        JSONObject jsonArgs = Helpers.getArgsObject(args);
        if(jsonArgs == null) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Get device id
        long serialNumber;
        try {
            serialNumber = jsonArgs.getLong("serialNumber");
        } catch (JSONException e) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Register callback
        callbackManager.addCallback(Callbacks.REMOVE_DEVICE, callback);
        // Remove device
        connector.removeDevice(serialNumber);
    }
    /**
     * Expects an integer "id"; the PAIR_DEVICE callback then receives progress updates through
     * receiverPairResult until a result is marked finished.
     */
    private void pairDevice(JSONArray args, CallbackContext callback) {
        JSONObject jsonArgs = Helpers.getArgsObject(args);
        if(jsonArgs == null) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Get device id
        int id;
        try {
            id = jsonArgs.getInt("id");
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Register callback
        callbackManager.addCallback(Callbacks.PAIR_DEVICE, callback);

        connector.pairDevice(id);
    }

    /**
     * Answered by receiverPairingCancelled through the PAIR_DEVICE_CANCEL key.
     */
    private void cancelPairDevice(CallbackContext callback) {
        connector.cancelPairDevice();
        callbackManager.addCallback(Callbacks.PAIR_DEVICE_CANCEL, callback);
    }

    /**
     * Unlike most actions, no callback is stored; success is reported right after the id is passed
     * to the connector. stopManualTour follows the same pattern.
     */
    private void startManualTour(JSONArray args, CallbackContext callback) {
        JSONObject jsonArgs = Helpers.getArgsObject(args);
        if(jsonArgs == null) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Get device id
        int id;
        try {
            id = jsonArgs.getInt("id");
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }
        connector.startManualTour(id);

        sendSuccessCallback(callback);
    }
    private void stopManualTour(JSONArray args, CallbackContext callback) {
        JSONObject jsonArgs = Helpers.getArgsObject(args);
        if(jsonArgs == null) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Get device id
        int id;
        try {
            id = jsonArgs.getInt("id");
        } catch (JSONException e) {
            logger.warn(e.getMessage());
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }
        connector.stopManualTour(id);

        sendSuccessCallback(callback);
    }

    /**
     * Answered once by receiverDebugLog with {"debugLog": text}.
     */
    private void getLog(CallbackContext callback) {
        // Register callback
        callbackManager.addCallback(Callbacks.LOG, callback);
        connector.getDebugLog();
    }


    private static void sendSuccessCallback(CallbackContext callback) {
        sendSuccessCallback(callback, null, false);
    }
    /**
     * With null data the OK result carries no payload; keepCallback true lets the same JavaScript
     * callback fire again.
     */
    private static void sendSuccessCallback(CallbackContext callback, JSONObject data, boolean keepCallback) {
        PluginResult result;
        if(data != null)
            result = new PluginResult(PluginResult.Status.OK, data);
        else
            result = new PluginResult(PluginResult.Status.OK);

        result.setKeepCallback(keepCallback);
        callback.sendPluginResult(result);
    }

    private static void sendErrorCallback(CallbackContext callback, String error) {
        sendErrorCallback(callback, error, null);
    }

    /**
     * Error payloads take the form {"errorType": type, "details": json}, with "details" left out
     * when json is null; keepCallback false ends the JavaScript callback.
     */
    private static void sendErrorCallback(CallbackContext callback, String error, JSONObject json) {
        JSONObject result = new JSONObject();
        Helpers.addJSONKey(result, "errorType", error);
        if(json != null)
            Helpers.addJSONKey(result, "details", json);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, result);
        pluginResult.setKeepCallback(false);
        callback.sendPluginResult(pluginResult);
    }


    /**
     * Registers the device with Android's CompanionDeviceManager; the result reaches JavaScript
     * through onActivityResult under the REGISTER key.
     */
    private void registerWithCompanionService(JSONArray args, CallbackContext callback) {
        JSONObject jsonArgs = Helpers.getArgsObject(args);
        if(jsonArgs == null) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        long serialNumber;
        try {
            serialNumber = jsonArgs.getLong("serialNumber");
        } catch (JSONException e) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }
        // The callback is registered before branching so that both the disassociate path and the
        // chooser path can resolve it.
        callbackManager.addCallback(Callbacks.REGISTER, callback);

        // Serial number 0 removes all existing associations
        if(serialNumber ==0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every current association is removed, and success is sent with keepCallback true, so
            // the REGISTER entry stays stored.
            CompanionDeviceManager deviceManager = (CompanionDeviceManager) cordova.getContext().getSystemService(Context.COMPANION_DEVICE_SERVICE);
            for(String device : deviceManager.getAssociations()) {
                deviceManager.disassociate(device);
            }
            callbackManager.sendSuccessCallback(Callbacks.REGISTER,true);
            return;
        }

        try {
            // Starts an association for each mounits entry whose serial matches. If none matches,
            // nothing answers REGISTER; an entry without "serialNumber" or "address" throws and
            // ends the loop.
            for (int i = 0; i < mounits.length(); i++) {
                if (serialNumber == mounits.getJSONObject(i).getLong("serialNumber")) {
                    registerWithCompanionService(mounits.getJSONObject(i).getString("address"), SELECT_DEVICE_REQUEST_CODE);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Builds an association request limited to the given Bluetooth LE address with
     * setSingleDevice(true), so the system chooser offers only that device.
     */
    private void registerWithCompanionService(String address, int requestCode) {
            CompanionDeviceManager deviceManager = (CompanionDeviceManager) cordova.getContext().getSystemService(Context.COMPANION_DEVICE_SERVICE);

        ScanFilter scanFilter = (new ScanFilter.Builder()).setDeviceAddress(address).build();

        BluetoothLeDeviceFilter deviceFilter = (new BluetoothLeDeviceFilter.Builder())
                .setScanFilter(scanFilter)
                .build();
        AssociationRequest pairingRequest = (new AssociationRequest.Builder())
                .addDeviceFilter(deviceFilter)
                .setSingleDevice(true)
                .build();
        // If the address is already associated, no request is made and no result follows.
        if (!deviceManager.getAssociations().contains(address)) {

            deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
                @Override
                public void onDeviceFound(IntentSender chooserLauncher) {
                    logger.info("!!! Found device");
                    try {
                        // The plugin registers itself as the activity-result receiver so that the
                        // chooser's outcome is routed to onActivityResult with the given
                        // requestCode.
                        MoridePlugin.this.cordova.setActivityResultCallback(MoridePlugin.this);
                        MoridePlugin.this.cordova.getActivity().startIntentSenderForResult(chooserLauncher, requestCode, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) {
                        logger.info("!!!MainActivity", "Failed to send intent");
                    }

                }

                @Override
                public void onFailure(CharSequence error) {
                    logger.info("!!! Could not find  device" + error.toString());
                }

            }, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Approval broadcasts "INCOMING_REGISTERED_WITH_ANDROID" and resolves REGISTER. Denial
        // also resolves it as a success result, carrying {"error":"denied"}, so JavaScript must
        // check the payload rather than the error path.
        if (requestCode == SELECT_DEVICE_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent("INCOMING_REGISTERED_WITH_ANDROID");
                cordova.getActivity().sendBroadcast(intent);
                callbackManager.sendSuccessCallback(Callbacks.REGISTER,false);
            } else {
                final JSONObject obj = new JSONObject();

                try {obj.put("error","denied"); } catch (JSONException e) {}
                callbackManager.sendSuccessCallback(Callbacks.REGISTER,obj,false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Device Configuration
    //
    private void setConfiguration(JSONArray args, CallbackContext callback) {
        // Check parameters
        JSONObject config = Helpers.getArgsObject(args);
        // The whole arguments object is treated as the configuration and passed on as a JSON
        // string; receiverConfigurationChanged sends the reply.
        if(config == null) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Register callback
        callbackManager.addCallback(Callbacks.CONFIG, callback);

        connector.setConfiguration(config.toString());
    }
    /**
     * Each command gets its own callback key, "command-" plus the command name plus a random UUID,
     * so two commands running at once do not trip addCallback's duplicate rule; the connector
     * hands the key back to receiverCommandFinished.
     */
    private void executeCommand(JSONArray args, CallbackContext callback) {
        // parse parameters
        JSONObject commandArgs = Helpers.getArgsObject(args);
        if(commandArgs == null) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // optLong returns 0 when the key is missing or not numeric, and 0 is rejected below as
        // invalid.
        long serialNumber = commandArgs.optLong("serialNumber", 0);
        String command = commandArgs.optString("command", "");
        JSONObject commandData = commandArgs.optJSONObject("args");

        // Check parameters
        if(serialNumber == 0) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }
        if(command.isEmpty()) {
            sendErrorCallback(callback, ErrorTypes.INVALID_PARAMS);
            return;
        }

        // Create arguments if none are provided
        if(commandData == null)
            commandData = new JSONObject();

        // Generate callback token
        String callbackKey = "command-" + command + UUID.randomUUID().toString();
        // Register callback
        callbackManager.addCallback(callbackKey, callback);

        // Execute command
        connector.executeCommand(serialNumber, command, callbackKey, commandData);
    }


    //
    // Service callbacks
    //
    @Override
    public void onMorideServiceInitFinished() {
        // INITIALIZE is resolved once, and then the Bluetooth startup runs. Until JavaScript calls
        // initBluetooth, the BLUETOOTH key is empty, so status data is logged and dropped and
        // events are not confirmed.
        callbackManager.sendSuccessCallback(Callbacks.INITIALIZE, false);
        connector.initBluetooth();
        connector.eventConfirmed(-1);
        connector.tourLogDataConfirmed(-1);
    }

    @Override
    public void onMorideServiceBluetoothStatusChanged(final boolean bluetoothEnabled) {
        JSONObject jsonObject = new JSONObject();
        Helpers.addJSONKey(jsonObject, "enabled", bluetoothEnabled);
        // Pushes {"enabled": bool} on the open Bluetooth stream.
        callbackManager.sendSuccessCallback(Callbacks.BLUETOOTH, jsonObject, true);
    }

    @Override
    public void receiverStatus(JSONObject statusjson) {
        // mounits is replaced only when the status carries a "pairedDevices" array, so a status
        // without it keeps the previous list.
        JSONArray devices=statusjson.optJSONArray("pairedDevices");
        if(devices!=null){
            mounits=devices;
        }
        callbackManager.sendSuccessCallback(Callbacks.BLUETOOTH, statusjson,true);
    }

    @Override
    public void receiverCommandFinished(long serialNumber, String callbackId, JSONObject statusJSON) {
        // callbackId is the unique key from executeCommand; it is removed after this single
        // answer.
        callbackManager.sendSuccessCallback(callbackId, statusJSON, false);
    }

    @Override
    public void receiverScanResult(JSONObject resultjson) {
        callbackManager.sendSuccessCallback(Callbacks.SCAN_FOR_DEVICES, resultjson,true);
    }
    @Override
    public void receiverPairResult(JSONObject resultjson, boolean finished) {
        // On Android 12 and later, a status equal to AwaitingAssociation triggers companion
        // registration for the reported address, using the request code that onActivityResult
        // ignores.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String status=resultjson.optString("status");
            String address=resultjson.optString("address");
            if (status.equals(PairingStatus.AwaitingAssociation.toString())) {
                logger.debug("Registering address, must be done from an activity");
                registerWithCompanionService(address, IGNORED_DEVICE_REQUEST_CODE);
            }

        }
        // keepCallback is the inverse of finished: an update with finished false keeps the
        // callback for the next one, and finished true sends the last result and removes the key.
        callbackManager.sendSuccessCallback(Callbacks.PAIR_DEVICE, resultjson, !finished);
    }
    @Override
    public void receiverPidData(long serialNumber, String jsonString) {
        // Forwards {"pidData": parsed, "serialNumber": n} on the Bluetooth stream; a jsonString
        // that is not valid JSON is logged and dropped.
        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject pidValues= new JSONObject(jsonString);
            jsonObject.put("pidData",pidValues);
            jsonObject.put("serialNumber",serialNumber);
            callbackManager.sendSuccessCallback(Callbacks.BLUETOOTH,jsonObject,true);
        }catch (JSONException e) {
            logger.info("Error parsing json",e);
        }
    }

    @Override
    public void receiverDebugLog(String jsonString) {
        // The raw log is also written to standard error before being wrapped under "debugLog".
        System.err.println("*** Debug Result: " + jsonString);
        System.err.flush();

        JSONObject jsonObject = new JSONObject();
        Helpers.addJSONKey(jsonObject, "debugLog", jsonString);
        callbackManager.sendSuccessCallback(Callbacks.LOG, jsonObject, false);
    }

    @Override
    public void receiverConfigurationChanged(String jsonString) {
        JSONObject jsonObject = new JSONObject();

        // An empty string yields {"error":"unknown"}. Malformed JSON throws before the assignment,
        // so the empty object is sent; both cases resolve CONFIG as a success.
        try {
            if(!jsonString.isEmpty())
                jsonObject = new JSONObject(jsonString);
            else
                jsonObject.put("error", "unknown");
        } catch (JSONException e) {
        }

        callbackManager.sendSuccessCallback(Callbacks.CONFIG, jsonObject, false);

    }
    /**
     * Always resolves the key with a success result: {} when value is true, {"error":"failed"}
     * when it is false. The stop-scan, cancel-pairing, enable, disable and remove receivers share
     * it.
     */
    private void booleanErrorCallback(String callback, boolean value) {
        final JSONObject obj = new JSONObject();
        try
        {
            if (!value) obj.put("error", "failed");
        }
        catch (JSONException e)
        {
        }
        callbackManager.sendSuccessCallback(callback, obj, false);
    }

    @Override
    public void receiverScanStop(boolean success) {
        booleanErrorCallback(Callbacks.SCAN_STOP, success);
    }

    @Override
    public void receiverPairingCancelled(boolean success) {
        booleanErrorCallback(Callbacks.PAIR_DEVICE_CANCEL,success);
    }

    @Override
    public void receiverDeviceEnabled(boolean success) {
        booleanErrorCallback(Callbacks.ENABLE_DEVICE, success);
    }

    @Override
    public void receiverDeviceDisabled(boolean result) {
        booleanErrorCallback(Callbacks.DISABLE_DEVICES, result);
    }

    @Override
    public void receiverDeviceRemoved(boolean result) {
        booleanErrorCallback(Callbacks.REMOVE_DEVICE, result);
    }

    @Override
    public void receiverEvent(long serialNumber, long eventId, String jsonString) {
        // The event is confirmed to the connector only if a Bluetooth callback took it. A missing
        // callback or an unparsable payload leaves eventId unconfirmed.
        try {
            logger.info("Plugin received event: " + serialNumber + " " + jsonString);
            JSONObject jsonObject = new JSONObject();
            JSONObject eventValues = new JSONObject(jsonString);
            jsonObject.put("eventData", eventValues);
            jsonObject.put("serialNumber", serialNumber);
            if(callbackManager.sendSuccessCallback(Callbacks.BLUETOOTH, jsonObject, true)){
                connector.eventConfirmed(eventId);
            }
        } catch (JSONException e) {
            logger.info("Error parsing json", e);
        }
    }
    @Override
    public void receiverTourLogData(long serialNumber, long sequence, String jsonString) {
        // A null payload is confirmed at once without being forwarded; otherwise the sequence is
        // confirmed only after delivery on the Bluetooth stream, and a parse failure leaves it
        // unconfirmed.
        try {
            if(jsonString!=null) {
                logger.info("Plugin received tourlog  " + sequence + " for " + serialNumber + " " + jsonString);
                JSONObject jsonObject = new JSONObject();
                JSONObject tourLogValues = new JSONObject(jsonString);
                jsonObject.put("tourLogData", tourLogValues);
                jsonObject.put("serialNumber", serialNumber);
                if (callbackManager.sendSuccessCallback(Callbacks.BLUETOOTH, jsonObject, true)) {
                    connector.tourLogDataConfirmed(sequence);
                }
            }else {
                connector.tourLogDataConfirmed(sequence);
            }
        } catch (JSONException e) {
            logger.info("Error parsing json", e);
        }
    }
}
