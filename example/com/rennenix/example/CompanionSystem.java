/*
 * Plays the system side of a companion-device association under Robolectric, in two calls. serve
 * is polled on every idle step of the host. When the shadow manager holds a new association
 * callback, serve answers it with a chooser IntentSender and marks the chooser as showing. answer
 * runs when the script answers an activity result: it clears that mark and, on OK, registers the
 * address from the request's first filter. It then returns an intent carrying a ScanResult for
 * that device. Both calls read the shadow's last request, so they act on the most recent
 * associate() call.
 */
package com.rennenix.example;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import org.robolectric.shadows.ShadowCompanionDeviceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part of a companion association, which Robolectric leaves out: an associate() request is answered
 * with the chooser's IntentSender (onDeviceFound), and the user's OK in the chooser adds the association and hands
 * the chosen device back in the result intent, as Android does.
 */
class CompanionSystem {
    /**
     * The callback already answered; comparing against it stops serve, which runs on every idle
     * step, from answering the same request twice.
     */
    private CompanionDeviceManager.Callback served;
    /**
     * Set by serve and cleared by answer, so each request yields at most one chooser result.
     */
    private boolean choosing;

    private ShadowCompanionDeviceManager shadow(CordovaHost host) {
        return shadowOf((CompanionDeviceManager) host.app().getSystemService(Context.COMPANION_DEVICE_SERVICE));
    }

    /** Shows the chooser for a new association request. */
    void serve(CordovaHost host) {
        CompanionDeviceManager.Callback callback = shadow(host).getLastAssociationCallback();
        if (callback != null && callback != served) {
            served = callback;
            choosing = true;
            IntentSender chooser = PendingIntent.getActivity(host.app(), 0,
                    new Intent("android.companion.action.CHOOSER"), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
            host.out.println("companion chooser for " + requestedAddress(host));
            callback.onDeviceFound(chooser);
        }
    }

    /** The chooser's result intent, null when no chooser shows; on OK the requested device is associated. */
    Intent answer(CordovaHost host, int resultCode) {
        String address = requestedAddress(host);
        boolean chosen = choosing;
        choosing = false;
        // A second answer, a cancel or a request with no device filter all give null and add no
        // association.
        if (!chosen || resultCode != android.app.Activity.RESULT_OK || address == null) {
            return null;
        }
        shadow(host).addAssociation(address);
        host.out.println("companion associated " + address);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The ScanResult has no scan record, an RSSI of -50 and the current nanoTime as its
        // timestamp.
        return new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE,
                new ScanResult(device, null, -50, System.nanoTime()));
    }

    private String requestedAddress(CordovaHost host) {
        AssociationRequest request = shadow(host).getLastAssociationRequest();
        if (request == null || request.getDeviceFilters().isEmpty()) {
            return null;
        }
        // Only the first filter is read, and it is cast to BluetoothLeDeviceFilter, so a request
        // built with another filter type throws ClassCastException here.
        return ((BluetoothLeDeviceFilter) request.getDeviceFilters().get(0)).getScanFilter().getDeviceAddress();
    }
}
