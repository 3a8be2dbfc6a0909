/*
 * Pairs a V3 unit by asking it for its version once the device is ready. The reply's serial number
 * and version are copied into the scanner result and the callback is told. Only then is the thread
 * blocked in onDeviceReady let go.
 */
package com.rennenix.moride.service.ble.scanner;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.rennenix.moride.service.ble.managers.MoManager;

import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class MoUnitV3PairingManager extends MoUnitPairingManager {
    private final Logger logger = LoggerFactory.getLogger("MoUnitV3PairingManager");

    /**
     * Starts with no permits, so acquire blocks until a successful version reply releases one.
     */
    private Semaphore waitForPairCommand = new Semaphore(0 /* Initial Permits */);

    public MoUnitV3PairingManager(MoManager moManager, MoUnitScannerResult result, IMoUnitPairingCallback callback)  {
        super(result, moManager, callback);
    }

    @Override
    protected void onDeviceReady() throws InterruptedException {
        try {
            manager.executeCommand("blueGetVersion", new JSONObject("{ }"), (manager, command, json) -> {
                if (json.has("error")) {
                    logger.info("error on get version: " + json);
                    statusChanged(PairingStatus.Error);
                } else {
                    // Missing keys fall back to 0 for the serial and "0.0.2" for the version.
                    result.setSerialNumber(json.optLong("serialNumber", 0));
                    result.setVersion(json.optString("version", "0.0.2"));
                    if (callback != null) {
                        callback.handlePairingStatusChanged(result);
                    }
                    waitForPairCommand.release();
                }
            });
            waitForPairCommand.acquire(1);
        } catch (JSONException ignored) {}
    }
}
