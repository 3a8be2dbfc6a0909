/*
 * Callback contract through which service replies reach the plugin side. Each method takes one
 * kind of reply with the values MorideService packs into that message's bundle: serial numbers, a
 * record id or sequence, and a JSON payload as text or JSONObject.
 */
package com.rennenix.moride;

import org.json.JSONObject;

/**
 * What MorideServiceConnector hands on from the service's messages; MoridePlugin answers JS with it.
 */
public interface IMorideServiceListener {
    void onMorideServiceInitFinished();
    void onMorideServiceBluetoothStatusChanged(boolean bluetoothEnabled);
    void receiverStatus(JSONObject statusjson);
    void receiverCommandFinished(long serialNumber, String callbackId, JSONObject statusJSON);
    void receiverScanResult(JSONObject resultjson);
    void receiverPairResult(JSONObject resultjson, boolean finished);
    void receiverPidData(long serialNumber, String jsonString);
    void receiverDebugLog(String jsonString);
    void receiverConfigurationChanged(String jsonString);
    void receiverScanStop(boolean success);
    void receiverPairingCancelled(boolean success);
    void receiverDeviceEnabled(boolean success);
    void receiverDeviceDisabled(boolean result);
    void receiverDeviceRemoved(boolean result);
    /**
     * MorideService sends -1 as eventId for events it does not store; a confirmation carrying -1
     * deletes nothing and only prompts sending the oldest stored event.
     */
    void receiverEvent(long serialNumber, long eventId, String jsonString);
    void receiverTourLogData(long serialNumber, long sequence, String jsonString);
}
