/*
 * On Android, a scan with CALLBACK_TYPE_ALL_MATCHES reports every advertising packet it receives.
 * Here each scan gets each advert only once, until the device advertises anew. The callback type
 * passed is always ALL_MATCHES, whatever the scan's settings asked for.
 */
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The air between the stand-in devices and the phone's LE scanner. A device in range keeps advertising: every
 * 100 ms each running scan whose filters match (no filter: every advert, as on Android) gets the current advert of
 * each device in range that it has not had yet, so a scan started later finds it too, and a new advert (new
 * readings) reaches the running scans at once. A device out of range no longer advertises.
 */
final class Advertiser {
    private static final long INTERVAL = 100;
    /** The current advert of each device in range, by address. */
    private static final Map<String, ScanResult> IN_RANGE = new LinkedHashMap<>();
    /** The adverts each running scan has had. */
    private static final Map<ShadowBluetoothLeScanner.ScanParams, Set<ScanResult>> HEARD = new IdentityHashMap<>();
    private static final Runnable KEEP_ADVERTISING = Advertiser::deliver;

    private Advertiser() {
    }

    static void advertise(BluetoothDevice device, byte[] advert, int rssi) {
        // RSSI and timestamp stay as they were when advertise was called, while a real scan
        // reports both for each packet.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert), rssi, SystemClock.elapsedRealtimeNanos());
        synchronized (IN_RANGE) {
            IN_RANGE.put(device.getAddress(), result);
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.removeCallbacks(KEEP_ADVERTISING);
        main.post(KEEP_ADVERTISING);
    }

    static void stop(BluetoothDevice device) {
        if (device != null) {
            synchronized (IN_RANGE) {
                IN_RANGE.remove(device.getAddress());
            }
        }
    }

    /** No device is in range (a new run). */
    static void clear() {
        synchronized (IN_RANGE) {
            IN_RANGE.clear();
        }
        HEARD.clear();
    }

    private static void deliver() {
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ArrayList<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<>(scanner.getActiveScans());
        HEARD.keySet().removeIf(scan -> scans.stream().noneMatch(running -> running == scan));
        ArrayList<ScanResult> adverts;
        synchronized (IN_RANGE) {
            adverts = new ArrayList<>(IN_RANGE.values());
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            Set<ScanResult> heard = HEARD.computeIfAbsent(scan, s -> Collections.newSetFromMap(new IdentityHashMap<>()));
            ScanCallback callback = scan.scanCallback();
            for (ScanResult result : adverts) {
                if (heard.add(result) && callback != null && matches(scan, result)
                        && scanner.getScanCallbacks().contains(callback)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        if (!adverts.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(KEEP_ADVERTISING, INTERVAL);
        }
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
