/*
 * Keeps one low-power BLE scan, filtered to the addresses of the registered TPSAdvertiseListener
 * objects, and forwards decoded tire-sensor advertisements to them. Each register or unregister
 * restarts the scan (stop, 200 ms pause, start), so the filters follow the current list, and
 * unregistering the last listener leaves the scan stopped. A result whose record decodes as
 * anything but NO_TPS is parsed once and passed to every listener along with the advertiser's
 * address.
 */
package com.rennenix.service.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.rennenix.service.ServiceUtil;
import com.rennenix.service.tps.TirePressureSensorData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class TPSScanner {
    private static final String TAG = TPSScanner.class.getSimpleName();

    private final BluetoothAdapter btAdapter;
    /**
     * Obtained again each time the adapter is on; while it is off this may be null.
     */
    private BluetoothLeScanner btLeScanner;
    /**
     * Created by the first getInstance call; Contexts passed to later calls are ignored.
     */
    private static TPSScanner tpsLib;
    private final List<TPSAdvertiseListener> listeners;

    private TPSScanner(Context aContext) {
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) aContext.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = Objects.requireNonNull(bluetoothManager).getAdapter();
        btLeScanner = btAdapter.getBluetoothLeScanner();

        // Copy-on-write, so the scan callback can iterate while register or unregister change the
        // list.
        listeners = new CopyOnWriteArrayList<>();
    }

    public static TPSScanner getInstance(Context aContext) {
        if (tpsLib == null) {
            tpsLib = new TPSScanner(aContext);
        }

        return tpsLib;
    }


    private void startTPSScan() {
        Log.d(TAG, "Scan started");
        ScanSettings mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

         List<ScanFilter> mScanFilters = new ArrayList<>();

         for(TPSAdvertiseListener l : listeners) {
             // One address filter per listener. startTPSScan is only reached with at least one
             // listener, so this list is never empty.
             mScanFilters.add(new ScanFilter.Builder().setDeviceAddress(l.getAddress()).build());
                Log.d(TAG, "Adding: " + l.getAddress());
         }


        // With the adapter off, no scan starts and nothing here retries later.
        if (btAdapter.isEnabled()) {
            btLeScanner = btAdapter.getBluetoothLeScanner();
            btLeScanner.startScan(mScanFilters, mScanSettings, leScanCallback);
        }
    }

    private void stopTPSScan() {
        Log.d(TAG, "Scan stopped registered");
        if (btAdapter.isEnabled()) {
            btLeScanner = btAdapter.getBluetoothLeScanner();
            if (leScanCallback != null) {
                btLeScanner.stopScan(leScanCallback);
            }
        }

        try {
            // Blocks the calling thread for 200 ms after the stop request, before any following
            // start; an interrupt is only printed.
            Thread.sleep(200);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord aScanRecord = result.getScanRecord();
            if (aScanRecord != null) {
                byte[] aRawData = aScanRecord.getBytes();
                if (TirePressureSensorData.getDataType(aRawData) != TirePressureSensorData.DataType.NO_TPS) {
                    Log.d(TAG, "Found TPS LE: " + result.getDevice().getAddress() + " | " + result.getDevice().getName() + " | " + ServiceUtil.bytesToHex(aRawData));
                    Log.d(TAG, "TPS Type: " + TirePressureSensorData.getDataType(aRawData));
                    TirePressureSensorData data = TirePressureSensorData.updateFromRaw(aRawData);


                    // Every listener receives every matching result, so each one must compare the
                    // address itself.
                    for (TPSAdvertiseListener l : listeners.toArray(new TPSAdvertiseListener[]{})) {
                        l.onSensorDataUpdated(result.getDevice().getAddress(), data);
                    }
                }
            }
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

    /**
     * Synchronized with unregister, so list changes and scan restarts do not interleave; a
     * duplicate registration leaves the scan untouched.
     */
    public synchronized void registerAdvertiseListener(final TPSAdvertiseListener tpsAdvertiseListener) {
       if(listeners.contains(tpsAdvertiseListener)){
           Log.d(TAG, "Already registered");
       }
       else {
           listeners.add(tpsAdvertiseListener);
           stopTPSScan();
           startTPSScan();
       }
    }

    public synchronized void unregisterAdvertiseListener(final TPSAdvertiseListener tpsAdvertiseListener) {

        // The scan is restarted even when the listener was not registered.
        listeners.remove(tpsAdvertiseListener);

        stopTPSScan();

        if (listeners.size() > 0) {
            startTPSScan();
        }
    }
}
