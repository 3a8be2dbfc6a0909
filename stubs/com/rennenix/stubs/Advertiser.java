package com.rennenix.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The air between the stand-in devices and the phone's LE scanner: an advert is kept for scans started later
 * (Robolectric's scanner hands its stored results to each new scan) and handed to the scans running now whose
 * filters match it. A device out of range no longer advertises.
 */
final class Advertiser {
    private Advertiser() {
    }

    static void advertise(BluetoothDevice device, byte[] advert, int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, SystemClock.elapsedRealtimeNanos());
        stop(device);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        Handler main = new Handler(Looper.getMainLooper());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan, result)) {
                main.post(() -> {
                    if (scanner.getScanCallbacks().contains(callback)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                });
            }
        }
    }

    static void stop(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        results.removeIf(r -> r.getDevice().getAddress().equals(device.getAddress()));
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }
}
