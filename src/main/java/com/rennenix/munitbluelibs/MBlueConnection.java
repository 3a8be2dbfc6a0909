/*
 * Runs one background thread per device that brings the Bluetooth link to the unit up and then
 * keeps it up until close is called. Each attempt checks the Bluetooth, enabled and encryption
 * state, then connects, discovers, opens the serial link and starts the command executor. It then
 * blocks on semaphores while the version and bus-node commands finish, and when the unit is
 * pairing it also pairs and calibrates every bus node before reporting connected. The thread then
 * idles; close, disconnected, encryptionError and pairingModeActivated interrupt it, which runs
 * reset and either starts a new attempt or ends the loop if isClosing is set. lockObj guards
 * isClosing and the thread reference shared between callers and the thread.
 */
package com.rennenix.munitbluelibs;

import com.rennenix.munitbluelibs.Commands.ICommandListener;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection manager class for each device, it is responsible for connecting to the bluetooth and
 * maintaining it.
 */
public class MBlueConnection
{

    /**
     * Set when connect starts a thread and cleared by that thread when its loop ends; connect
     * starts a new thread only while this is null.
     */
    private volatile MBlueConnectionThread mConnectThread;
    private Logger                         logger     = LoggerFactory.getLogger(MBlueConnection.class.getSimpleName());
    private final Object                   lockObj    = new Object();
    private final MBlueDevice              unit;
    /**
     * Starts true, is cleared by connect and set by close, and is set back to false by the thread
     * as it exits, so the next connect can start over.
     */
    private volatile boolean               isClosing  = true;
    /**
     * Set by pairingModeActivated so the next attempt shows STATE_ERROR_WAITING and pauses 30
     * seconds before reconnecting; the thread clears it when it consumes it.
     */
    private volatile boolean               isPairing  = false;

    public MBlueConnection(MBlueDevice unit)
    {
        this.unit = unit;
    }

    /**
     * Acts only when not already closing: it marks closing and interrupts, so the thread's catch
     * runs reset and the while condition then ends the loop.
     */
    public void close()
    {
        logger.error("Close called");
        synchronized (lockObj)
        {
            if (!isClosing)
            {
                isClosing = true;
                logger.error("Close called interupted");
                interrupt();
            }
        }
    }

    /**
     * Starts the process to connect to a munit. This method is non-blocking, but the process may
     * take considerable time to complete.
     * */
    public void connect()
    {
        synchronized (lockObj)
        {
            isClosing = false;
            logger.error("Connect called");
            if (mConnectThread == null)
            {
                mConnectThread = new MBlueConnectionThread();
                mConnectThread.setName("MBlue - Connection Thread");
                mConnectThread.setDaemon(false);
                mConnectThread.start();
            }
        }
    }

    /**
     * Called by the version listener and the serial queue thread when a response is bad or writes
     * stall; when not closing, the interrupt makes the thread reset and retry from the top of its
     * loop.
     */
    public void disconnected()
    {
        synchronized (lockObj)
        {
            if (!isClosing)
            {
                /*
                 * Interrupting reset everything
                 */
                interrupt();
            }
        }
    }

    /**
     * The error is recorded on the unit before the interrupt, so the next pass of the loop sees
     * getEncryptionError and sets STATE_ERROR_ENCRYPTION instead of reconnecting.
     */
    public void encryptionError()
    {
        unit.setEncryptionError();
        interrupt();
    }

    /**
     * Ignored while the unit is already pairing; otherwise the current attempt is interrupted and
     * the next pass waits before reconnecting.
     */
    public void pairingModeActivated()
    {
        if (!unit.isPairing())
        {
            isPairing = true;
            interrupt();
        }
    }

    /**
     * Does nothing when no thread exists, for example before connect or after the thread has
     * exited.
     */
    private void interrupt()
    {
        synchronized (lockObj)
        {
            if (mConnectThread != null)
            {
                mConnectThread.interrupt();
            }

        }
    }

    public class MBlueConnectionThread extends Thread
    {

