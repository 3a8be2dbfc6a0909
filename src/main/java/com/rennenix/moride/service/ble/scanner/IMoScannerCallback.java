/*
 * Receives each found or updated scan result and any scan failure code.
 */
package com.rennenix.moride.service.ble.scanner;

public interface IMoScannerCallback {
    public void scanResultFound(MoUnitScannerResult result);
    public void onScanFailed(int errorCode);
}
