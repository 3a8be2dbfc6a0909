/*
 * Drives keyless go from signal readings returned by periodic BluePing commands. On every
 * connection or unit change, evaluateKeylessGo arms the plugin and starts a ping loop. Each ping
 * reply, handled in PingResponder, pushes a reading into an eight-entry history, switches between
 * Armed and Sending with hysteresis, and schedules the next ping on the executor. Entering Sending
 * starts a repeating BusNodeKeylessGo command to every bus node, and leaving it sends
 * BusNodeKeylessKill. Each state change asks the unit to refresh its connection state, which
 * requestedConnectionState maps from the keyless state.
 */
package com.rennenix.service.plugins;

import android.util.Log;

import com.rennenix.munitbluelibs.Commands.ICommandListener;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusPidData;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.IBlueDevicePlugin;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class KeylessGoPlugin implements IBlueDevicePlugin {
    private static final String TAG = KeylessGoPlugin.class
            .getSimpleName();
    /**
     * Offsets added to the configured keyless RSSI: START applies when entering range and the
     * wider END when leaving, which gives hysteresis.
     */
    private static final int KEYLESS_END = 14;
    private static final int KEYLESS_START = 10;
    private final MBlueDevice unit;
    private PingResponder pingResponse;
    private ScheduledExecutorService executor;
    private KeylessGoState keylessState;
    private ScheduledFuture keylessGoCommand;
    /**
     * Ping history with the newest reading at index 0 and the oldest at 7. Empty slots hold 99,
     * which keeps them out of range unless the threshold plus offset exceeds 99.
     */
    private int rssi[] = new int[]{99, 99, 99, 99, 99, 99, 99, 99};

    public KeylessGoPlugin(MBlueDevice unit) {
        this.unit = unit;
        pingResponse = new PingResponder();
        keylessState = KeylessGoState.Disabled;
        stop();
    }

    enum KeylessGoState {
        Disabled,
        Armed,
        Sending
    }

    @Override
    public void processEvent(IBlueDevice unit, MBusEvent ev) {
    }

    @Override
    public MBlueConnectionState requestedConnectionState(IBlueDevice unit) {
        // Armed maps to out of range and Sending maps to in range. Disabled gives null.
        return keylessState == KeylessGoState.Armed ? MBlueConnectionState.STATE_KEYLESS_OUT_OF_RANGE :
                keylessState == KeylessGoState.Sending ? MBlueConnectionState.STATE_KEYLESS_IN_RANGE : null;
    }

    @Override
    public void processPidData(IBlueDevice device, List<MBusPidData> point) {

    }

    @Override
    public void settingsChanged() {
    }

    @Override
    public void munitChanged(IBlueDevice munit) {
        evaluateKeylessGo();
    }

    @Override
    public void reportConnectionStatusChanged(IBlueDevice unit, MBlueConnectionState mBlueConnectionState) {
        evaluateKeylessGo();
    }

    private void evaluateKeylessGo() {
        // The executor doubles as the loop-running flag, so the first ping is sent only once;
        // after that, each reply schedules the next ping until stop clears the executor.
        if (unit.isConnected() && unit.getKeylessGoEnabled()) {
            if (keylessState == KeylessGoState.Disabled) {
                setKeylessState(KeylessGoState.Armed);
            }

            if (executor == null) {
                Log.d(TAG, "Starting keyless go");
                unit.getCommandExecutor().executeCommand("BluePing", null, pingResponse);
                executor = new ScheduledThreadPoolExecutor(2);
            }
        } else {
            stop();
        }
    }

    /**
     * Does nothing while no executor exists. Otherwise it resets the history, so entering range
     * again needs four fresh readings, and shutting the executor down cancels pending pings and
     * the repeating command.
     */
    private synchronized void stop() {
        if (executor != null) {
            rssi = new int[]{99, 99, 99, 99, 99, 99, 99, 99};
            Log.d(TAG, "Shutting down keyless go");
            executor.shutdownNow();
            executor = null;
            keylessGoCommand = null;
            setKeylessState(KeylessGoState.Disabled);
        }

    }

    /**
     * A connection-state refresh is requested only on a real change, so repeated Armed calls
     * trigger no update.
     */
    private void setKeylessState(KeylessGoState keylessGoState) {
        if (keylessState != keylessGoState) {
            keylessState = keylessGoState;
            unit.pluginRequestConnectionStateUpdate();
        }
    }

    /**
     * Worked example: while Armed with a threshold of 60, a newest reading of 70 gives (70-60)*50
     * = 500 ms. The initial 99 gives 1950, clamped to 1100, and a reading below the threshold goes
     * negative and is raised to 300. While Sending, the interval is always 300 ms.
     */
    private void keylessGoPingTimer() {

        // Poll interval clamped between 300 and 1100 ms
        int timeToPoll = Math.min(Math.max
                ((keylessState == KeylessGoState.Sending ? 300 : ((rssi[0] - unit.getKeylessGoRssi()) * 50)), 300), 1100);

        executor.schedule(new Runnable() {
            @Override
            public void run() {
                unit.getCommandExecutor().executeCommand("BluePing", null, pingResponse);
            }
        }, timeToPoll, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends BusNodeKeylessGo to each bus node at once and then every 4000 ms, until keylessKill
     * cancels it or stop shuts the executor down.
     */
    private void keylessGoEnableTimer() {
        keylessGoCommand = executor.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                try {
                    for (int i = 0; i < unit.getBusNodes().size(); i++) {
                        JSONObject args = new JSONObject();
                        args.put("serialNumber", String.valueOf(unit.getBusNodes().get(i).getSerialNumber()));
                        unit.getCommandExecutor().executeCommand("BusNodeKeylessGo", args);
                    }
                } catch (JSONException e) {
                }

            }
        }, 0, 4000, TimeUnit.MILLISECONDS);

    }

    /**
     * cancel(false) lets a send already in progress finish; the kill command then goes to each bus
     * node.
     */
    private void keylessKill() {
        if (keylessGoCommand != null) {
            keylessGoCommand.cancel(false);
        }
        try {
            for (int i = 0; i < unit.getBusNodes().size(); i++) {
                JSONObject args = new JSONObject();
                args.put("serialNumber", String.valueOf(unit.getBusNodes().get(i).getSerialNumber()));
                unit.getCommandExecutor().executeCommand("BusNodeKeylessKill", args);
            }
        } catch (JSONException e) {
        }
    }

    private class PingResponder implements ICommandListener {

        @Override
        public void reportProgressChanged(IBlueDevice mBlueDevice, JSONObject progress, int percent) {
        }

        /**
         * A successful reply shifts the history right, dropping the oldest reading, and stores the
         * new ping at index 0. An error reply leaves the history unchanged but still runs the
         * range check and schedules the next ping.
         */
        @Override
        public void reportCommandFinished(IBlueDevice mBlueDevice, JSONObject result) {
            try {
                if (result.getInt("isError") == 0) {
                    System.arraycopy(rssi, 0, rssi, 1, rssi.length - 1);
                    rssi[0] = result.getInt("ping");
                } else {
                    Log.d(TAG, "problem with ping command");
                }
            } catch (JSONException je) {
                Log.d(TAG, "problem with ping command");
            }
            boolean inSend = false;
            if (!unit.getKeylessGoEnabled()) {
                inSend = false;
            }
            // Armed moves to Sending only when all four newest readings are below threshold+10,
            // while Sending holds as long as any of the eight is below threshold+14. Example with
            // a threshold of 60: Sending starts when the four newest readings are each under 70
            // and ends only when all eight are 74 or more.
            if (keylessState == KeylessGoState.Armed) {
                inSend = true;
                for (int i = 0; i < rssi.length / 2; i++) {
                    inSend &= rssi[i] < (unit.getKeylessGoRssi() + KEYLESS_START);
                }
            } else if (keylessState == KeylessGoState.Sending) {
                inSend = false;
                for (int i = 0; i < rssi.length; i++) {
                    inSend |= rssi[i] < (unit.getKeylessGoRssi() + KEYLESS_END);
                }
            }
            if (keylessState == KeylessGoState.Armed && inSend) {
                Log.d(TAG, "CommandExecutor: ****Keyless entered range");
                setKeylessState(KeylessGoState.Sending);
                keylessGoEnableTimer();
            }
            if (keylessState == KeylessGoState.Sending && !inSend) {
                Log.d(TAG, "CommandExecutor: ***Keyless Out of range");
                setKeylessState(KeylessGoState.Armed);
                keylessKill();
            }
            // Once the state is Disabled, the bus nodes get the kill command and the loop ends
            // instead of scheduling another ping.
            if (keylessState == KeylessGoState.Disabled) {
                Log.d(TAG, "CommandExecutor: Keyless Disabling and killing");
                keylessKill();
                stop();
            } else {
                keylessGoPingTimer();
            }


        }
    }

}