        @Override
        public void run()
        {
            // Each pass is one attempt. When Bluetooth is off, the unit is disabled or an
            // encryption error is stored, the state is set, the try completes normally and the
            // break below ends the thread, so a new connect is needed. Interrupts and other
            // exceptions reset the device and loop back instead.
            while (!isClosing)
            {
                try
                {
                    // Spaces out attempts, including retries after a reset; an interrupt during
                    // this sleep just restarts the attempt through the catch.
                    Thread.sleep(300);

                    if (!unit.getBluetoothDevice().getEnabled())
                    {
                        unit.setConnectionState(MBlueConnectionState.STATE_CLOSED);
                    }
                    else if (!unit.isEnabled())
                    {
                        unit.setConnectionState(MBlueConnectionState.STATE_ERROR_DISABLED);
                    }
                    else if (unit.getEncryptionError())
                    {
                        unit.setConnectionState(MBlueConnectionState.STATE_ERROR_ENCRYPTION);
                    }
                    else
                    {
                        // Consumes the flag set by pairingModeActivated; an interrupt during the
                        // 30 second pause aborts the attempt like any other.
                        if (isPairing)
                        {
                            isPairing = false;
                            unit.setConnectionState(MBlueConnectionState.STATE_ERROR_WAITING);
                            Thread.sleep(30 * 1000); // Sleep for 30 seconds
                        }

                        // A unit being paired has its existing bond removed first, so the custom
                        // pairing step below starts from an unpaired device.
                        if (unit.isPairing())
                        {
                            unit.getBluetoothDevice().unpair();
                            Thread.sleep(500);
                        }

                        unit.setConnectionState(MBlueConnectionState.STATE_CONNECTING);

                        // Thread.interrupted both tests and clears the flag; throwing routes
                        // through the catch so reset runs before the blocking setup starts.
                        if (Thread.interrupted())
                        { // if someone issues an interrupt before it gets to
                            // blocking wait for setup, we want to clear the
                            // interupt status
                            logger.error("Interupted 1");
                            throw new InterruptedException();
                        }
                        // The 400 ms pauses put a gap between connect, discover and the serial
                        // open, which queues the notification setup and read credits and starts
                        // its queue thread.
                        unit.getBluetoothDevice().connect();
                        Thread.sleep(400);
                        unit.getBluetoothDevice().discover();
                        Thread.sleep(400);
                        unit.getSerialConnection().open(); // Opens the
                                                                               // RX and TX
                        unit.getCommandExecutor().start();
                        unit.setConnectionState(MBlueConnectionState.STATE_DISCOVERING);
                        if (Thread.interrupted())
                        { // if someone issues an
                                                        // interrupt during
                                                        // the
                            // the open, or right after
                            // it finishes, we
                            // want to clear the interupt
                            // status
                            throw new InterruptedException();
                        }
                        Thread.sleep(300);

                        {
                            /*
                             * Make sure that attached munit matches what is
                             * stored in our preferences
                             */
                            Semaphore finishedGetVersion = new Semaphore(0);
                            // Blocks until GetVersionConnectionListener releases the semaphore,
                            // which happens only for a reply with isError 0 and a non-zero serial
                            // number; for the other replies it calls disconnected, whose interrupt
                            // breaks this acquire.
                            unit.getCommandExecutor().executeCommand("BlueGetVersion", null,
                                new GetVersionConnectionListener(finishedGetVersion));

                            finishedGetVersion.acquire();
                        }

                        {
                            // The bus-node listener releases on every finished report, error or
                            // not, so the count logged below can be zero.
                            Semaphore finishedBusNodes = new Semaphore(0);
                            unit.getCommandExecutor().executeCommand("BlueGetBusNodes", null,
                                new GetBusNodesCommandListener(finishedBusNodes));

                            finishedBusNodes.acquire();
                        }
                        logger.info("Found: " + unit.getBusNodes().size() + " bus nodes");

                        if (unit.isPairing())
                        {
                            logger.info("Connection - Pairing");
                            unit.setConnectionState(MBlueConnectionState.STATE_ENCRYPTING);

                            // Do custom pairing
                            if (!unit.getBluetoothDevice().pair())
                            {
                                logger.info("Connection - Pairing Failed");
                                encryptionError();
                            }
                            Thread.sleep(500);

                            unit.setConnectionState(MBlueConnectionState.STATE_CALIBRATING);

                            // Do a full setup
                            logger.info("Connection - exiting setup");
                            // Keyless-go calibration is sent without a listener; then each bus
                            // node gets an exit-setup command and a load-values calibration whose
                            // BlockingListener adds one permit to finishedCalibrating.
                            unit.getCommandExecutor().executeCommand("BlueCalibrateKeylessGo",
                                new JSONObject("{}"));
                            Semaphore finishedCalibrating = new Semaphore(0);
                            for (int i = 0; i < unit.getBusNodes().size(); i++)
                            {
                                unit.getCommandExecutor().executeCommand("BusNodeExitSetup",
                                    new JSONObject(" { serialNumber: "
                                            + unit.getBusNodes().get(i).getSerialNumber() + " }"));
                                unit.getCommandExecutor().executeCommand(
                                    "BusNodeCalibrateLoadValues",
                                    new JSONObject(" { serialNumber: "
                                            + unit.getBusNodes().get(i).getSerialNumber() + " }"),
                                    new BlockingListener(finishedCalibrating, 9500));
                            }
                            // Takes one permit per bus node, so it waits for every node's
                            // calibration. With two nodes that both succeed, it returns about 9.5
                            // s after the later success report. With no nodes, acquire(0) returns
                            // at once.
                            finishedCalibrating.acquire(unit.getBusNodes().size());

                            logger.info("Connection - calibrating");
                            // Lowers the stored keyless-go RSSI by 8; a stored -60 becomes -68.
                            unit.setKeylessGoRssi(unit.getKeylessGoRssi() - 8);
                        }

                        unit.setConnectionState(MBlueConnectionState.STATE_CONNECTED);
                        // Pairing is cleared only after the full setup succeeded, so an
                        // interrupted pairing attempt pairs again on the next pass.
                        unit.setPairing(false);

                        // Just to start events;
                        unit.getCommandExecutor().executeCommand("BlueSetTime", new JSONObject("{}"));
                        // Requests events starting from the stored index; the serial connection
                        // fires them to the unit and advances that index as they arrive.
                        unit.getCommandExecutor().executeCommand(
                            "BlueGetEvents",
                            new JSONObject(" { startNumber: "
                                    + unit.getEventIndex() + " }"));

                        if (Thread.interrupted())
                        { // if someone issues an
                                                        // interrupt during
                                                        // the setup, or right
                                                        // after it finishes, we
                            // want to clear the interupt
                            // status

                            logger.error("Interupted 2");
                            throw new InterruptedException();
                        }

                        // Stay connected until interrupted
                        while (true)
                        {
                            Thread.sleep(3600 * 1000);
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // After teardown the while condition decides: retry when not closing, exit
                    // when close was called.
                    reset();
                    unit.setConnectionState(MBlueConnectionState.STATE_CLOSED);
                    continue;
                }
                catch (Exception e)
                {
                    // Other failures reset without changing the reported state and retry on the
                    // next pass.
                    logger.error("Unknown exception on connect for " + unit.getSerialNumber(), e);
                    reset();
                    continue;
                }
                break;
            }

            /*
             * After we exit the finish loop, we can reallow a connect again
             * 
             * 
             * Kill the thread
             */
            synchronized (lockObj)
            {
                isClosing = false;
                mConnectThread = null;
            }

            logger.info("Thread dead");
        }

        /**
         * Stops the executor, closes the serial link and Bluetooth device, and clears the bus
         * nodes. An InterruptedException from any step, including the serial close that joins its
         * queue thread, restarts the whole sequence, so a stray interrupt cannot cut teardown
         * short. The null checks allow reset before these parts exist.
         */
        private void reset()
        {
            boolean success = false;
            while (!success)
            {
                try
                {
                    logger.info("Closing command executor");
                    if (unit.getCommandExecutor() != null)
                    {
                        unit.getCommandExecutor().stop();
                    }

                    logger.info("Closing serial connection");
                    if (unit.getSerialConnection() != null)
                    {
                        unit.getSerialConnection().close();
                    }

                    logger.info("Closing bluetooth device");
                    if (unit.getBluetoothDevice() != null)
                    {
                        unit.getBluetoothDevice().close();
                    }

                    logger.info("Closing bus nodes");
                    if (unit.getBusNodes() != null)
                    {
                        unit.getBusNodes().clear();
                    }

                    Thread.sleep(200);
                    success = true;
                }
                catch (InterruptedException e)
                {
                    logger.error("Interupted during reset: " + e.getMessage());
                }
            }
        }

        /**
         * Releases its semaphore on every finished report and ignores the results.
         */
        private class GetBusNodesCommandListener implements ICommandListener
        {

            private Semaphore finishedCommand;

            GetBusNodesCommandListener(Semaphore finishedCommand)
            {
                this.finishedCommand = finishedCommand;
            }

            @Override
            public void reportProgressChanged(IBlueDevice unit, JSONObject status, int percent)
            {
            }

            @Override
            public void reportCommandFinished(IBlueDevice unit, JSONObject results)
            {
                finishedCommand.release();

            }

        }

        /**
         * Releases one permit at once when the reply has isError 1. For any other value it
         * schedules a one-shot release after the given delay on its own daemon timer. A reply
         * without isError raises JSONException, which is rethrown unchecked.
         */
        private class BlockingListener implements ICommandListener
        {

            private final Semaphore finished;
            private final long      miliseconds;
            private Timer           timer;
            private TimerTask       task;

            private BlockingListener(final Semaphore finished, final long miliseconds)
            {
                this.finished = finished;
                this.miliseconds = miliseconds;
                this.timer = new Timer("Blocking command finished", true);
                this.task = new TimerTask() {
                    @Override
                    public void run()
                    {
                        finished.release();
                    }
                };
            }

            @Override
            public void reportProgressChanged(IBlueDevice unit, JSONObject status, int percent)
            {
                // Irrelevant

            }

            @Override
            public void reportCommandFinished(IBlueDevice unit, JSONObject results)
            {
                try
                {
                    if (results.getInt("isError") == 1)
                    {
                        finished.release();
                    }
                    else
                    {
                        /*
                         * If it is going to take a while, lets unblock it after
                         * a timeout
                         */
                        timer.schedule(task, this.miliseconds);
                    }
                }
                catch (JSONException e)
                {
                    throw sneakyThrow(e);
                }

            }

            // Rethrows the exception unchanged without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
            {
                throw (T) thrown;
            }

        }

        private class GetVersionConnectionListener implements ICommandListener
        {

            private Semaphore lock;

            GetVersionConnectionListener(Semaphore lock)
            {
                this.lock = lock;
            }

            @Override
            public void reportProgressChanged(IBlueDevice device, JSONObject status, int percent)
            {
                // Irrelevant

            }

            @Override
            public void reportCommandFinished(IBlueDevice device, JSONObject results)
            {
                try
                {
                    // A non-zero isError or a zero serial number calls disconnected and never
                    // releases the lock, so the waiting thread leaves only through the interrupt.
                    if (results.getInt("isError") != 0)
                    {
                        logger.error("Is error on get version: " + results.toString());
                        unit.getConnection().disconnected();
                    }
                    else
                    {
                        long serialNumber = results.getLong("serialNumber");

                        if (serialNumber == 0)
                        {
                            logger.error("Serial number was zero");
                            unit.getConnection().disconnected();
                        }
                        else
                        {
                            // Serial numbers are stored only when the unit has none yet, so a unit
                            // that already has them keeps them; mspVersion is stored on every
                            // reply.
                            if (unit.getSerialNumber() == 0)
                            {
                                unit.setSAPSerialNumber(results.getLong("sapSerial"));
                                unit.setSerialNumber(serialNumber);
                            }
                            unit.setBluetoothVersionNumber(results.getInt("mspVersion"));

                            // Each flag counts as true when the value is above zero.
                            final boolean known = (results.getInt("known") > 0);
                            final boolean pairing = (results.getInt("pairing") > 0);
                            final boolean unlocked = (results.getInt("unlocked") > 0);
                            // The three checks are independent, so more than one can record an
                            // encryption error. For example, a unit that is not pairing, not known
                            // and not paired triggers encryptionError twice.
                            if (!unlocked && !unit.byPassPairing())
                            { // Munit is locked
                                logger.info("Connection - Locked Munit");
                                if (!unit.isPairing() && !known)
                                {
                                    logger.error("Connection - not new and unknown");
                                    encryptionError();
                                }
                                if (!unit.isPairing() && !unit.getBluetoothDevice().isPaired())
                                {
                                    logger.error("Connection - locked munit should be paired or we should be pairing");
                                    encryptionError();
                                }
                                if (unit.isPairing() && !pairing)

                                {
                                    logger.error("Connection - no longer in pairing");
                                    encryptionError();
                                }
                            }
                            // Released even after encryptionError; the interrupt already sent
                            // makes the waiting thread's next interruptible step throw.
                            lock.release();
                        }

                    }
                }
                catch (JSONException e)
                {
                    throw sneakyThrow(e);
                }

            }

            // Rethrows the exception unchanged without declaring it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
            {
                throw (T) thrown;
            }

        }

    }
}
