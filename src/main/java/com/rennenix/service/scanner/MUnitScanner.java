/*
 * Runs a one-shot BLE pairing scan for one device type. startScan picks a device model and name
 * filters for the type, posts the scan start to the main looper and schedules a timeout of 30 s,
 * or 55 s for tire sensors. MBlueScanCallback matches results against the pending device: an
 * MBlueDevice by advertised name, a TirePressureSensor by OEM advertisement data. On a match it
 * stops the scan, assigns the address, hands the device to the service, reports STATE_SCAN_FOUND
 * and sets the device up. scannedDevice is the shared state: it is non-null while a scan waits for
 * a match and is set to null after one, so later results are dropped and the timeout can tell its
 * scan already ended.
 */
package com.rennenix.service.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rennenix.munitbluelibs.MBus.MBusNodeType;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.munitbluelibs.Model.MBlueDevice;
import com.rennenix.service.AndroidBluetoothDevice;
import com.rennenix.service.MBlueService;
import com.rennenix.service.ServiceUtil;
import com.rennenix.service.tps.TirePressureSensor;
import com.rennenix.service.tps.TirePressureSensorData;

import java.util.ArrayList;
import java.util.List;

public class MUnitScanner {
    private final static String TAG = MUnitScanner.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter;

    private MBlueScanCallback mLeScanCallback;
    private MBlueService listener;
    /**
     * Addresses whose results are skipped; filled by startScan and emptied only by stopScan.
     */
    private List<String> ignoredAddresses;
    /**
     * Device the running scan is trying to pair; null once a match has been handed to the
     * listener.
     */
    private IBlueDevice scannedDevice;
    /**
     * Bound to the main looper, so scan start, scan stop and the timeout all run on the main
     * thread.
     */
    private Handler handler;

    public MUnitScanner(BluetoothAdapter mBluetoothAdapter, MBlueService listener) {
        this.listener = listener;
        this.mBluetoothAdapter = mBluetoothAdapter;
        this.mLeScanCallback = new MBlueScanCallback();
        this.handler = new Handler(Looper.getMainLooper());
        this.ignoredAddresses = new ArrayList<>();
    }

    public void startScan(final MBusNodeType aType, List<String> ignore_addresses) {
        // Adds to any addresses left from an earlier call rather than replacing them, because the
        // list is cleared only in stopScan.
        this.ignoredAddresses.addAll(ignore_addresses);

        for (String address: ignore_addresses) {
            Log.d(TAG, "Ignoring: " + address);
        }

        Log.d(TAG, "Scanner Starting or Resuming");

        PackageManager mPackageManager =listener.getContext().getPackageManager();
        // Returns without any status report, so the listener is not told that nothing was started.
        if (!mPackageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "Bluetooth not supported");
            return;
        }

