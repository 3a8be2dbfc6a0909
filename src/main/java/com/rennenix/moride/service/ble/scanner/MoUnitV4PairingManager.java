/*
 * Pairs a V4 unit in signed steps. onDeviceReady asks for the version, stores it, moves the status
 * to AwaitingSignedGetPairingInfo and then blocks. Commands sent through executeCommandImpl report
 * to their caller first and then advance the status: blueGetPairingInfo leads to
 * AwaitingSignedPairCommand, and bluePair leads to the release that unblocks onDeviceReady. Any
 * error reply sets the Error status.
 */
package com.rennenix.moride.service.ble.scanner;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.rennenix.moride.service.ble.managers.MoManager;
import com.rennenix.moride.service.communication.ICommandListener;

import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class MoUnitV4PairingManager extends MoUnitPairingManager {
    private final Logger logger = LoggerFactory.getLogger("MoUnitV4PairingManager");

    /**
     * Zero initial permits, so onDeviceReady waits until a successful bluePair has been answered.
     */
    private Semaphore waitForPairCommand = new Semaphore(0 /* Initial Permits */);

    public MoUnitV4PairingManager(MoManager moManager, MoUnitScannerResult result, IMoUnitPairingCallback callback)  {
        super(result, moManager, callback);
    }

    @Override
    public void onDeviceReady() throws InterruptedException {
        logger.error("Device ready");
        try {
            manager.executeCommand("blueGetVersion", new JSONObject("{ }"), (manager, command, json) -> {
                if (json.has("error")) {
                    logger.info("error on get version: " + json);
                    statusChanged(PairingStatus.Error);
                } else {
                    result.setVersion(json.optString("version", "0.0.2"));
                    statusChanged(PairingStatus.AwaitingSignedGetPairingInfo);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Waits for the bluePair release, which can come only after the version reply and the
        // signed commands.
        waitForPairCommand.acquire(1);
    }

    @Override
    protected void executeCommandImpl(String command, JSONObject json, ICommandListener completionCallback) {
        manager.executeCommand(command, json, (manager, commandResult, jsonResult) -> {
            // The caller's listener runs before any status change, whatever the result.
            completionCallback.reportCommandFinished(manager, commandResult, jsonResult);
            if (jsonResult.has("error")) {
                statusChanged(PairingStatus.Error);
            } else {
                if (commandResult.equals("blueGetPairingInfo")) {
                    statusChanged(PairingStatus.AwaitingSignedPairCommand);
                }

                if (commandResult.equals("bluePair")) {
                    // The release waits 200 ms on the handler, so onDeviceReady resumes only after
                    // that pause.
                    mHandler.postDelayed(() -> {
                        waitForPairCommand.release();
                        logger.info("create Bond");
                    }, 200);
                }
            }
        });
    }
}
