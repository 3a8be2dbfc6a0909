/*
 * Drives one Bluetooth LE unit through the Android GATT API and feeds its traffic into the unit's
 * serial connection. Every GATT and adapter call is posted to a main-looper handler, while callers
 * block on semaphores that those runnables or the GATT callbacks release. The expected order is
 * connect(), which waits for a connected callback, then discover(), which waits until
 * onServicesDiscovered has filled the characteristic map, then writes that look up that map. Write
 * results and notifications come back through the callback class to the serial connection, and
 * close() tears the link down and empties the map.
 */
package com.rennenix.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.rennenix.munitbluelibs.Helper;
import com.rennenix.munitbluelibs.MBlueSerialConnection;
import com.rennenix.munitbluelibs.Model.IBluetoothProvider;
import com.rennenix.munitbluelibs.Model.MBlueDevice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidBluetoothDevice implements IBluetoothProvider {
    private static final String TAG =  AndroidBluetoothDevice.class.getSimpleName();

    protected MBlueDevice unit;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothManager mBluetoothManager;
    private Context ctx;
    private Handler mHandler;
    private BluetoothGattCallback mGattCallback;
    /**
     * Filled only by onServicesDiscovered and emptied by close(); writeCharacteristic and
     * writeDescriptor find only UUIDs stored here.
     */
    private ConcurrentHashMap<UUID, BluetoothGattCharacteristic> characteristics;
    /**
     * Both locks start with zero permits, and a GATT callback releases one; the waiting method
     * drains first so that a release left from an earlier cycle cannot end a new wait.
     */
    private Semaphore connLock;
    private Semaphore discoverLock;
    /**
     * Volatile because the callback thread sets it and reads it; it makes a disconnect get
     * reported at most once per connected session.
     */
    private volatile boolean isConnected;
    private BroadcastReceiver receiver;
    /**
     * Recreated by each pair() call and released by the receiver on a BONDING to BONDED
     * transition.
     */
    private Semaphore pairingLock;
    /**
     * Static, so one adapter off/on cycle blocks further resets from every instance until it
     * finishes.
     */
    private static volatile boolean isResetting = false;

    public AndroidBluetoothDevice(Context ctx, MBlueDevice unit){
        Log.d(TAG, "Created unit:" + unit.getSerialNumber());
        this.unit = unit;
        this.ctx = ctx;
        // All GATT and adapter work below is posted here, so it runs on one thread in posting
        // order.
        mHandler = new Handler(Looper.getMainLooper());
        mGattCallback = new MBlueBluetoothGattCallback();
        characteristics = new ConcurrentHashMap<UUID, BluetoothGattCharacteristic>();
        connLock = new Semaphore(0);
        discoverLock = new Semaphore(0);
        // The manager is assigned asynchronously, but connect() posts to the same queue later, so
        // this runnable runs before connect's runnable uses mBluetoothManager.
        mHandler.post(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
                mBluetoothManager = (BluetoothManager) AndroidBluetoothDevice.this.ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            }
        });
    }

    public boolean isPaired(){
        // The one-element array carries the result out of the runnable; the semaphore release
        // happens before the acquire returns, so the caller sees the written value.
        final Semaphore s = new Semaphore(0);
        final boolean[] isPaired = {false};
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.getAddress());
                isPaired[0] = (device.getBondState() == BluetoothDevice.BOND_BONDED);
                s.release();
            }
        });
        s.acquireUninterruptibly();
        return isPaired[0];
    }


    /**
     * get file from local storage and return its bytes
     *
     * @param fileUri the fileName
     * @return file as byte[]
     */

    public byte[] getFile(String fileUri) {
        byte[] image;
        File file = new File(fileUri);
        // The length is cast to int, and the whole file is read in a single call into an array of
        // that size.
        int size = (int) file.length();
        Log.d(TAG, "Reading file size: " + size);
        image = new byte[size];
        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
            int read = buf.read(image, 0, image.length);
            if (read != image.length) {
                throw new IOException("File size mismatch");
            }
        } catch (IOException e) {
            // On an IOException, including the size mismatch above, the trace is printed and the
            // array is still returned with whatever bytes were read.
            e.printStackTrace();
        }
        return image;
    }


    /**
     * Fire-and-forget. Success is reported later through onCharacteristicWrite to the serial
     * connection. Only UUIDs stored by onServicesDiscovered are found; any other is skipped.
     */
    public void writeCharacteristic(final UUID charUUID, final byte[] value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Setting the value and starting the write happen in one runnable, so no other
                // posted write can run between them.
                if (mBluetoothGatt != null) {
                    BluetoothGattCharacteristic characteristic = characteristics.get(charUUID);
                    if (characteristic != null) {
                        characteristic.setValue(value);
                        if (mBluetoothGatt.writeCharacteristic(characteristic) == false) {
                            Log.e(TAG, "Characteristic not written correctly");
                        }
                    }
                } else {
                    Log.e(TAG, "No blueteoth GATT to write writeCharacteristic");
                }
            }
        });
    }

    /**
     * Looks up the characteristic in the discovered map, then the descriptor by UUID on it; an
     * unknown charUUID is skipped silently, and success is reported later through
     * onDescriptorWrite.
     */
    public void writeDescriptor(final UUID charUUID, final UUID descUUID, final byte[] value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null) {
                    BluetoothGattCharacteristic cha = characteristics.get(charUUID);
                    if (cha != null) {
                        BluetoothGattDescriptor descriptor = cha.getDescriptor(descUUID);
                        descriptor.setValue(value);
                        if (mBluetoothGatt.writeDescriptor(descriptor) == false) {
                            Log.e(TAG, "Descriptor not written correctly");
                        }
                    }
                } else {
                    Log.e(TAG, "No bluetooth GATT to write descriptor");
                }
            }
        });
    }

    public void requestHighPriority() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted like the writes, so the priority change takes effect after any writes
                // already queued; with no GATT, only an error is logged.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                } else {
                    Log.e(TAG, "No bluetooth GATT to request high priotity");
                }
            }
        });
    }

    public void requestNormalPriority() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                } else {
                    Log.e(TAG, "No bluetooth GATT to request normal priority");
                }
            }
        });
    }

    @Override
    public void discover() throws InterruptedException{
        // Clears a permit that an earlier onServicesDiscovered may have left.
        discoverLock.drainPermits();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no GATT nothing is requested, so the wait below simply times out.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
            }
        });
        // Waits up to 3 seconds; on timeout the unit's connection is told it disconnected, and the
        // method still returns normally, so callers cannot tell the outcome from the return.
        if (!discoverLock.tryAcquire(3, TimeUnit.SECONDS)) {
            Log.e(TAG, "Could not discover services");
            if (unit.getConnection() != null) {
                unit.getConnection().disconnected();
            }
        } else {
            Log.e(TAG, "Discovered services");
        }
    }

    public void close() throws InterruptedException {
        Log.e(TAG, "Closed called");
        // close() runs in two posted phases, disconnect and then close, each with a 300 ms wait
        // and a fallback done directly on the calling thread.
        final Semaphore s = new Semaphore(0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Disconnected");
                try {
                    // connect() may have registered the receiver; the catch covers the case where
                    // the system no longer has it registered.
                    if (receiver != null) {
                        ctx.unregisterReceiver(receiver);
                    }
                } catch (IllegalArgumentException e) {
                    // receiver was not registered
                }
                // Resetting to null lets the next connect() register a fresh receiver.
                receiver = null;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
                s.release();
            }
        });
        // If the main thread has not run the first phase within 300 ms, the disconnect is done
        // here on the calling thread instead.
        if (s.tryAcquire(300, TimeUnit.MILLISECONDS) == false) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
            Log.e(TAG, "Forced Disconnected");
        }
        // Pause between disconnect and close so the stack can process the disconnect first.
        Thread.sleep(300);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Gatt Closed");
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = null;
                // Emptying the map makes later writes skip until a new discovery refills it.
                characteristics.clear();
                s.release();
            }
        });
        // Same 300 ms fallback for the close phase, done on the calling thread when the handler is
        // late.
        if (s.tryAcquire(300, TimeUnit.MILLISECONDS) == false) {
            Log.e(TAG, "Gatt forced closed");
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            mBluetoothGatt = null;
            characteristics.clear();
        }

        // Final 500 ms pause before close() returns, which also delays each connect() retry that
        // calls it.
        Thread.sleep(500);
    }

    public boolean getEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public boolean pair() throws InterruptedException {
        // Starts discovery at once, then 1 second later creates the bond and cancels discovery;
        // the permit comes from the receiver registered by connect().
        pairingLock = new Semaphore(0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Start discovery Munit Bond");
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
        });
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.getAddress());
                device.createBond();
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                Log.d(TAG, "create Bond");
            }
        }, 1000);

        Log.d(TAG, "Pairing - waiting");
        // Waits up to 5 seconds for one permit and returns false on timeout.
        boolean success = pairingLock.tryAcquire(1, 5, TimeUnit.SECONDS);
        Log.d(TAG, "Pairing - waiting finished");
        return success;
    }

    public void unpair() throws InterruptedException {
        // Blocks the caller until the posted runnable has tried to remove the bond; any failure
        // there is only logged.
        final Semaphore unlock = new Semaphore(0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Removing Munit Bond");
                try {
                    Method m;
                    if (unit.getAddress() != null) {
                        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.getAddress());
                        // removeBond is looked up by reflection on the device's runtime class and
                        // invoked with no arguments.
                        m = d.getClass().getMethod("removeBond", (Class[]) null);
                        m.invoke(d, (Object[]) null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Removing bond failed: " + e.getMessage(), e);
                }
                unlock.release();
            }
        });
        unlock.acquire();
    }

    public boolean byPassPairing() {
        return false;
    }

    private void reset() {
        // Disables the adapter now and re-enables it 5 seconds later; the flag is cleared just
        // before enabling.
        if (!isResetting) {
            isResetting = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter.getDefaultAdapter().disable();
                }
            });
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isResetting = false;
                    BluetoothAdapter.getDefaultAdapter().enable();
                }
            }, 5000);
        }
    }

    @Override
    public void connect() throws InterruptedException {
        Log.d(TAG, "Connect called");
        // Retries until a connected callback arrives; the loop exits only on success or when an
        // InterruptedException is thrown.
        boolean connected = false;
        while (!connected) {
            // Drops a permit left by an earlier attempt so this wait needs a new callback.
            connLock.drainPermits();
            mHandler.post(new Runnable() {
                @SuppressLint("WrongConstant")
                @Override
                public void run() {
                    IntentFilter intentF = new IntentFilter();
                    intentF.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                    intentF.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                    // Registered at most once across retries; close() sets receiver to null, so
                    // after a failed attempt the next one registers again.
                    if (receiver == null) {
                        receiver = new PassKeyPairingReciever();
                        ctx.registerReceiver(receiver, intentF);
                    }
                }
            });
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice device = mBluetoothManager.getAdapter().getRemoteDevice(unit.getAddress());
                    // autoConnect is true, so the stack keeps waiting for the device instead of
                    // failing fast; the stored GATT is the one the callbacks compare against.
                    mBluetoothGatt = device.connectGatt(ctx, true, mGattCallback);
                }
            });
            // Waits up to 20 minutes for the connected callback; on timeout the link is closed and
            // the loop retries after 5 seconds.
            connected = connLock.tryAcquire(1, 20, TimeUnit.MINUTES);
            if (!connected) {
                Log.e(TAG, "Failed to connect, retrying");
                close();
                Thread.sleep(5000);
            }
        }
    }


    /**
     * Handles both pairing requests and bond changes, but only for the unit's own address,
     * compared case-insensitively.
     */
    protected class PassKeyPairingReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); // device

                // Checking if this is the device we have initiated.
                if (device.getAddress().equalsIgnoreCase(unit.getAddress()) == false) {
                    Log.d(TAG, "Ignoring device");
                    return;
                }

                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equalsIgnoreCase(intent.getAction())) {
                    Log.d(TAG, "Bonding: Getting the key");
                    // The fallback of 100 applies when the extra is missing, and it never matches
                    // the confirmation case below.
                    int pairType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 100);
                    // 4: the passkey is displayed and has to be confirmed on the unit
                    if (pairType == 4) {
                        Log.d(TAG, "Bonding: Pass key confirmation");
                        int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0);
                        Log.v(TAG, "Bonding: Found pairing key");
                        if (unit.getCommandExecutor() != null) {
                            // The JSON is built by concatenation; org.json parses the unquoted key
                            // and single-quoted name leniently, and a parse failure lands in the
                            // catch at the end.
                            unit.getCommandExecutor().executeCommand("BlueSetKey", new JSONObject(" { key: " + pairingKey + ", name: '" + DeviceName.getDeviceName() + "'}"));
                        }
                    }
                }

                if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                    int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                    int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                    Log.d(TAG, "Bonding:  state changed: " + state + " previous:" + previousState);
                    // Only a completed bonding releases pair(); a null lock is just logged.
                    if (previousState == BluetoothDevice.BOND_BONDING && state == BluetoothDevice.BOND_BONDED) {
                        Log.d(TAG, "Releasing pairing lock");
                        if (pairingLock != null) {
                            pairingLock.release();
                        } else {
                            Log.d(TAG, "pairing lock");
                        }
                    }
                    if (previousState == BluetoothDevice.BOND_BONDED && state == BluetoothDevice.BOND_NONE) {
                        Log.d(TAG, "Bond state removed");
                        // A lost bond is reported as an encryption error unless the unit is
                        // currently pairing.
                        if ((unit.getConnection() != null) && (unit.isPairing() == false)) {
                            unit.getConnection().encryptionError();
                        }
                    }

                }
            } catch (JSONException e) {
                Log.e(TAG, "String json exception");
            }
        }
    }

    private class MBlueBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i(TAG, "Connection state: " + newState + " status: " + status);
            // Callbacks from a GATT that close() closed or connect() replaced are ignored, so they
            // cannot release locks for the current link.
            if (gatt != mBluetoothGatt) {
                Log.e(TAG, "Callback: Gatt not the same");
            } else {
                // Status 133 triggers an adapter reset without releasing connLock, so connect()
                // keeps waiting or times out and retries.
                if (status == 133) {
                    Log.e(TAG, "******Error 133");
                    reset();

                } else {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Set before releasing the lock so a later disconnect is known to follow a
                        // real connection.
                        isConnected = true;
                        Log.d(TAG, "Callback: connected");
                        connLock.release();
                        Log.d(TAG, "Callback: connected finished");
                    }
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d(TAG, "Callback: closed");
                        // A disconnect is forwarded only after a connected state, so failed
                        // attempts and repeated disconnect callbacks produce no notification.
                        if ((unit.getConnection() != null) && (isConnected == true)) {
                            isConnected = false;
                            unit.getConnection().disconnected();
                        }
                        Log.d(TAG, "Callback: disconnected finished");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            Log.d(TAG, "Services discovered, status: " + status);
            // Services of a GATT replaced or closed by close() are ignored.
            if (gatt != mBluetoothGatt) {
                Log.e(TAG, "Services gatt not the same");
                return;
            }
            Log.d(TAG, "Services Discovered");

            // Logs every service, characteristic and descriptor for diagnostics; nothing here is
            // stored.
            for (BluetoothGattService ser : gatt.getServices()) {            // Loops through available Services.
                Log.i(TAG, "Bluetooth Service - " + ser.getUuid().toString());
                for (BluetoothGattCharacteristic ch : ser.getCharacteristics()) {
                    Log.i(TAG, "Bluetoooth Char - " + ch.getUuid().toString());
                    for (BluetoothGattDescriptor desc : ch.getDescriptors()) {
                        Log.i(TAG, "Bluetoooth Desc - " + desc.getUuid().toString());
                    }
                }
            }

            BluetoothGattService service = mBluetoothGatt.getService(MBlueSerialConnection.SPPLE_SERVICE);
            // Without the serial service, discoverLock is not released and discover() times out
            // after 3 seconds.
            if (service == null) {
                Log.e(TAG, "Not connected to an mblue device");
            } else {
                BluetoothGattCharacteristic rxCredits = service.getCharacteristic(MBlueSerialConnection.RX_CREDITS_STR);
                BluetoothGattCharacteristic txCredits = service.getCharacteristic(MBlueSerialConnection.TX_CREDITS_STR);
                BluetoothGattCharacteristic rxPort = service.getCharacteristic(MBlueSerialConnection.RX_PORT_STR);
                BluetoothGattCharacteristic txPort = service.getCharacteristic(MBlueSerialConnection.TX_PORT_STR);
                characteristics.put(MBlueSerialConnection.RX_CREDITS_STR, rxCredits);
                characteristics.put(MBlueSerialConnection.TX_CREDITS_STR, txCredits);
                characteristics.put(MBlueSerialConnection.RX_PORT_STR, rxPort);
                characteristics.put(MBlueSerialConnection.TX_PORT_STR, txPort);
                // In Android this only turns on local delivery of notifications for these two
                // characteristics; their changes then arrive in onCharacteristicChanged.
                gatt.setCharacteristicNotification(txCredits, true);
                gatt.setCharacteristicNotification(rxPort, true);

                // The connection-parameter characteristic comes from a second service and is
                // stored under its own UUID.
                service = mBluetoothGatt.getService(MBlueSerialConnection.CON_UUID);
                BluetoothGattCharacteristic connChar = service.getCharacteristic(MBlueSerialConnection.CON_UUID_PARAM);
                characteristics.put(MBlueSerialConnection.CON_UUID_PARAM, connChar);

                // Released only after all five map entries are stored, so writes issued after
                // discover() returns can find them.
                discoverLock.release();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A failed write is only logged, and the serial connection gets no call for it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Callback: Characteristic failed " + characteristic.getUuid() + " Data: " + Helper.dataToHex(characteristic.getValue()));
            } else {
                if (unit.getSerialConnection() != null) {
                    unit.getSerialConnection().cararcteristicWrote();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Callback: Descriptor: Error writing GATT Descriptor: " + descriptor.getUuid() + " Data: " + Helper.dataToHex(descriptor.getValue()));
            } else {
                // Only successful descriptor writes reach the serial connection.
                if (unit.getSerialConnection() != null) {
                    unit.getSerialConnection().discriptorWrote();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Every notification is forwarded with its UUID and value, and the serial connection
            // tells the streams apart by UUID.
            if (unit.getSerialConnection() != null) {
                unit.getSerialConnection().cararcteristicChanged(characteristic.getUuid(), characteristic.getValue());
            }
        }

    }

}
