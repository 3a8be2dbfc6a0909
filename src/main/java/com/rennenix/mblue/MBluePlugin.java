/*
 * Bridges JavaScript calls from a Cordova web view to a background Bluetooth service, using
 * broadcasts that stay inside the app's own package. execute dispatches each action. Most actions
 * send a "com.rennenix.service.INCOMMING" broadcast that carries an integer action code and extras
 * args0..args2, and they park the CallbackContext in mwCallbackContexts under a key. The
 * registered BroadcastReceiver later uses that key to answer from the service's outgoing
 * broadcasts. initialize must run first, because it registers the receiver and starts the service,
 * and it also opens the long-lived callback that carries connection changes. preScan runs a chain
 * of capability and permission checks, and activity and permission results re-enter that chain.
 * Every reply is a JSON object with "type", "success" (1 or 0) and, optionally, "data".
 */
package com.rennenix.mblue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.rennenix.service.MBlueService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBluePlugin extends CordovaPlugin {
    private static final String TAG = MBluePlugin.class.getSimpleName();

    /**
     * Keys into mwCallbackContexts, one per kind of pending JavaScript callback; storing a second
     * callback of the same kind replaces the first.
     */
    private static final String CALLBACK_INITIALIZE="initialize";
    private static final String CALLBACK_EVENTS="events";
    private static final String CALLBACK_NOTIFICATIONS="notifications";
    /**
     * Used only as a prefix with a command UUID appended, for example "scanForDevices" + "3f2a…",
     * so its entries never land on the bare CALLBACK_SCAN_FOR_DEVICES key even though the two
     * strings are equal.
     */
    private static final String CALLBACK_COMMAND="scanForDevices";
    private static final String CALLBACK_STATUS="status";
    private static final String CALLBACK_SCAN_FOR_DEVICES="scanForDevices";
    private static final String CALLBACK_SCAN_PRE="preScan";

    private static final int VERIFY_LOCATION = 10001;
    /**
     * Request code for the system Bluetooth-enable activity; onActivityResult compares against it
     * to resume verifyScan.
     */
    private static final int VERIFY_BLUETOOTH_ENABLE = 1005;

    /**
     * Request code shared by the location-settings activity and the location permission requests,
     * so both onActivityResult and onRequestPermissionResult resume verifyScan when it comes back.
     */
    private static final int VERIFY_BLUETOOTH_LOCATION = 10003;

    /**
     * Field names of every reply object sent to JavaScript.
     */
    private static final String keyRootType="type";
    private static final String keyRootData="data";
    private static final String keyRootSucess="success";
    private static final String keyRootMessage="message";
    private static final String  keyRootMessageCode="messageCode";


    /**
     * Values of the "type" field, which let the JavaScript side tell which request or stream a
     * reply belongs to.
     */
    private static final String  keyTypeInit="init";
    private static final String  keyTypeEvent="event";
    private static final String  keyTypeScanResult ="scanResult";
    private static final String  keyTypeAddMunit="enableDevice";
    private static final String  keyTypeRemoveMunit="removeMunit";
    private static final String  keyTypeCommandProgress="commandProgress";
    private static final String  keyTypeCommandFinished="commandFinished";
    private static final String  keyTypeShutdown="shutdown";
    private static final String  keyTypeStatus="status";
    private static final String  keyTypeConnectionChanged="connectionChanged";
    private static final String  keyTypePreScan="preScan";
    private static final String  keyTypeDisableMunits="disableDevices";

    /**
     * Pending callbacks by key. execute writes it and the broadcast receiver reads it, and these
     * may run on different threads, so a concurrent map is used. Command callbacks get one entry
     * per UUID, so several commands can be pending at once.
     */
    private final ConcurrentHashMap<String, CallbackContext > mwCallbackContexts =  new ConcurrentHashMap<String, CallbackContext>();

    /**
     * Highest event id already confirmed and forwarded. Starting at -1 means the first event with
     * id 0 or above passes the "greater than" test in receiverEvents.
     */
    private int lastEventNumber = -1;

    /**
     * Unregisters the receiver that initBroadcast registered.
     */
    @Override
    public void onDestroy() {
        try {
            cordova.getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered: initialize was never called
        }
    }

    /**
     * Action names match case-insensitively. Returning false for an unknown name lets Cordova
     * report it as an invalid action, and every known action returns true.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        Log.d(TAG, "action: "+action);
        if("initialize".equalsIgnoreCase(action)) {
            initialize(callbackContext);
        }
        else if("shutdown".equalsIgnoreCase(action)) {
            shutdown(callbackContext);
        }
        else if("initEvents".equalsIgnoreCase(action)) {
            initEvents(callbackContext);
        }
        else if("enableDevice".equalsIgnoreCase(action)) {
            enableDevice(args, callbackContext);
        }
        else if("disableAllDevices".equalsIgnoreCase(action)) {
            disableAllDevices(callbackContext);
        }
        else if("removeDevice".equalsIgnoreCase(action)) {
            removeDevice(args, callbackContext);
        }
        else if("getBlueDevices".equalsIgnoreCase(action)) {
            getBlueDevices(callbackContext);
        }
        else if("startScan".equalsIgnoreCase(action)) {
            startScan(args, callbackContext);
        }
        else if("executeCommand".equalsIgnoreCase(action)) {
            executeCommand(args, callbackContext);
        }
        else if("preScan".equalsIgnoreCase(action)) {
            preScan(callbackContext);
        }
        else if("setConfiguration".equalsIgnoreCase(action)) {
            setConfiguration(args, callbackContext);
        }
        else if("getConfiguration".equalsIgnoreCase(action)) {
            getConfiguration(callbackContext);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The stored callback is kept open: initFinished answers it first, and
     * receiverConnectionChanged then keeps using it.
     */
    private void initialize(CallbackContext callbackContext)
    {
        mwCallbackContexts.put(CALLBACK_INITIALIZE, callbackContext);
        initBroadcast();
    }

    /**
     * Registers for the service's outgoing actions and then asks the service to start.
     */
    private void initBroadcast()
    {
        Log.i(TAG,"Requesting Broadcast Reciever");
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.rennenix.service.ACTION_GATT_DEVICE_CONNECTION_CHANGED");
        iF.addAction("com.rennenix.service.ACTION_SCAN_RESULT");
        iF.addAction("com.rennenix.service.ACTION_GATT_COMMAND_FINISHED");
        iF.addAction("com.rennenix.service.ACTION_GATT_COMMAND_PROGRESS");
        iF.addAction("com.rennenix.service.EVENT_RECIEVED");
        iF.addAction("com.rennenix.service.STATUS_NOTIFICATIONS");
        iF.addAction("com.rennenix.service.STATUS_ALL");
        iF.addAction("com.rennenix.service.SERVICE_STARTED");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Registration happens
        // before the start request below, so a SERVICE_STARTED reply cannot arrive while nobody is
        // listening.
        ContextCompat.registerReceiver(cordova.getActivity(), broadcastReceiver, iF, ContextCompat.RECEIVER_NOT_EXPORTED);

        // setPackage restricts the start request to this app's own receivers.
        Intent i = new Intent("com.rennenix.service.START_SERVICE");
        i.setPackage(cordova.getActivity().getPackageName());
        i.putExtra("args0", "Notification");
        i.putExtra("args1", "NotificationText");

        Context ctx = cordova.getActivity().getApplicationContext();
        // Resolves every receiver in the package that accepts START_SERVICE. If the list is empty,
        // nothing is sent, the service is not started and the initialize callback is never
        // answered.
        List<ResolveInfo> broadcastReceivers = ctx.getPackageManager().queryBroadcastReceivers(i, 0);

        for (ResolveInfo resolveInfo : broadcastReceivers) {
            // Each copy is addressed to one resolved component, so it reaches that receiver
            // directly instead of being matched by action.
            Intent explicit = new Intent(i);
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            explicit.setComponent(cn);
            ctx.sendBroadcast(explicit);
        }
    }


    /**
     * Maps each service action to its handler. Payloads arrive in extras args0..args2, either as
     * JSON text or as numbers. A JSON parse failure is logged and that broadcast is dropped.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                if(action.equals("com.rennenix.service.ACTION_SCAN_RESULT")) {
                    receiverScanResult(new JSONObject(intent.getExtras().getString("args0")));
                } else if(action.equals("com.rennenix.service.SERVICE_STARTED")) {
                    Log.e(TAG,"Recieved notification that the service has strated");
                    initFinished();
                } else if(action.equals("com.rennenix.service.STATUS_ALL")) {
                    receiverStatus(new JSONArray(intent.getExtras().getString("args0")));
                } else if(action.equals("com.rennenix.service.ACTION_GATT_COMMAND_PROGRESS")) {
                    // For progress, args0 is the gateway serial (long), args1 is JSON holding
                    // args.uuid and isError, and args2 is the progress value (int).
                    receiverCommandProgress(intent.getExtras().getLong("args0"),new JSONObject(intent.getExtras().getString("args1")),intent.getExtras().getInt("args2"));
                } else if(action.equals("com.rennenix.service.ACTION_GATT_COMMAND_FINISHED")) {
                    receiverCommandFinished(intent.getExtras().getLong("args0"),new JSONObject(intent.getExtras().getString("args1")));
                } else if(action.equals("com.rennenix.service.ACTION_GATT_DEVICE_CONNECTION_CHANGED")) {
                    // For connection changes, args0 is the device serial (long) and args1 is the
                    // new state (int).
                    receiverConnectionChanged(intent.getExtras().getLong("args0"),intent.getExtras().getInt("args1"));
                } else if(action.equals("com.rennenix.service.EVENT_RECIEVED")) {
                    receiverEvents(intent.getExtras().getLong("args0"),intent.getExtras().getString("args1"));
                } else if(action.equals("com.rennenix.service.STATUS_NOTIFICATIONS")) {
                    receiverNotification(intent.getExtras().getString("args0"));
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Error parsing json", ex);
            }
        }
    };

    /**
     * Completes initialize with {"type":"init","success":1}. keepCallback stays true so the same
     * callback can later carry connectionChanged messages.
     */
    private void initFinished()
    {
        JSONObject returnObj = new JSONObject();
        addProperty(returnObj, keyRootType,keyTypeInit);
        addProperty(returnObj, keyRootSucess,1);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
        pluginResult.setKeepCallback(true);
        mwCallbackContexts.get(CALLBACK_INITIALIZE).sendPluginResult(pluginResult);
    }

    /**
     * Answers at once after the shutdown request is broadcast, without waiting for the service.
     * keepCallback false ends this callback.
     */
    private void shutdown(CallbackContext callbackContext)
    {
        JSONObject returnObj = new JSONObject();
        addProperty(returnObj, keyRootType,keyTypeShutdown);
        addProperty(returnObj, keyRootSucess,1);

        sendMessage(MBlueService.INCOMMING_SHUTDOWN);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * The callback is stored before INCOMMING_EVENT_BEGIN_SENDING goes out, so receiverEvents can
     * find it for the first event. The acknowledgement keeps the callback open for the event
     * stream.
     */
    private void initEvents(CallbackContext callbackContext)
    {
        mwCallbackContexts.put(CALLBACK_EVENTS, callbackContext);

        JSONObject returnObj = new JSONObject();
        addProperty(returnObj, keyRootType, keyTypeEvent);
        addProperty(returnObj, keyRootSucess, 1);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
        pluginResult.setKeepCallback(true);
        mwCallbackContexts.get(CALLBACK_EVENTS).sendPluginResult(pluginResult);

        sendMessage(MBlueService.INCOMMING_EVENT_BEGIN_SENDING);
    }

    /**
     * Tags the command with a fresh UUID. The service echoes it back in args.uuid, and that is how
     * receiverCommandProgress and receiverCommandFinished find this callback. Missing
     * gatewaySerialNumber, command or commandArgs throws JSONException, which is logged, and no
     * reply is sent.
     */
    private void executeCommand(JSONArray args,CallbackContext callbackContext)
    {
        try {
            JSONObject obj = getArgsObject(args);
            if (!isNotArgsObject(obj, callbackContext, keyTypeCommandFinished)) {
                long serialNumber = obj.getLong("gatewaySerialNumber");
                String command = obj.getString("command");
                JSONObject cArgs = obj.getJSONObject("commandArgs");

                UUID mUUID = UUID.randomUUID();

                // Written into commandArgs, so it travels inside the args2 JSON text.
                cArgs.put("uuid",mUUID.toString());
                // Built inline because this message mixes a long (args0) with two strings (args1,
                // args2), which no sendMessage overload supports.
                String mblueArgs[] = {"args0", "args1", "args2"};
                Intent message = new Intent("com.rennenix.service.INCOMMING");
                message.setPackage(cordova.getActivity().getPackageName());
                message.putExtra("action", MBlueService.INCOMMING_COMMAND);
                message.putExtra(mblueArgs[0], serialNumber);
                message.putExtra(mblueArgs[1], command);
                message.putExtra(mblueArgs[2], cArgs.toString());

                cordova.getActivity().sendBroadcast(message);
                // The key is "scanForDevices" followed by the UUID's canonical text, which is the
                // same form receiverCommand* rebuild with UUID.fromString(...).toString().
                mwCallbackContexts.put(CALLBACK_COMMAND+mUUID.toString(),callbackContext);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing json", ex);
        }
    }

    /**
     * Shares CALLBACK_NOTIFICATIONS with getConfiguration. The next STATUS_NOTIFICATIONS broadcast
     * answers whichever request stored last. Missing or unparsable args produce a failure reply
     * typed commandFinished.
     */
    private void setConfiguration(JSONArray args,CallbackContext callbackContext)
    {
        mwCallbackContexts.put(CALLBACK_NOTIFICATIONS, callbackContext);
        JSONObject obj = getArgsObject(args);
        if (!isNotArgsObject(obj, callbackContext, keyTypeCommandFinished)) {
            sendMessage(MBlueService.INCOMMING_CONFIGURATION,obj.toString());
        }
    }


    /**
     * deviceType is an int, so the call resolves to the (int, long) overload and travels as a long
     * extra under args0. The stored callback receives every later scan result.
     */
    private void startScan(JSONArray args,CallbackContext callbackContext)
    {
        try {
            Log.d(TAG, "Plugin: start scan");
            int deviceType = (getArgsObject(args)).getInt("deviceType");
            mwCallbackContexts.put(CALLBACK_SCAN_FOR_DEVICES, callbackContext);
            sendMessage(MBlueService.INCOMMING_SCAN_START,deviceType);
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing json", ex);
        }
    }

    /**
     * Stores the callback that verifyScan or showError answers exactly once with success 1 or 0.
     */
    private void preScan(CallbackContext callbackContext)
    {
        Log.d(TAG, "Plugin: start scan");
        mwCallbackContexts.put(CALLBACK_SCAN_PRE, callbackContext);
        verifyScan();
    }

    /**
     * Replies success as soon as the request is broadcast; the service's own outcome is not
     * awaited. serialNumber and deviceType are both sent as long extras.
     */
    private void enableDevice(JSONArray args,CallbackContext callbackContext)
    {
        try {
            Log.d(TAG, "Plugin: enable devices");
            JSONObject obj = getArgsObject(args);
            if (!isNotArgsObject(obj, callbackContext, keyTypeAddMunit)) {
                long serialNumber = obj.getLong("serialNumber");
                long type = obj.getLong("deviceType");
                sendMessage(MBlueService.INCOMMING_ADD_MUNIT,serialNumber,type);

                JSONObject returnObj = new JSONObject();
                addProperty(returnObj, keyRootType,keyTypeAddMunit);
                addProperty(returnObj, keyRootSucess,1);

                callbackContext.success(returnObj);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing json", ex);
        }
    }

    /**
     * Like enableDevice, confirms immediately after broadcasting the request.
     */
    private void disableAllDevices(CallbackContext callbackContext)
    {
        Log.d(TAG, "Plugin: disabling ****all**** devices");
        sendMessage(MBlueService.INCOMMING_DISABLE_MUNITS);
        JSONObject returnObj = new JSONObject();
        addProperty(returnObj, keyRootType,keyTypeDisableMunits);
        addProperty(returnObj, keyRootSucess,1);
        Log.d(TAG, "disabling ****all**** devices");
        callbackContext.success(returnObj);
    }

    /**
     * After replying, it asks the service for a full status list, and receiverStatus forwards that
     * list to any callback stored by getBlueDevices.
     */
    private void removeDevice(JSONArray args,CallbackContext callbackContext)
    {
        try {
            Log.d(TAG, "disabling ***one***** device");
            JSONObject obj = getArgsObject(args);
            if (!isNotArgsObject(obj, callbackContext, keyTypeRemoveMunit)) {
                long serialNumber = obj.getLong("serialNumber");
                sendMessage(MBlueService.INCOMMING_REMOVE_MUNIT,serialNumber);

                JSONObject returnObj = new JSONObject();
                addProperty(returnObj, keyRootType,keyTypeRemoveMunit);
                addProperty(returnObj, keyRootSucess,1);
                callbackContext.success(returnObj);

                sendMessage(MBlueService.INCOMMING_GET_STATUS_ALL);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing json", ex);
        }
    }

    /**
     * The status callback stays in the map, because receiverStatus never removes it, so status
     * lists requested later (for example by removeDevice) go to it too.
     */
    private void getBlueDevices(CallbackContext callbackContext)
    {
        mwCallbackContexts.put(CALLBACK_STATUS, callbackContext);
        sendMessage(MBlueService.INCOMMING_GET_STATUS_ALL);
    }

    /**
     * Answered by receiverNotification when the service replies on STATUS_NOTIFICATIONS.
     */
    private void getConfiguration(CallbackContext callbackContext)
    {
        mwCallbackContexts.put(CALLBACK_NOTIFICATIONS, callbackContext);
        sendMessage(MBlueService.INCOMMING_CONFIGURATION_GET);
    }

    /**
     * Returns true when the argument object is null, after already answering the callback through
     * success() with success 0 and the given type. Callers continue only on false, so JavaScript
     * sees this failure on its success path.
     */
    private boolean isNotArgsObject(JSONObject object, CallbackContext callbackContext, String type)
    {
        boolean result = false;
        if (object == null) {
            JSONObject returnObj = new JSONObject();

            addProperty(returnObj, keyRootType, type);
            addProperty(returnObj, keyRootSucess, 0);

            callbackContext.success(returnObj);
            result = true;
        }

        return result;
    }

    /**
     * Returns true, and answers with success 0, when str has length zero; a null str is not
     * handled here.
     */
    private boolean isEmpty(CallbackContext callbackContext, String str, String type)
    {
        boolean result = false;
        if(str.isEmpty())
        {
            JSONObject returnObj = new JSONObject();
            addProperty(returnObj, keyRootSucess,0);
            addProperty(returnObj, keyRootType,type);
            callbackContext.success(returnObj);

            result = true;
        }

        return result;
    }

    /**
     * org.json's put drops a key whose value is null, so null is swapped for JSONObject.NULL to
     * keep the key present in the reply.
     */
    private void addProperty(JSONObject obj,String key, Object value)
    {
        try {
            if (value == null)
                obj.put(key, JSONObject.NULL);
            else
                obj.put(key, value);
        } catch(JSONException ex)
        {
            Log.e(TAG, "Error parsing json", ex);
        }
    }

    /**
     * Expects exactly one argument holding JSON object text. For example, ['{"serialNumber":5}']
     * gives {serialNumber:5}. An empty array, two elements or unparsable text all yield null,
     * which isNotArgsObject then turns into a failure reply.
     */
    private JSONObject getArgsObject(JSONArray args)
    {
        if(args.length() == 1) {
            try {
                return new JSONObject(args.getString(0));
            } catch (JSONException ex) {
                Log.e(TAG, "Error parsing json", ex);
            }
        }
        return null;
    }

    /**
     * One-shot: the entry is removed before answering, so each configuration request gets only the
     * next notification. A notification with no pending request is only logged.
     */
    private void receiverNotification(String data)
    {
        Log.d(TAG, "Received notification:" + data);
        try {
            JSONObject obj = new JSONObject(data);
            CallbackContext callbackContext = mwCallbackContexts.get(CALLBACK_NOTIFICATIONS);
            mwCallbackContexts.remove(CALLBACK_NOTIFICATIONS);
            if (callbackContext != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            } else
                Log.d(TAG,"Lost callback");
        } catch(JSONException ex) {
            Log.e(TAG, "Error parsing json", ex);
        }
    }

    /**
     * Wraps the service's device array under "data". keepCallback is not set, so the result uses
     * the PluginResult default.
     */
    private void receiverStatus(JSONArray data)
    {
        CallbackContext callbackStatus = mwCallbackContexts.get(CALLBACK_STATUS);
        if(callbackStatus!=null) {
            JSONObject returnObj = new JSONObject();
            addProperty(returnObj, keyRootType, keyTypeStatus);
            addProperty(returnObj, keyRootSucess, 1);
            addProperty(returnObj, keyRootData, data);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            mwCallbackContexts.get(CALLBACK_STATUS).sendPluginResult(pluginResult);
        }
    }

    /**
     * Sent only after initialize has stored its callback, with data shaped like {"serialNumber":…,
     * "state":…}.
     */
    private void receiverConnectionChanged(long serialNumber, int status)
    {
        if(mwCallbackContexts.containsKey(CALLBACK_INITIALIZE)) {
            Log.i(TAG,"Receiver  connection changed");
            JSONObject returnObj = new JSONObject();
            addProperty(returnObj, keyRootType,keyTypeConnectionChanged);
            addProperty(returnObj, keyRootSucess,1);

            JSONObject data = new JSONObject();
            addProperty(data, "serialNumber", serialNumber);
            addProperty(data,"state",status);

            addProperty(returnObj, keyRootData,data);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            pluginResult.setKeepCallback(true);
            mwCallbackContexts.get(CALLBACK_INITIALIZE).sendPluginResult(pluginResult);
        }
    }

    /**
     * Finds the command callback through the echoed UUID, and drops progress for an unknown or
     * finished UUID. success is 1 only when isError is 0. serialNumber and progress are added into
     * the service's own data object before it is forwarded. keepCallback stays true so the finish
     * message can still arrive.
     */
    private void receiverCommandProgress(long serialNumber,JSONObject data,int progress)
    {
        try {
            if(data.has("args")) {
                JSONObject args = data.getJSONObject("args");
                if(args.has("uuid")) {
                    UUID mUUID = UUID.fromString(args.getString("uuid"));
                    CallbackContext callbackContext = mwCallbackContexts.get(CALLBACK_COMMAND+mUUID.toString());
                    if (callbackContext != null) {
                        Log.i(TAG,"Command progress");
                        JSONObject returnObj = new JSONObject();
                        addProperty(returnObj, keyRootType,keyTypeCommandProgress );
                        // A missing isError field throws JSONException, and the whole progress
                        // message is dropped.
                        addProperty(returnObj, keyRootSucess, (data.getInt("isError") == 0) ? 1 : 0);

                        addProperty(data, "serialNumber", serialNumber);
                        addProperty(data, "progress", progress);
                        addProperty(returnObj, keyRootData,data);

                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error parsing json", ex);
        }
    }

    /**
     * Sends the final reply for a command and removes its entry, so later broadcasts for the same
     * UUID find nothing.
     */
    private void receiverCommandFinished(long serialNumber,JSONObject data)
    {
        try {
            if(data.has("args")) {
                JSONObject args = data.getJSONObject("args");
                if(args.has("uuid")) {
                    UUID mUUID = UUID.fromString(args.getString("uuid"));

                    Log.i(TAG,"Command finished");
                    JSONObject returnObj = new JSONObject();
                    addProperty(returnObj, keyRootType,keyTypeCommandFinished );
                    addProperty(returnObj,keyRootSucess,(data.getInt("isError") == 0)?1:0);

                    addProperty(data, "serialNumber", serialNumber);
                    addProperty(returnObj,keyRootData,data);

                    CallbackContext callbackContext = mwCallbackContexts.get(CALLBACK_COMMAND+mUUID.toString());
                    if(callbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
                        // mUUID concatenates through toString, giving the same key that was looked
                        // up above.
                        mwCallbackContexts.remove(CALLBACK_COMMAND+mUUID);
                        callbackContext.sendPluginResult(pluginResult);
                    }
                }
            }
        } catch(JSONException ex) {
            Log.e(TAG, "Error parsing json", ex);
        }
    }

    /**
     * Each scan result goes out with keepCallback true. The scan callback therefore stays live
     * until the next startScan replaces it.
     */
    private void receiverScanResult(JSONObject result)
    {
        if(mwCallbackContexts.containsKey(CALLBACK_SCAN_FOR_DEVICES)) {
            JSONObject returnObj = new JSONObject();
            addProperty(returnObj, keyRootType,keyTypeScanResult);
            addProperty(returnObj, keyRootSucess,1);

            addProperty(returnObj,keyRootData,result);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            pluginResult.setKeepCallback(true);
            mwCallbackContexts.get(CALLBACK_SCAN_FOR_DEVICES).sendPluginResult(pluginResult);
        }
    }

    /**
     * synchronized serialises updates to lastEventNumber. Only ids above the last one are
     * confirmed back to the service and forwarded. Id 0 is forwarded without confirmation when it
     * is not above the last id. Any other id that is not above the last is dropped: with last = 5,
     * id 7 is confirmed and forwarded, id 0 is only forwarded, and id 3 is ignored.
     */
    private synchronized void receiverEvents(long serialNumber, final String event)
    {
        if(mwCallbackContexts.containsKey(CALLBACK_EVENTS)) {
            try {
                Log.i(TAG,"Plugin received event: "+serialNumber+" "+ event);
                JSONObject returnObj = new JSONObject();
                addProperty(returnObj, keyRootType, keyTypeEvent);

                addProperty(returnObj, keyRootSucess, 1);

                JSONObject data = new JSONObject(event);

                int newEventNumber = data.getInt("id");

                if(newEventNumber > lastEventNumber) {
                    lastEventNumber = newEventNumber;
                    // Confirmation goes to the service before the event is forwarded or any tour
                    // file is read.
                    sendMessage(MBlueService.INCOMMING_EVENT_CONFIRMED, newEventNumber);

                    // Events with eventtype 1025 get a stored tour log attached. It is read from
                    // the app-private "tours" directory, in a file named after the serial and the
                    // event time, for example serial 42 and time 1700 give "tour_42_1700.txt".
                    if(data.getInt("eventtype") == 1025) {
                        long time = data.getLong("time");

                        try {
                            Context context = cordova.getActivity().getApplicationContext();

                            File root = context.getDir("tours", Context.MODE_PRIVATE);
                            String fname = "tour_"+String.valueOf(serialNumber)+"_"+String.valueOf(time)+".txt";

                            File file = new File(root, fname);

                            InputStream inputStream = new FileInputStream(file);
                            InputStreamReader streamReader = new InputStreamReader(inputStream);
                            BufferedReader buff = new BufferedReader(streamReader);

                            String receiveString = "";
                            StringBuilder stringBuilder = new StringBuilder();

                            // Lines are joined with no separator, which is harmless for JSON text
                            // because line breaks there are only whitespace.
                            while ((receiveString = buff.readLine()) != null) {
                                stringBuilder.append(receiveString);
                            }

                            // Closing the InputStreamReader also closes the FileInputStream
                            // beneath it.
                            streamReader.close();

                            // If the file is not valid JSON, this throws JSONException into the
                            // outer catch, and the already-confirmed event is then not forwarded.
                            JSONObject tourLog = new JSONObject(stringBuilder.toString());

                            // The tour log replaces any "data" field in the event. A missing file
                            // is instead an IOException, which is logged, and the event is then
                            // forwarded without the log.
                            data.put("data", tourLog);

                            Log.d(TAG,"Tour log found:"+tourLog);
                        }
                        catch (IOException e) {
                            Log.e("Exception", "File write failed: " + e.toString());
                        }
                    }
                    addProperty(returnObj, keyRootData, data);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
                    pluginResult.setKeepCallback(true);
                    mwCallbackContexts.get(CALLBACK_EVENTS).sendPluginResult(pluginResult);
                }
                else if(newEventNumber == 0) {
                    addProperty(returnObj, keyRootData, data);
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
                    pluginResult.setKeepCallback(true);
                    mwCallbackContexts.get(CALLBACK_EVENTS).sendPluginResult(pluginResult);
                }
            } catch(JSONException ex) {
                Log.e(TAG, "Error parsing json", ex);
            }
        }
    }

    /**
     * Puts each string under args0, args1, args2 in order, so at most three strings may be passed.
     * With no strings, only the action code is sent.
     */
    private void sendMessage(int action,String ... args)
    {
        String mblueArgs[] = {"args0", "args1", "args2"};
        Intent message = new Intent("com.rennenix.service.INCOMMING");
        message.setPackage(cordova.getActivity().getPackageName());
        message.putExtra("action", action);

        for(int i = 0; i < args.length; i++)
            message.putExtra(mblueArgs[i], args[i]);
        Log.d(TAG,"Sending intent");
        cordova.getActivity().sendBroadcast(message);
    }

    /**
     * Overload for a single numeric argument; int arguments widen to long and land here.
     */
    private void sendMessage(int action,long args0)
    {
        Intent message = new Intent("com.rennenix.service.INCOMMING");
        message.setPackage(cordova.getActivity().getPackageName());
        message.putExtra("action", action);
        message.putExtra("args0", args0);
        cordova.getActivity().sendBroadcast(message);
    }

    /**
     * Overload for two numeric arguments, sent as long extras args0 and args1.
     */
    private void sendMessage(int action,long args0,long args1)
    {
        Intent message = new Intent("com.rennenix.service.INCOMMING");
        message.setPackage(cordova.getActivity().getPackageName());
        message.putExtra("action", action);
        message.putExtra("args0", args0);
        message.putExtra("args1", args1);
        cordova.getActivity().sendBroadcast(message);
    }

    /**
     * Runs the checks in a fixed order: BLE hardware, the location setting, coarse then fine
     * location permission, then Bluetooth on. Every step that needs the user returns false without
     * answering, and its activity or permission result calls verifyScan again from the top. The
     * preScan callback therefore gets success 1 only when every check passes in a single run.
     */
    private boolean verifyScan()
    {
        boolean result = false;

        if( !cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "No bluetooth low energy");
            // Missing BLE hardware is the only check that ends the chain at once with a failure
            // reply.
            showError("No bluetooth le settings", CALLBACK_SCAN_PRE);
        } else if(!isLocationEnabled()) {
            Log.e(TAG, "Location not enabled");
            setLocationEnabled(VERIFY_BLUETOOTH_LOCATION);
        } else if(!PermissionHelper.hasPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION))
            PermissionHelper.requestPermission(this,VERIFY_BLUETOOTH_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        else if(!PermissionHelper.hasPermission(this,Manifest.permission.ACCESS_FINE_LOCATION))
            PermissionHelper.requestPermission(this,VERIFY_BLUETOOTH_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        else if(!isBluetoothEnabled()) {
            Log.e(TAG, "No bluetooth");
            setBluetoothEnabled();
        } else {
            JSONObject returnObj = new JSONObject();
            addProperty(returnObj, keyRootType, keyTypePreScan);
            addProperty(returnObj, keyRootSucess, 1);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
            pluginResult.setKeepCallback(false);
            // keepCallback false ends the preScan callback once the checks pass.
            mwCallbackContexts.get(CALLBACK_SCAN_PRE).sendPluginResult(pluginResult);
            result = true;
        }

        return result;
    }

    /**
     * Reached from verifyScan only after the BLE feature check has passed.
     */
    private boolean isBluetoothEnabled()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Registering the plugin as the activity-result receiver routes the VERIFY_BLUETOOTH_ENABLE
     * result to onActivityResult.
     */
    private void setBluetoothEnabled()
    {
        Log.e(TAG, "Scan failed, Bluetooth not enabled");
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        cordova.setActivityResultCallback(this);
        cordova.getActivity().startActivityForResult(enableBtIntent, VERIFY_BLUETOOTH_ENABLE);
    }

    /**
     * Reads the system location mode; a missing setting counts as disabled.
     */
    private boolean isLocationEnabled()
    {
        boolean result = false;
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(cordova.getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);

            if (locationMode != Settings.Secure.LOCATION_MODE_OFF) { //location services are on
                result = true;
            }

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only when the GPS provider is off, it shows a dialog whose Ok button opens the location
     * settings. The given request code brings the return through onActivityResult.
     */
    private void setLocationEnabled(final int source_code)
    {
        LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gps_enabled) {
            // Build the alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
            builder.setMessage("You need to enable location services to scan for Bluetooth devices.");
            final MBluePlugin plugin = this;
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Show location settings when the user acknowledges the alert dialog
                    cordova.setActivityResultCallback(plugin);
                    cordova.getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), source_code);
                }
            });

            Dialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Shows the message and ends the named callback with success 0. The reply is always typed
     * preScan, whichever key is passed.
     */
    private void showError(String error, String callback)
    {
        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
        builder.setMessage(error);
        builder.create().show();

        JSONObject returnObj = new JSONObject();
        addProperty(returnObj, keyRootType, keyTypePreScan);
        addProperty(returnObj, keyRootSucess, 0);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, returnObj);
        pluginResult.setKeepCallback(false);
        mwCallbackContexts.get(callback).sendPluginResult(pluginResult);
    }

    /**
     * resultCode is not trusted. After each returning screen, the real location or Bluetooth state
     * is checked again and either verifyScan resumes or a failure is reported.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == VERIFY_BLUETOOTH_LOCATION) {
            Log.i(TAG, "Activity Result location settings");
            if(!isLocationEnabled()) {
                showError("Failed to enable location settings", CALLBACK_SCAN_PRE);
                return;
            } else
                verifyScan();
        }

        if(requestCode == VERIFY_BLUETOOTH_ENABLE)
        {
            Log.i(TAG,"Activity Result bluetooth enabled");
            if(isBluetoothEnabled()) {
                verifyScan();
            } else {
                showError("Failed to enable bluetooth", "preScan");
            }
        }
    }

    /**
     * Any denied result ends preScan with a failure. If every result is granted, or the array is
     * empty, verifyScan runs again and either asks for the next permission or continues to the
     * Bluetooth check.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {
        switch (requestCode)
        {
            case VERIFY_BLUETOOTH_LOCATION: {
                for (int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        showError("Failed to get permission settings", "preScan");
                        return;
                    }
                }

                verifyScan();
                break;
            }
        }

    }
}
