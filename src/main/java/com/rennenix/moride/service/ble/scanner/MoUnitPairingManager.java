/*
 * Drives one device through pairing on its own thread and reports each step as a PairingStatus on
 * the shared MoUnitScannerResult. getForManager picks the V4 or V3 subclass by manager type;
 * construction sets PairingStarted and starts ConnectionThread, which unpairs, on Android 12 and
 * later waits for a companion association, connects, lets the subclass run onDeviceReady, bonds,
 * calibrates and finally sets Paired. Disconnects, write failures, removed encryption and cancel
 * all end the attempt through Error and close. While pairing, commands are forwarded only in the
 * two AwaitingSigned states; others get an error reply.
 */
package com.rennenix.moride.service.ble.scanner;

import android.bluetooth.BluetoothDevice;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.rennenix.moride.datatypes.MBusEvent;
import com.rennenix.moride.datatypes.MBusNodeType;
import com.rennenix.moride.service.ble.managers.MBusDeviceCallback;
import com.rennenix.moride.service.ble.managers.MoManager;
import com.rennenix.moride.service.ble.managers.MoUnitV3Manager;
import com.rennenix.moride.service.ble.managers.MoUnitV4Manager;
import com.rennenix.moride.service.communication.ICommandListener;
import com.rennenix.moride.service.communication.MBusPidData;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MoUnitPairingManager implements MBusDeviceCallback {
    private final Logger logger = LoggerFactory.getLogger("MoUnitPairingManager");

    /**
     * Set by ConnectionThread just before pair(); when true, bluetoothEncryptionKeyFound sends no
     * pairing code to the device.
     */
    private boolean justWorks = false;
    /**
     * Cleared once Error or Paired is reached, so no later status is reported and ConnectionThread
     * skips the association step.
     */
    protected IMoUnitPairingCallback callback;
    public interface IMoUnitPairingCallback {
        public Context getContext();
        public void handlePairingStatusChanged(MoUnitScannerResult result);
    }

    protected MoManager manager = null;
    /**
     * Interrupted by close(), which ends its current sleep and sends it to closing the manager.
     */
    private Thread connectionThread;
    protected final MoUnitScannerResult result;
    protected final Handler mHandler;

    /**
     * Returns null for any other manager type.
     */
    public static MoUnitPairingManager getForManager(MoManager manager, MoUnitScannerResult result, IMoUnitPairingCallback callback) {
        if (manager instanceof MoUnitV4Manager) {
            return new MoUnitV4PairingManager(manager, result, callback);
        }
        if (manager instanceof  MoUnitV3Manager) {
            return new MoUnitV3PairingManager(manager, result, callback);
        }
        return null;
    }

    /**
     * The manager's device callback is replaced by this object, and the connection thread starts
     * here, so status reporting begins as soon as the object exists.
     */
    protected MoUnitPairingManager(MoUnitScannerResult result, MoManager manager, IMoUnitPairingCallback callback) {
        this.result = result;
        this.callback = callback;
        this.manager = manager;
        this.manager.setMoDeviceCallback(this);

        this.mHandler = new Handler(Looper.getMainLooper());

        statusChanged(PairingStatus.PairingStarted);
        connectionThread = new ConnectionThread(result.getDevice());
        connectionThread.start();
    }
    
    public MoManager getManager() {
        return this.manager;
    }

    /**
     * statusChanged(Error) already calls close() and drops the callback; the second close()
     * interrupts the thread again and, with progress at Error or Paired, changes nothing else.
     */
    public final void cancel() {
        statusChanged(PairingStatus.Error);
        close();
    }

    public final void executeCommand(String command, JSONObject args, ICommandListener listener) {
        // Outside the two AwaitingSigned states the listener is answered at once with an error
        // JSON, using the command string as its id.
        try {
            if(result.getProgress() == PairingStatus.AwaitingSignedGetPairingInfo || result.getProgress() == PairingStatus.AwaitingSignedPairCommand) {
                executeCommandImpl(command, args, listener);
            } else {
                listener.reportCommandFinished(this.manager, command, new JSONObject("{ \"error\": \"Random commands not allowed during pairing\" } "));
            }
        } catch(JSONException ex) {}
    }
    /**
     * Subclasses can override how permitted commands are sent; by default they go to the manager
     * unchanged.
     */
    protected void executeCommandImpl(String command, JSONObject args, ICommandListener listener) {
        this.getManager().executeCommand(command, args, listener);
    }

    /**
     * Called on ConnectionThread after the executor starts and before pair(); an
     * InterruptedException aborts the rest of the sequence.
     */
    protected abstract void onDeviceReady() throws InterruptedException;


    protected final void statusChanged(PairingStatus status) {
        // PairingStarted sets the pairing flag, Paired and Error clear it. Once progress is Paired
        // it is never changed here and no more callbacks fire, so a later disconnect leaves Paired
        // in place.
        if (status == PairingStatus.PairingStarted) {
            result.setPairing(true);
        }
        if (status == PairingStatus.Paired) {
            result.setPairing(false);
        }
        if (status == PairingStatus.Error) {
            result.setPairing(false);
        }

        if (result.getProgress() != PairingStatus.Paired) {
            result.setProgress(status);
            if (callback != null) {
                callback.handlePairingStatusChanged(result);
            }
        }

        if (status == PairingStatus.Error || status == PairingStatus.Paired) {
            if (status == PairingStatus.Error) {
                // close() reports Error again only if progress is neither Paired nor Error;
                // progress is already one of those here, so the call does not recurse.
                close();
            }
            callback = null;
        }
    }

    protected void close() {
        if (connectionThread != null) {
            connectionThread.interrupt();
        }

        // Reports Error only when no final state was reached yet, which keeps cancel and
        // statusChanged from looping through each other.
        if (result.getProgress() != PairingStatus.Paired && result.getProgress() != PairingStatus.Error) {
            statusChanged(PairingStatus.Error);
        }
    }

    protected void calibrateDevice() {
        // Replies to both commands are not checked; ConnectionThread waits a fixed 2000 ms after
        // this before reporting Paired.
        try {
            // Serial 123 yields "{ serialNumber: 123 }", which org.json parses despite the
            // unquoted key.
            this.manager.executeCommand("busNodeExecExitSetup", new JSONObject("{ serialNumber: " + result.getSerial() + " }"), (manager_, id, json) -> {
            });
            this.manager.executeCommand("busNodeExecLoadCalibration", new JSONObject("{ serialNumber: " + result.getSerial() + "}"), (manager_, id, json) -> {
                mHandler.postDelayed(() -> {
                } , 9000);
            });
        } catch (JSONException ex) {
            statusChanged(PairingStatus.Error);
        }
    }

    public MoUnitScannerResult getScannerResult() {
        return result;
    }

    @Override
    public void eventReceived(MBusEvent event) {

    }

    @Override
    public void bluetoothDisconnected() {
        // If progress is already Paired, cancel only clears the pairing flag, interrupts the
        // thread and drops the callback.
        this.cancel();
    }

    @Override
    public void writeFailed() {
        this.cancel();
    }

    @Override
    public void bluetoothEncryptionKeyFound(int pairingKey) {
        // Only for bonding with a code: the key from the system is written to the device with
        // blueSetPairingCode, and an error reply or bad JSON closes the attempt.
        if (!justWorks) {
            try {
                manager.executeCommand("blueSetPairingCode", new JSONObject(" { pairingCode: " + pairingKey + " }"), (manager_, id, json) -> {
                    if (json.has("error")) {
                        close();
                    }
                    logger.debug(json.toString());
                });
            } catch (JSONException ex) {
                this.close();
            }
        }

    }

    @Override
    public void bluetoothEncryptionRemoved() {
        logger.info("ENCYRPTION REMOVED");
        this.close();
    }

    @Override
    public void pidReceived(MBusPidData pidData) {

    }

    @Override
    public void handlePluginCommand(String command, JSONObject args, ICommandListener listener) {

    }

    /**
     * Runs the whole pairing sequence; an interrupt during any sleep skips all remaining steps,
     * and the manager is closed afterwards on every such path.
     */
    public class ConnectionThread extends Thread {
        private final BluetoothDevice bleDevice;
        public ConnectionThread(BluetoothDevice bleDevice) {
            this.bleDevice = bleDevice;
        }
        @Override
        public void run() {
            try {
                Thread.sleep(100);

                // The address is unpaired first, then 2000 ms pass before association and
                // connection.
                MoUnitPairingManager.this.manager.unpair(result.getAddress());

                Thread.sleep(2000);

                IMoUnitPairingCallback pairingCallback = MoUnitPairingManager.this.callback;
                // Association runs only on API 31 and later and only while a callback can supply a
                // Context; an existing association for the address is removed so a fresh one is
                // awaited.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&  pairingCallback != null) {
                    CompanionDeviceManager dm = (CompanionDeviceManager) pairingCallback.getContext().getSystemService(Context.COMPANION_DEVICE_SERVICE);
                    if (dm.getAssociations().contains(MoUnitPairingManager.this.result.getAddress())) {
                        dm.disassociate(result.getAddress());
                    }
                    MoUnitPairingManager.this.statusChanged(PairingStatus.AwaitingAssociation);
                    int timout = 0;
                    // Polls once a second; after the 11th poll Error is reported, whose close()
                    // interrupts this thread, so the next sleep throws and ends the sequence.
                    while (!dm.getAssociations().contains(result.getAddress())) {
                        logger.info("Waiting for pairing");
                        Thread.sleep(1000);
                        timout++;
                        if (timout > 10) {
                            MoUnitPairingManager.this.statusChanged(PairingStatus.Error);
                        }
                    }
                }

                MoUnitPairingManager.this.manager.connect(this.bleDevice);
                MoUnitPairingManager.this.manager.discover();

                MoUnitPairingManager.this.manager.connectionInit();

                Thread.sleep(200);

                MoUnitPairingManager.this.manager.startExecutor();

                MoUnitPairingManager.this.statusChanged(PairingStatus.Connected);

                onDeviceReady();

                Thread.sleep(100);

                // Example: an M_UNIT_BLUE at version 1301 or exactly 1 bonds just-works, one at
                // 1300 does not; hub and V4 types always do.
                justWorks = result.getDeviceType() == MBusNodeType.DEV_TYPE_M_UNIT_BLUE && (result.getVersion().asInt() > 1300 || result.getVersion().asInt() == 1);
                justWorks |= result.getDeviceType() == MBusNodeType.DEV_TYPE_M_BLUE_X; // x cube

                justWorks |= result.getDeviceType() == MBusNodeType.DEV_TYPE_M_UNIT_V4;

                MoUnitPairingManager.this.manager.pair(result.getAddress(), justWorks);

                int timout = 0;
                // Same one-second poll and 11-poll Error limit as above, applied to the bond
                // state.
                while(bleDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    logger.info("Waiting for pairing");
                    Thread.sleep(1000);
                    timout++;
                    if (timout > 10) {
                        MoUnitPairingManager.this.statusChanged(PairingStatus.Error);
                    }
                }

                // Calibrating is reported only after bonding; the 2000 ms sleep after
                // calibrateDevice is the only wait before Paired.
                MoUnitPairingManager.this.statusChanged(PairingStatus.Calibrating);

                MoUnitPairingManager.this.calibrateDevice();
                Thread.sleep(2000);

                MoUnitPairingManager.this.statusChanged(PairingStatus.Paired);

                Thread.sleep(500);
            } catch (InterruptedException es) {
            }
            // Closes the manager after normal completion and after an interrupt alike.
            try {
                MoUnitPairingManager.this.manager.close();
            } catch (InterruptedException ex) {
            }
        }
    }
}
