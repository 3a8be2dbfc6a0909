/*
 * Scans for tire pressure sensors over Bluetooth LE on behalf of registered listeners. Each
 * registration or removal stops the scan and restarts it with one address filter per listener.
 * Advertisements that decode as tire pressure data are parsed once and handed, with the sender's
 * address, to every listener. A single instance is kept in a static field and reused.
 */
package com.rennenix.moride.service.ble.tps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.rennenix.moride.Helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TPSScanner {
    private static TPSScanner tpsLib;

    private final Logger logger = LoggerFactory.getLogger("TPSScanner");
    private final BluetoothAdapter btAdapter;
    private final BluetoothLeScanner btLeScanner;

    private TPSScanner(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = Objects.requireNonNull(bluetoothManager).getAdapter();
        this.btLeScanner = btAdapter.getBluetoothLeScanner();
        // Copy-on-write list, so the scan callback can iterate while listeners are added or
        // removed.
        listeners = new CopyOnWriteArrayList<>();
    }

    private final List<TPSAdvertiseListener> listeners;

    /**
     * Created lazily on the first call; later calls ignore their context and return the same
     * scanner.
     */
    public static TPSScanner getInstance(Context context) {
        if (tpsLib == null) {
            tpsLib = new TPSScanner(context);
        }
        return tpsLib;
    }

    private void startTPSScan() {
        logger.info("Scan started");
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        List<ScanFilter> filters = new ArrayList<>();
        // Filters are built from the current listeners, and a result is admitted if it matches any
        // one of their addresses.
        for (TPSAdvertiseListener listener : listeners) {
            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(listener.getAddress()).build();
            filters.add(filter);
            logger.info(" filtering: " + listener.getAddress());
        }
        // With Bluetooth off no scan starts; a scan is only tried again on the next register or
        // unregister.
        if (btAdapter.isEnabled()) {
            btLeScanner.startScan(filters, settings, leScanCallback);
        }
    }

    private void stopTPSScan() {
        logger.debug("Scan stopped registered");
        if (btAdapter.isEnabled()) {
            btLeScanner.stopScan(leScanCallback);
        }
        try {
            // Pauses 200 ms after stopping, before any restart begins.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public synchronized void registerAdvertiseListener(TPSAdvertiseListener listener) {
        // A duplicate is ignored without restarting the scan.
        if (listeners.contains(listener)) {
            logger.debug("Already registered");
            return;
        }
        listeners.add(listener);
        // Restarts the scan so the new listener's address joins the filter list.
        stopTPSScan();
        startTPSScan();
    }

    public synchronized void unregisterAdvertiseListener(TPSAdvertiseListener listener) {
        listeners.remove(listener);
        stopTPSScan();
        // With no listeners left the scan stays stopped rather than starting with an empty filter
        // list.
        if (listeners.size() > 0) {
            startTPSScan();
        }
    }


    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) return;
            byte[] data = record.getBytes();
            if (TirePressureSensorData.getDataType(data) != TirePressureSensorData.DataType.NO_TPS) {
                logger.debug("Found TPS LE: " + result.getDevice().getAddress() + " | " + result.getDevice().getName() + " | " + Helpers.dataToHex(data));
                logger.debug("TPS Type: " + TirePressureSensorData.getDataType(data));

                TirePressureSensorData sensorData = TirePressureSensorData.updateFromRaw(data);

                // Snapshot to an array so each listener in it is called once even if the list
                // changes meanwhile.
                Object[] iterator = listeners.toArray();
                for(Object o : iterator) {
                    TPSAdvertiseListener tpl = (TPSAdvertiseListener)o;
                    // Every listener receives each result with the sender's address, not only the
                    // listener whose address matched the filter.
                    tpl.onSensorDataUpdated(result.getDevice().getAddress(), sensorData);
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
}