        Log.i(TAG, "Scanner started");
        //start new scan
        if(mBluetoothAdapter.getBluetoothLeScanner()!=null){
            // Reached only when the adapter returns a LE scanner; otherwise the method ends with
            // no scan, no timeout and no status report.
            final List<ScanFilter> aFilters = new ArrayList<>();

            ScanSettings.Builder mBuilder = new ScanSettings.Builder();
            mBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

            // Defines the timeout period
            int scanPeriod = 30 *1000; // 30 sec

            // Only the MBlue types get name filters, and the M_UNIT_BLUE set also admits "m.unit
            // basic"; tire sensors get none, so every advertisement reaches the callback and is
            // checked there.
            if (aType == MBusNodeType.DEV_TYPE_M_UNIT_BLUE || aType == MBusNodeType.DEV_TYPE_M_BLUE_X) {
                scannedDevice = new MBlueDevice();
                if(aType == MBusNodeType.DEV_TYPE_M_UNIT_BLUE) {
                    aFilters.add(new ScanFilter.Builder().setDeviceName("m.unit basic").build());
                    aFilters.add(new ScanFilter.Builder().setDeviceName("m.unit blue").build());
                    aFilters.add(new ScanFilter.Builder().setDeviceName("m_unit_blue").build());
                }
                if(aType == MBusNodeType.DEV_TYPE_M_BLUE_X)
                    aFilters.add(new ScanFilter.Builder().setDeviceName("m.blue x").build());
            }
            else if (aType == MBusNodeType.DEV_TYPE_TPS_FRONT || aType == MBusNodeType.DEV_TYPE_TPS_REAR) {
                scannedDevice = new TirePressureSensor();
                ((TirePressureSensor)scannedDevice).setDeviceType(aType);
                // Replaces the 30 s default, so a tire sensor search runs 55 000 ms before the
                // timeout fires.
                scanPeriod = 55*1000; // 55 sec for TPS
            }
            else {
                // For an unknown type, a new pairing TirePressureSensor is reported with
                // STATE_SCAN_ERROR, and neither a scan nor a timeout is started.
                Log.e(TAG, "Device type not found");
                scannedDevice = new TirePressureSensor();
                scannedDevice.setPairing(true);
                listener.reportConnectionStatusChanged(scannedDevice, MBlueConnectionState.STATE_SCAN_ERROR);
                return;
            }

            scannedDevice.setPairing(true);
            // A delay of 0 makes Android deliver each result at once through onScanResult instead
            // of in batches.
            mBuilder.setReportDelay(0);

            // Posted to the main looper, so the SEARCHING report and the scan start happen
            // together on that thread, after startScan has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.reportConnectionStatusChanged(scannedDevice, MBlueConnectionState.STATE_SCAN_SEARCHING);
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(aFilters, mBuilder.build(), mLeScanCallback);
                }
            });

            // Holds the device of this call, so the timeout can tell whether scannedDevice still
            // refers to it or was cleared by a match.
            final IBlueDevice timeoutUnit = scannedDevice;

            handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After a match, scannedDevice is null and differs from timeoutUnit, so a
                        // finished scan is not stopped twice.
                        if(timeoutUnit == scannedDevice){ // scan for this device still running
                            stopScan();
                        }

                        // Runs even when the device was found: if it has not connected within the
                        // period, it is deleted and reported with STATE_SCAN_ERROR.
                        if(!timeoutUnit.isConnected()) { // if still not connected
                            timeoutUnit.deleted();
                            listener.reportConnectionStatusChanged(timeoutUnit, MBlueConnectionState.STATE_SCAN_ERROR);
                        }
                    }
                }
                , scanPeriod);
        }
    }

    private void stopScan(){
        // Cleared at once on the calling thread; the scanner stop itself is posted and happens
        // later on the main thread.
        this.ignoredAddresses.clear();

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Scan stop requested");
                // The LE scanner is asked to stop only while the adapter is enabled.
                if(mBluetoothAdapter.isEnabled())
                   mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
            }
        });
    }



    /**
     * Receives the platform scan events and matches them against the device pending in
     * scannedDevice.
     */
    @TargetApi(21)
    protected class MBlueScanCallback extends ScanCallback {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(TAG, "Batch processed");
            for (ScanResult result: results) {
                // Each batched result goes through the same matching path, with callbackType 0.
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed: " + errorCode);
            // Stops the scan but reports nothing; the error report comes from the timeout once it
            // finds the device unconnected.
            stopScan();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Null before any start and after a match, so results that arrive while the stop is
            // still queued are only logged.
            if (scannedDevice == null) {
                Log.d(TAG, "Scanner: no device: " + result.getDevice().getAddress());
            }
            else {
                if (ignoredAddresses != null && ignoredAddresses.contains(result.getDevice().getAddress())) {
                    Log.d(TAG, "Scanner: ignored address:" + result.getDevice().getAddress());
                }
                else {
                    if (scannedDevice instanceof MBlueDevice) {

                        MBlueDevice aMUnit = (MBlueDevice) scannedDevice;
                        String aName = result.getDevice().getName();

                        String currentAddress = result.getDevice().getAddress();

                        if(aName != null) {
                            // Prefix tests, so a name like "m.blue x 2" still matches and sets
                            // DEV_TYPE_M_BLUE_X, while "m.unit blue 2" sets DEV_TYPE_M_UNIT_BLUE.
                            if (aName.startsWith("m_unit_blue") || aName.startsWith("m.unit blue") || aName.startsWith("m.blue x")) {
                            Log.d(TAG, "Address: " + currentAddress);
                            aMUnit.setDeviceType(aName.startsWith("m.blue x") ? MBusNodeType.DEV_TYPE_M_BLUE_X : MBusNodeType.DEV_TYPE_M_UNIT_BLUE);
                                Log.d(TAG, "Scanner: New munit found:" + aName);
                                stopScan();
                                scannedDevice.setAddress(currentAddress);
                                listener.addDevice(scannedDevice);
                                listener.reportConnectionStatusChanged(scannedDevice, MBlueConnectionState.STATE_SCAN_FOUND);
                                aMUnit.setUp(new AndroidBluetoothDevice(listener.getContext(), aMUnit));
                                // Clearing the device last makes later results ignored; the next
                                // block is unaffected because its "m.unit basic" prefix cannot
                                // match a name this block accepted.
                                scannedDevice = null;
                            }
                        }
                        if(aName != null) {
                            // "m.unit basic" only gets through the M_UNIT_BLUE filters, and the
                            // device type is overridden here to DEV_TYPE_M_UNIT_BASIC.
                            if (aName.startsWith("m.unit basic")) {
                                Log.d(TAG, "Basic Found: " + currentAddress);
                                Log.d(TAG, "Scanner: New munit basic found:" + aName);
                                stopScan();
                                aMUnit.setDeviceType(MBusNodeType.DEV_TYPE_M_UNIT_BASIC);
                                scannedDevice.setAddress(currentAddress);
                                listener.addDevice(scannedDevice);
                                listener.reportConnectionStatusChanged(scannedDevice, MBlueConnectionState.STATE_SCAN_FOUND);
                                aMUnit.setUp(new AndroidBluetoothDevice(listener.getContext(), aMUnit));
                                scannedDevice = null;
                            }
                        }
                    }
                    else {
                        if (scannedDevice instanceof TirePressureSensor) {
                            // A result without a scan record is logged and skipped, and the scan
                            // keeps running.
                            if (result.getScanRecord() == null) {
                                Log.d(TAG, "no scan record" + result.getDevice().getAddress());
                            }
                            else {
                                TirePressureSensor aTPS = (TirePressureSensor) scannedDevice;
                                BluetoothDevice bd = result.getDevice();
                                byte[] aRawData = result.getScanRecord().getBytes();

                                // Only OEM data pairs; any other data type leaves the scan running
                                // until a match or the timeout.
                                if (TirePressureSensorData.getDataType(aRawData) == TirePressureSensorData.DataType.OEM) {
                                    stopScan();
                                    Log.d(TAG, "PairingScan Result: " + bd.getAddress() + " | " + result.getRssi() + " | " + bd.getName() + " | " +
                                            ServiceUtil.bytesToHex(aRawData));

                                    aTPS.setAddress(result.getDevice().getAddress());
                                    listener.addDevice(scannedDevice);
                                    listener.reportConnectionStatusChanged(scannedDevice, MBlueConnectionState.STATE_SCAN_FOUND);

                                    aTPS.setup(listener.getContext());
                                    // Feeds the advertisement that caused the match into the new
                                    // sensor, so it has a reading right after pairing.
                                    aTPS.onSensorDataUpdated(aTPS.getAddress(), TirePressureSensorData.updateFromRaw(aRawData));
                                    scannedDevice = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
