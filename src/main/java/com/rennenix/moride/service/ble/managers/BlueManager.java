/*
 * Wraps one Android GATT client connection and turns its asynchronous callbacks into blocking
 * calls. Each operation is posted to the main-looper handler, and the calling thread waits on a
 * semaphore that the matching callback releases: connLock for connect, discoverLock for service
 * discovery, bleLock for MTU, reads, characteristic writes and descriptor writes, and pairingLock
 * for bonding. Subclasses get link loss, discovered services, pairing keys and bond removal
 * through abstract hooks. Data handlers registered per characteristic run on a single-thread
 * executor. A timer drops the link to low-power priority after idle time, and any activity raises
 * it again.
 */
package com.rennenix.moride.service.ble.managers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.logger.Logger;
import com.rennenix.moride.Helpers;
import com.rennenix.moride.service.communication.ICommandListener;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BlueManager {
    /**
     * Static, so at most one adapter restart is pending across all instances; the delayed enable
     * in reset clears it.
     */
    private static volatile boolean isResetting = false;

    /**
     * Standard Client Characteristic Configuration descriptor, which enableNotifications writes to
     * switch notifications or indications on.
     */
    final static UUID CONFIG_DESCRIPTIOR    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each callback releases the semaphore its blocking caller waits on, and most also call
     * setHighPriority so callback traffic counts as activity.
     */
    private class MBlueBluetoothGattCallback extends BluetoothGattCallback{
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            getLogger().info("mtu changed: "+mtu + " - " + status);
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // On failure actualMtu keeps its earlier value, 23 after connect. The permit is
                // released either way, so requestMtu always returns once the callback fires.
                actualMtu = mtu;
            }
            bleLock.release();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            getLogger().info("Connection state: " + newState + " status: " +status );
            // close sets mBluetoothGatt to null, so every callback arriving after close, or from a
            // client replaced by a later connect, is dropped here.
            if(gatt != mBluetoothGatt){
                getLogger().info("Callback: Gatt not the same");
                return;
            }

            // On this status the adapter is restarted and newState is not acted on; a connect
            // waiting for this attempt gets its second permit and returns unconnected.
            if(status == 133)
            {
                getLogger().info("******Error 133" );
                reset();
                connLock.release();
                return;
            }

            if (newState == BluetoothGatt.STATE_CONNECTED) {
                isConnected = true;
                getLogger().info("Callback: connected");
                // Discards stale bleLock permits from an earlier connection, so the first
                // operation waits for its own callback.
                bleLock.drainPermits();
                // Second of the two permits connect waits for; the first comes from the
                // connectGatt post.
                connLock.release();
                getLogger().info("Callback: connected finished");

            }
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                getLogger().info("Callback: closed");
                // Only a connected-to-disconnected transition notifies the subclass, so repeated
                // or early disconnect events are ignored.
                if (isConnected) {
                    isConnected = false;
                    bluetoothDisconnected();
                }
                getLogger().info("Callback: disconnected finished");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            getLogger().info("Callback: on services discovered");
            setHighPriority();
            bluetoothServicesDiscovered(gatt);
            discoverLock.release();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // Released before anything is checked, so readCharacteristic wakes even when the read
            // failed. The status is not checked, and the handler still receives the
            // characteristic's current value.
            bleLock.release();
            DataReceivedCallback cb =  dataReceivedCallbacks.get(characteristic);
            if(cb != null){
                final BluetoothDevice device = gatt.getDevice();
                // The device and value are taken on the callback thread. The single-thread
                // executor then delivers them in arrival order, off the GATT callback thread.
                final byte[] value = characteristic.getValue();
                executor.submit(()-> cb.onDataReceived(device,value));
            }
            setHighPriority();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Released even on failure, so writeCharacteristic moves on to the next chunk. A
            // failed write is only logged.
            bleLock.release();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                getLogger().info(
                        "Callback: Characteristic failed "
                                + characteristic.getUuid() + " Data: "
                                + Helpers.dataToHex(characteristic.getValue()));
                return;
            }
            setHighPriority();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // As with writes, the permit is released before the status check, so
            // enableNotifications returns true even when the descriptor write failed.
            bleLock.release();
            getLogger().debug("Descriptior wrote: " + descriptor.getUuid() + " - " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                getLogger()
                        .info("Callback: Descriptor: Error writing GATT Descriptor: "
                                + descriptor.getUuid() + " Data: "
                                + Helpers.dataToHex(descriptor.getValue()) + " - " + status);
                return;
            }
            setHighPriority();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications take no semaphore; they reach the same handler map as reads.
            DataReceivedCallback cb =  dataReceivedCallbacks.get(characteristic);
            if(cb != null){
                final BluetoothDevice device = gatt.getDevice();
                final byte[] value = characteristic.getValue();
                executor.submit(()-> cb.onDataReceived(device, value));
            }

            setHighPriority();
        }
    }



    /**
     * Watches pairing-request and bond-state broadcasts for one device. It is registered in
     * connect and unregistered in close.
     */
    protected class PassKeyPairingReciever extends BroadcastReceiver {
        /**
         * Limits handling to the first pairing request this receiver sees. close discards the
         * receiver, so the next connect starts with a fresh flag.
         */
        boolean attempted  = false;

        private final BluetoothDevice pairingDevice;

        public PassKeyPairingReciever(BluetoothDevice pairingDevice) {
            this.pairingDevice = pairingDevice;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device =  intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(!device.getAddress().equalsIgnoreCase(pairingDevice.getAddress())) {
                getLogger().info("Ignoring device");
                return;
            }

            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equalsIgnoreCase(intent.getAction())) {
                if(attempted)
                    return;

                attempted = true;

                getLogger().info("Bonding: Getting the key:");
                // A missing extra gives 100, which goes to the else branch and reports key 0.
                int variant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 100);
                // 4: variant where the passkey is displayed
                if (variant == 4) {
                    getLogger().info("Bonding: Pass key confirmation");

                    // Passkey to be confirmed, passed unchanged to the subclass hook.
                    int bpassKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
                    getLogger().trace("Bonding: Found pairing key");
                    bluetoothEncryptionKeyFound(bpassKey);
                } else {
                    getLogger().error("Not pass key: " +variant);
                    // Every other variant reports key 0, so the subclass always gets exactly one
                    // key call per receiver.
                    bluetoothEncryptionKeyFound(0);
                }
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                getLogger().info("Bonding:  state changed: " + bondState + " previous:" + previousBondState);

                // Done pairing
                if(previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_BONDED) {
                    getLogger().info("Releasing pairing lock");
                    // This is the only place pair's permit is released. It stays null until pair
                    // has run once.
                    if(pairingLock != null){
                        pairingLock.release();
                    }
                    else
                        getLogger().info("pairing lock");
                }

                // A bonded-to-none change means the bond was removed, by unpair or elsewhere.
                if(previousBondState == BluetoothDevice.BOND_BONDED && bondState == BluetoothDevice.BOND_NONE) {
                    getLogger().info("Bond state removed");
                    bluetoothEncryptionRemoved();
                }

            }
        }
    }

    /**
     * Repeating idle check that exists only while the link may be at high priority; lowPowerLock
     * guards its creation and cancellation.
     */
    private Timer           lowPowerTimer;
    private final Object    lowPowerLock = new Object();
    /**
     * Time of the last activity, written by setHighPriority and read by the timer thread.
     */
    private long            lowPowerDate;
    private BluetoothGatt   mBluetoothGatt;

    /**
     * Needs two permits per connect: one after connectGatt returns, one from the connected
     * callback or a status 133 failure.
     */
    private final Semaphore     connLock;
    private final Handler       mHandler;
    private final Semaphore     discoverLock;
    /**
     * Single thread, so data handlers run one at a time in order.
     */
    protected ExecutorService   executor;
    /**
     * Shared by MTU, read, write and descriptor-write callbacks, so a permit from any of them
     * satisfies whichever caller is waiting.
     */
    private final Semaphore     bleLock;

    private final Hashtable<BluetoothGattCharacteristic,DataReceivedCallback> dataReceivedCallbacks;

    private boolean             lowPower;
    private BroadcastReceiver   receiver;
    private volatile  boolean   isConnected;
    private Semaphore           pairingLock;
    /**
     * ATT MTU in bytes; connect resets it to 23, the default, and requestMtu may raise it.
     */
    private volatile  int       actualMtu;

    protected   volatile boolean   closing = false;
    private     final Context      ctx;
    private     final BluetoothGattCallback mGattCallback;
    /**
     * Milliseconds each bleLock wait allows before the operation is reported as failed.
     */
    private static final int  WRITE_LOCK_TIMEOUT = 1000;

    public BlueManager(Context ctx){
        this.ctx =          ctx;
        mHandler    =       new Handler(Looper.getMainLooper());
        mGattCallback =     new MBlueBluetoothGattCallback();
        connLock =          new Semaphore(0);
        discoverLock =      new Semaphore(0);
        bleLock =           new Semaphore(0);
        dataReceivedCallbacks = new Hashtable<>();
        executor =          Executors.newSingleThreadExecutor();
    }

    abstract protected void bluetoothDisconnected();
    abstract protected void bluetoothEncryptionKeyFound(int val);
    abstract protected void bluetoothEncryptionRemoved();
    abstract protected void bluetoothServicesDiscovered(BluetoothGatt gatt);
    abstract protected Logger getLogger();
    abstract protected void closeInteral();
    abstract boolean isHighPowerRequested();

    abstract public void executeCommand(String command, JSONObject params, ICommandListener callback);

    /**
     * Splits data into chunks of actualMtu - 3 bytes (the ATT write header takes 3) and waits up
     * to 1000 ms per chunk for the write callback. With MTU 23 a 45-byte array goes out as 20, 20
     * and 5 bytes. A timeout returns false after the earlier chunks were sent. An empty array
     * skips the loop and returns true without writing. Must run off the main thread, where each
     * post would wait behind this wait.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data, int writeType) throws InterruptedException {
        if(characteristic == null || data == null)
            return false;

        setHighPriority();
        int startPoint = 0;
        int maxPacketSize = actualMtu;
        while(startPoint < data.length){
            final int currentStartPoint = startPoint;
            int leftLength = data.length - currentStartPoint;
            // Math.min trims the last chunk to what is left.
            final byte[] pData = Arrays.copyOfRange(data,startPoint,startPoint + Math.min(leftLength,maxPacketSize -3));
            // Always advances by a full chunk. After the last chunk this passes data.length and
            // ends the loop.
            startPoint += maxPacketSize -3;
            mHandler.post(()->{
                BluetoothGatt gatt = mBluetoothGatt;
                if (gatt != null){
                    // Value and write type are set on the main thread just before each write, so
                    // each posted write sends its own chunk.
                    characteristic.setValue(pData);
                    characteristic.setWriteType(writeType);
                    // TODO Not handling write
                    if (!gatt.writeCharacteristic(characteristic)) {
                        getLogger().info("Characteristic not written correctly");
                    }
                }
                else
                {
                    getLogger().error("No blueteoth GATT to write writeCharacteristic");
                }
            });

            if(!bleLock.tryAcquire(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                getLogger().error("could not aquire " +
                        "write lock - write");
                return false;
            }
        }

        return true;
    }

    /**
     * Writes data unchanged to the configuration descriptor after enabling notifications locally.
     * Any early return in the posted block leaves no callback, so the caller waits the full 1000
     * ms and gets false.
     */
    public boolean enableNotifications(BluetoothGattCharacteristic characteristic, byte[] data)
            throws InterruptedException {
        if(characteristic == null )
            return false;


        mHandler.post(()->{
            BluetoothGatt gatt = mBluetoothGatt;
            if (gatt == null || characteristic == null) {
                getLogger().error("!!! Could not enable notifications 1");
                return;
            }

            BluetoothGattDescriptor config = characteristic.getDescriptor(CONFIG_DESCRIPTIOR);
            // A characteristic without the configuration descriptor cannot be enabled, so this
            // ends in a timeout.
            if(config == null)
                return;



            if(!gatt.setCharacteristicNotification(characteristic, true)) {
                return;
            }

            if(!config.setValue(data)){
                return;
            }

            if(!gatt.writeDescriptor(config)){
                return;
            }

            getLogger().error("Enable notifications");
        });

        {
            if(!bleLock.tryAcquire(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                getLogger().error("could not aquire " +
                        "write lock - enabled notification");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns only whether the read completed. The bytes go to the handler registered with
     * setDataReadCallback. Returns false at once when the characteristic lacks the read property,
     * and makes at most two attempts.
     */
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic){
        if(characteristic == null)
            return false;

        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
            return false;

        try {
            AtomicBoolean res = new AtomicBoolean(true);
            for(int i =0; i < 2; i++) {

                // Cleared per attempt so a failure in the first try does not fail the second.
                res.set(true);
                mHandler.post(() -> {
                    BluetoothGatt gatt = mBluetoothGatt;
                    if (gatt == null || !gatt.readCharacteristic(characteristic)) {
                        res.set(false);
                        getLogger().error("Could not read chararcteristic");
                        // A read that fails to start releases its own permit, so the wait ends at
                        // once instead of timing out, and res being false forces the retry.
                        bleLock.release();
                    }
                });
                // tryAcquire runs first, so the permit from a failed start is consumed before res
                // is checked.
                if(bleLock.tryAcquire(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS) && res.get()) {
                    return true;
                }
                getLogger().info("retry read!!!");
            }


            getLogger().error("could not aquire " +
                    "write lock - read");
        } catch (InterruptedException e) {
            return false;
        }

        return false;
    }

    protected void setDataReadCallback(BluetoothGattCharacteristic reaData, DataReceivedCallback cb) {
        // Null arguments are ignored. A second handler for the same characteristic replaces the
        // first. connect and close empty the map.
        if(reaData != null && cb != null)
            dataReceivedCallbacks.put(reaData,cb);
    }

    /**
     * Records activity and starts a 5-second repeating check if none runs. Once more than 4000 ms
     * pass with no activity and isHighPowerRequested is true, the check requests low-power
     * priority, sets lowPower and cancels itself. Example: activity at 0 and at 3000 ms; the tick
     * at 5000 sees only 2000 ms idle, and the tick at 10000 switches. Returns true only when this
     * call switched the link back to high priority.
     */
    public synchronized boolean setHighPriority(){
        lowPowerDate = System.currentTimeMillis();
        synchronized (lowPowerLock) {
            if(lowPowerTimer == null) {
                lowPowerTimer = new Timer();
                lowPowerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if(System.currentTimeMillis() > lowPowerDate + 4000){
                            if(isHighPowerRequested()){
                                mHandler.post(()->{
                                    getLogger().debug("Setting Low power");

                                    if(mBluetoothGatt != null)
                                        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
                                });
                                lowPower = true;
                                synchronized (lowPowerLock) {
                                    if(lowPowerTimer != null){
                                        lowPowerTimer.cancel();
                                        lowPowerTimer =  null;
                                    }
                                }

                            }
                        }
                    }
                },5000,5000);
            }
        }
        // connect and close set lowPower, so the first activity after either requests high
        // priority.
        if(lowPower) {
            mHandler.post(()-> {
                if(mBluetoothGatt != null)
                    mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                else
                    getLogger().info("No bluetooth GATT to request high priority");
            });
            lowPower = false;
            return true;
        }

        return false;
    }

    protected void requestMtu() throws InterruptedException {
        getLogger().info("Requesting mtu");
        // Drained first so a leftover permit is not taken as the MTU answer.
        bleLock.drainPermits();
        mHandler.post(()->{
            BluetoothGatt gatt = mBluetoothGatt;
            if (gatt != null){
                // 270 is requested. The granted value reaches actualMtu through onMtuChanged, so a
                // grant of 247 gives 244-byte write chunks.
                gatt.requestMtu(270);
            }
        });
        // A timeout is only logged, and writes keep using the previous MTU.
        if(!bleLock.tryAcquire(WRITE_LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
            getLogger().error("could not aquire write lock - mtu");
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Waits up to 4 s for onServicesDiscovered. A timeout, including the case where no client
     * exists, is reported as InterruptedException.
     */
    public void discover() throws InterruptedException {
        discoverLock.drainPermits();
        mHandler.post(()->{
            BluetoothGatt gatt = mBluetoothGatt;
            if (gatt != null){
                gatt.discoverServices();
            }
        });
        if(!discoverLock.tryAcquire(4, TimeUnit.SECONDS)){
            getLogger().error("Could not discover services");
            throw new InterruptedException();
        }
        getLogger().info("Discovered services");
    }

    /**
     * Order matters: the subclass cleans up first. Then the timer stops and the handlers are
     * cleared. The receiver is unregistered and the client disconnected on the main thread. After
     * a 300 ms pause the client is closed and cleared. Each main-thread step waits 300 ms and then
     * runs directly on the calling thread if the handler did not get to it.
     */
    public void close() throws InterruptedException {
        closing = true;
        getLogger().info("Closed called" );
        closeInteral();

        final Semaphore closeLock = new Semaphore(0);

        // Marks the link as low power so the next activity requests high priority again.
        lowPower = true;

        synchronized (lowPowerLock) {
            if(lowPowerTimer != null){
                lowPowerTimer.cancel();
                lowPowerTimer =  null;
            }
        }
        dataReceivedCallbacks.clear();

        mHandler.post(()-> {
            getLogger().info("Disconnected" );
            try {
                if(receiver != null)
                    ctx.unregisterReceiver(receiver);
            }
            catch(IllegalArgumentException ex){
            }
            receiver = null;

            if(mBluetoothGatt != null)
                mBluetoothGatt.disconnect();

            closeLock.release();
        });
        if(!closeLock.tryAcquire(300,TimeUnit.MILLISECONDS)) {
            if(mBluetoothGatt != null)
                mBluetoothGatt.disconnect();
            getLogger().info("Forced Disconnected" );
        }

        // Gives the disconnect time to go through before the client is closed.
        Thread.sleep(300);
        mHandler.post(()-> {
            getLogger().info("Gatt Closed" );
            if(mBluetoothGatt != null)
                mBluetoothGatt.close();
            mBluetoothGatt = null;
            closeLock.release();
        });

        if(!closeLock.tryAcquire(300,TimeUnit.MILLISECONDS)) {
            getLogger().info("Gatt forced closed" );
            if(mBluetoothGatt != null)
                mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // The disconnect callback of the cleared GATT client is dropped, so the link is marked down here.
        isConnected = false;
        closing = false;
    }

    /**
     * Creates a fresh pairingLock, then either starts discovery and, 1 s later, creates a bond
     * with the address and cancels discovery, or, when justWorks is true, sends blueSetPairingCode
     * with code 0 through executeCommand and ignores the result. Waits up to 8 s for one permit.
     * That permit comes only from the receiver registered in connect, after a bonding-to-bonded
     * change.
     */
    public boolean pair(String address, boolean justWorks) throws InterruptedException {
        pairingLock = new Semaphore(0);
        // Equivalent to !justWorks.
        if(!justWorks == true) {
            mHandler.post(() -> {
                getLogger().info("Start discovery Munit Bond");
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            });

            mHandler.postDelayed(() -> {
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).createBond();

                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                getLogger().info("create Bond");
            }, 1000);
        }else{
            try {
                getLogger().info("Using just works");
                executeCommand("blueSetPairingCode", new JSONObject(" { pairingCode: 0}"), (manager, command, result) ->{});
            } catch (JSONException e) {
            }
        }
        getLogger().info("Pairing - waiting");
        boolean result = pairingLock.tryAcquire(1,8, TimeUnit.SECONDS);
        getLogger().info("Pairing - waiting finished");
        return result;
     }

    /**
     * Looks up removeBond by reflection and invokes it on the main thread. Any failure is only
     * logged. Waits without a timeout for the posted block, so it must not be called on the main
     * thread.
     */
    public void unpair(String address) throws InterruptedException {
        final Semaphore semaphore = new Semaphore(0);
        mHandler.post(() -> {
            getLogger().info("Removing Munit Bond");
            try {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                Method m = device.getClass().getMethod("removeBond", null);
                m.invoke(device, null);
            } catch (Exception e) {
                getLogger().info( "Removing bond failed: " + e.getMessage(), e);
            }
            semaphore.release();
        });

        semaphore.acquire();
    }

    /**
     * Disables the adapter and re-enables it 5 s later. Calls made while a restart is pending are
     * ignored.
     */
    public void reset() {
        if(!isResetting) {
            isResetting = true;
            mHandler.post(() -> BluetoothAdapter.getDefaultAdapter().disable());
            mHandler.postDelayed(() -> {
                isResetting = false;
                BluetoothAdapter.getDefaultAdapter().enable();
            }, 5000);
        }
    }

    /**
     * Blocks with no timeout until connectGatt has returned and the connected callback (or a
     * failed attempt with status 133) has fired, each releasing one permit.
     */
    public void connect(BluetoothDevice device) throws InterruptedException {

        closing = false;
        getLogger().info("Connect called" );

        // connLock is drained both here and below, so no leftover permit from an earlier attempt
        // counts toward this connect.
        connLock.drainPermits();

        lowPower = true;
        // 23 is the default ATT MTU; writes use 20-byte chunks until requestMtu succeeds.
        actualMtu = 23;
        dataReceivedCallbacks.clear();
        connLock.drainPermits();
        discoverLock.drainPermits();

        mHandler.post(()-> {
            // Register for pairing request and bond state broadcasts
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Only created when none exists. close clears it, so a connect after close gets a
            // receiver bound to the new device.
            if(receiver == null)
                receiver = new PassKeyPairingReciever(device);
            ctx.registerReceiver(receiver, filter);
        });

        mHandler.post(()-> {
            // autoConnect is true, so the platform keeps trying until the device can be reached.
            mBluetoothGatt = device.connectGatt(ctx, true, mGattCallback);
            connLock.release();
        });

        connLock.acquire(2);
        getLogger().info("Connect finished" );
    }
}
