/*
 * Runs a low-latency Bluetooth LE scan and keeps one MoUnitScannerResult per BluetoothDevice in a
 * map. Each advertisement that has a scan record and an RSSI of at least -90 is classified, first
 * by service UUID, then by advertised name, then by TirePressureSensorData's OEM check;
 * unrecognized devices are dropped. New and known results get a pairing status set by their type
 * and are passed to IMoScannerCallback.scanResultFound on every advertisement. For V4 units still
 * in Found state, a background thread connects, asks for the serial with blueGetVersion, and
 * reports the result again once it has one. startScan resets the map and ids; stopScan, when it
 * succeeds, stops the scan and interrupts those threads.
 */
package com.rennenix.moride.service.ble.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.datatypes.MBusNodeType;
import com.rennenix.moride.service.ble.managers.MBusDeviceCallback;
import com.rennenix.moride.service.ble.managers.MoManager;
import com.rennenix.moride.service.ble.managers.MoUnitV4Manager;
import com.rennenix.moride.service.ble.tps.TirePressureSensorData;
import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MoScanner {
    private final Logger logger = LoggerFactory.getLogger("MoScanner");

    private final Context ctx;
    private final IMoScannerCallback callback;
    /**
     * Keyed by the scanned BluetoothDevice and filled only by processScanResult; version threads
     * keep their own reference to an entry, so clearing the map in startScan does not stop them.
     */
    private final HashMap<BluetoothDevice,MoUnitScannerResult> results;
    /**
     * Main-looper handler: the scan is started from it, and each version thread's 10 s deadline is
     * posted to it.
     */
    private final Handler handler;
    /**
     * Non-null while a scan started here may be running; stopScan uses it both to stop the
     * platform scan and to decide its return value.
     */
    private ScanCallback mLeScanCallback;

    /**
     * Next id for a new result; startScan resets it to 0, so ids count from 0 within one scan and
     * are the values getResultById searches for.
     */
    private int resultIdCounter = 0;

    public MoScanner(Context ctx, IMoScannerCallback callback) {
        logger.info("MoScanner: Creating");
        this.ctx = ctx;
        this.callback = callback;
        this.results = new HashMap<>();
        this.handler = new Handler(ctx.getMainLooper());
    }

    @SuppressLint("MissingPermission")
    public void startScan() {
        logger.info("MoScanner: Starting Scan");
        resultIdCounter = 0;
        results.clear();

        // A running scan is stopped first so that two callbacks never feed the same results map.
        // With Bluetooth off there is no low-energy scanner, so nothing is stopped or started.
        BluetoothLeScanner leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (mLeScanCallback != null && leScanner != null) {
            logger.info("Stopping scan");
            leScanner.stopScan(mLeScanCallback);
        }
        
        mLeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // identifyDevice needs the scan record, so results without one are ignored before
                // any map lookup.
                if(result.getScanRecord() == null) {
                    return;
                }
                if (isNoise(result)) {
                    return;
                }
                processScanResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are replayed one by one through onScanResult with callback type
                // 0, so they pass the same record and noise checks.
                for(int i = 0; i < results.size(); i++) {
                    onScanResult(0, results.get(i));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                callback.onScanFailed(errorCode);
            }
        };

        // An empty filter list lets the platform report every advertiser.
        List<ScanFilter> filters = new ArrayList<>();

        final ScanSettings.Builder settings = new ScanSettings.Builder();
        settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // A report delay of 0 turns batching off, so each advertisement arrives through
        // onScanResult as it is seen.
        settings.setReportDelay(0);

        // leScanner was captured when startScan ran; if Bluetooth was off then, the posted start
        // does nothing and no failure reaches the callback.
        handler.post(() -> {
            if (leScanner != null) {
                leScanner.startScan(filters, settings.build(), mLeScanCallback);
            }
        });
    }

    @SuppressLint("MissingPermission")
    public boolean stopScan() {
        logger.info("MoScanner: Stopping Scan");

        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        if (mLeScanCallback != null) {
            logger.info("Stopping scan");
            BluetoothLeScanner leScanner =  BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (leScanner != null) {
                leScanner.stopScan(mLeScanCallback);
            }
            mLeScanCallback = null;
            for(MoUnitScannerResult r : results.values()) {
                if (r.getGetVersionThread() != null) {
                    r.getGetVersionThread().interrupt();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Linear search over the map values, because the map is keyed by device rather than id;
     * returns null and logs an error when no result has the id, e.g. one issued before the last
     * startScan reset.
     */
    public MoUnitScannerResult getResultById(int id) {
        for (MoUnitScannerResult result : results.values()) {
            if (result.getId() == id) {
                return result;
            }
        }
        logger.error("Could not find result: " + id);
        return null;
    }

    /**
     * Synchronized so that two concurrent calls cannot both create a result for the same device or
     * take the same id. Unrecognized devices are never stored, so they are classified again on
     * each of their advertisements.
     */
    private synchronized void processScanResult(ScanResult result) {
        MoUnitScannerResult scannerResult = results.get(result.getDevice());

        // Only a device's first recognized advertisement is classified; later ones reuse the
        // stored type.
        if (scannerResult == null && result.getScanRecord() != null) {
            MBusNodeType type = identifyDevice(result);
            if (type == MBusNodeType.DEV_TYPE_UNKNOWN) {
                return;
            }
            // Post-increment: the first stored device gets id 0, the next 1, and so on.
            int id = resultIdCounter++;
            scannerResult = new MoUnitScannerResult(result);
            scannerResult.setDeviceType(type);
            scannerResult.setId(id);
            results.put(result.getDevice(), scannerResult);
        }

        // update meta info about new incoming devices
        if (scannerResult != null) {
            // Only a V4 unit still in Found gets a version thread; that thread sets the status
            // back to Found if it ends without a serial, so a failed unit is tried again on a
            // later advertisement.
            if (scannerResult.getDeviceType() == MBusNodeType.DEV_TYPE_M_UNIT_V4 && scannerResult.getProgress() == PairingStatus.Found) {
                scannerResult.setProgress(PairingStatus.GettingSerial);

                MoUnitV4GetVersionConnectionThread thread = new MoUnitV4GetVersionConnectionThread(scannerResult);
                scannerResult.setGetVersionThread(thread);
                thread.start();
            }

            // The remaining types need no connection: hub and blue units go straight to Waiting,
            // and basic units are set to Error on every advertisement.
            if (scannerResult.getDeviceType() == MBusNodeType.DEV_TYPE_M_BLUE_X) {
                scannerResult.setProgress(PairingStatus.Waiting);
            }

            if (scannerResult.getDeviceType() == MBusNodeType.DEV_TYPE_M_UNIT_BLUE) {
                scannerResult.setProgress(PairingStatus.Waiting);
            }

            if (scannerResult.getDeviceType() == MBusNodeType.DEV_TYPE_M_UNIT_BASIC) {
                scannerResult.setProgress(PairingStatus.Error);
            }

            if (scannerResult.getDeviceType() == MBusNodeType.DEV_TYPE_TPS_FRONT) {
                // The serial is the address read as hexadecimal: "01:00:00:00:00:02" becomes
                // 0x010000000002 = 1099511627778, which fits in a long since an address has 48
                // bits.
                scannerResult.setSerialNumber(new BigInteger(scannerResult.getAddress().replace(":", ""), 16).longValue());
                scannerResult.setProgress(PairingStatus.Waiting);
            }

            // RSSI and device are refreshed each time, and the callback fires for every
            // advertisement of a known device, not only for its first.
            scannerResult.update(result);
            callback.scanResultFound(scannerResult);
        }
    }

    /**
     * The order of checks matters: a device advertising the V4 service UUID is V4 even if its name
     * begins with "mo.unit".
     */
    private MBusNodeType identifyDevice(ScanResult result) {
        MBusNodeType devType = identifyDeviceByServiceUUID(result);
        if (devType != MBusNodeType.DEV_TYPE_UNKNOWN) {
            return devType;
        }

        devType = identifyDeviceByName(result);
        if (devType != MBusNodeType.DEV_TYPE_UNKNOWN) {
            return devType;
        }

        // TPS SENSOR ?
        if (result.getScanRecord() != null && TirePressureSensorData.getDataType(result.getScanRecord().getBytes()) == TirePressureSensorData.DataType.OEM) {
            logger.info("Found TPS sensor");
            return MBusNodeType.DEV_TYPE_TPS_FRONT;
        }

        return MBusNodeType.DEV_TYPE_UNKNOWN;
    }

    private MBusNodeType identifyDeviceByServiceUUID(ScanResult result) {
        List<ParcelUuid> serviceUUIDS = result.getScanRecord() != null ? result.getScanRecord().getServiceUuids() : null;

        // Only the V4 service UUID is recognized here; every other UUID list yields unknown.
        if (serviceUUIDS != null && result.getScanRecord().getServiceUuids().contains(new ParcelUuid(MoUnitV4Manager.UUID_MBlueService))) {
            return MBusNodeType.DEV_TYPE_M_UNIT_V4;
        }

        return MBusNodeType.DEV_TYPE_UNKNOWN;
    }

    private MBusNodeType identifyDeviceByName(ScanResult result) {
        // The basic prefixes are tested before the general ones because "mo.unit basic" also
        // starts with "mo.unit" and would otherwise be classed M_UNIT_BLUE.
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;

        if (name != null) {
            if (name.startsWith("m.unit basic") || name.startsWith("mo.unit basic")) {
                return MBusNodeType.DEV_TYPE_M_UNIT_BASIC;
            }

            if (name.startsWith("m_unit_blue") || name.startsWith("m.unit") || name.startsWith("mo.unit")) {
                return MBusNodeType.DEV_TYPE_M_UNIT_BLUE;
            }

            if (name.startsWith("mo.hub")) {
                return MBusNodeType.DEV_TYPE_M_BLUE_X;
            }
        }

        return MBusNodeType.DEV_TYPE_UNKNOWN;
    }

    // filter some strange noise
    private boolean isNoise(ScanResult result) {
        // Cut-off in dBm: -91 is dropped, -90 is kept.
        if(result.getRssi() < -90) {
            return true;
        }

        return false;
    }

    /**
     * Short-lived connection made only to read a V4 unit's serial. Its MBusDeviceCallback methods
     * ignore every event; the serial arrives through the command listener in run instead.
     */
    private class MoUnitV4GetVersionConnectionThread extends Thread implements MBusDeviceCallback {

        private MoUnitScannerResult result;
        private MoManager manager;

        public MoUnitV4GetVersionConnectionThread(MoUnitScannerResult result) {
            this.result = result;
            this.manager = new MoUnitV4Manager(ctx);
            this.manager.setMoDeviceCallback(this);

            // Deadline counted from construction, not from start: after 10000 ms the thread is
            // interrupted wherever it is, e.g. during the initial 2000 ms wait or the wait for the
            // command reply.
            handler.postDelayed(new TimerTask() {
                @Override
                public void run() {
                    MoUnitV4GetVersionConnectionThread.this.interrupt();
                }
            }, 10000);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            try {
                // The fixed pauses total 2300 ms before the command is sent, leaving about 7.7 s
                // of the constructor's deadline for the reply.
                Thread.sleep(2000);
                this.manager.connect(this.result.getDevice());
                this.manager.discover();

                Thread.sleep(200);
                this.manager.connectionInit();

                Thread.sleep(100);
                this.manager.startExecutor();

                ICommandListener listener = (manager, id, json) -> {
                    // A reply with an error key or with a missing or zero serialNumber counts as
                    // failure; the interrupt ends the wait, the connection is closed and the
                    // status falls back to Found.
                    if (json.has("error") || json.optLong("serialNumber", 0) == 0) {
                        logger.error("Get version failed");
                        this.interrupt();
                    } else {
                        try {
                            this.result.setSerialNumber( json.getLong("serialNumber") );
                            // Waiting together with the serial is the state the final check keeps;
                            // the result is reported before the thread is stopped.
                            this.result.setProgress(PairingStatus.Waiting);
                            callback.scanResultFound(this.result);
                            this.interrupt();
                        } catch (JSONException e) {
                            this.interrupt();
                        }
                        logger.debug("Command finished: \n" + json + "\n");
                    }
                };

                logger.info("Getting version");
                JSONObject cmd = new JSONObject();
                this.manager.executeCommand("blueGetVersion", cmd, listener);

                // 10 seconds timeout
                Thread.sleep(10000);

            } catch (InterruptedException ex) {

            }
            // Reached whether the first block ended normally or by interrupt, so the connection is
            // closed after success, failure and timeout alike.
            try {
                this.manager.close();
            } catch (InterruptedException ex) {
            }

            // Any status other than Waiting means no serial was read; resetting to Found lets
            // processScanResult start a new attempt on the next advertisement.
            if (this.result.getProgress() != PairingStatus.Waiting) {
                this.result.setProgress(PairingStatus.Found);
            }
        }

        /**
         * Events from this temporary connection are not needed, so these callbacks do nothing.
         */
        @Override
        public void eventReceived(MBusEvent event) {
        }

        @Override
        public void bluetoothDisconnected() {
        }

        @Override
        public void writeFailed() {
        }

        @Override
        public void bluetoothEncryptionKeyFound(int pairingKey) {
        }

        @Override
        public void bluetoothEncryptionRemoved() {
        }

        @Override
        public void pidReceived(MBusPidData pidData) {
        }

        @Override
        public void handlePluginCommand(String command, JSONObject args, ICommandListener listener) {
        }
    }
}
