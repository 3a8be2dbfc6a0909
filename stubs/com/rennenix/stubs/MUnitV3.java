/*
 * Runs on Robolectric's shadows, so this class plays by hand the bond changes, disconnects and
 * notifications that the Android system and its Bluetooth stack would produce, and it delivers
 * them on the main looper.
 */
package com.rennenix.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.rennenix.moride.Helpers;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an m.unit V3 ("SPP-LE") unit, on Robolectric's Bluetooth shadows. It advertises its name, offers
 * the SPP-LE service (RX/TX credits, RX/TX port) and the connection-parameters service (0x1800/0x2A04), reads the
 * V3 frames the app writes to TX port (serial u32 | flags u8 | length u16 | command u8 | payload | CRC16, little
 * endian, CRC checked with the project's Helpers) and answers each from its own state (identity, bus nodes, event
 * records, RSSI, clock, key, update pages) as RX-port notifications, while the app's credits last. Locked units bond
 * when the app asks (a unit ready to pair): the phone's pairing request (variant 4) goes to the app, whose 0x13 key completes the bond.
 * The per-command answers are in {@link #answer(int, long, ByteBuffer)}.
 */
public class MUnitV3 {
    public static final UUID SPPLE_SERVICE = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
    public static final UUID RX_CREDITS = UUID.fromString("ba04c4b2-892b-43be-b69c-5d13f2195392");
    public static final UUID TX_CREDITS = UUID.fromString("e06d5efb-4f4a-45c0-9eb1-371ae5a14ad4");
    public static final UUID RX_PORT = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57");
    public static final UUID TX_PORT = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3");
    public static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID CONNECTION_PARAMETERS = UUID.fromString("00002a04-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final int OK = 0x01;
    static final int NOT_SUPPORTED = 0x02;
    static final int PACKET_CRC = 0x03;
    static final int OUT_OF_RANGE = 0x05;
    static final int DECRYPT = 0x06;
    static final int TIMESTAMP_RECORD = 0xBFFF;
    static final int EVENTS_PER_PACKET = 4;

    /** Units in range by address. */
    public static final Map<String, MUnitV3> UNITS = new LinkedHashMap<>();

    /** A bus node behind the unit. */
    public static class BusNode {
        public long serial;
        public int type;
        public int version;
        public int inputs;
        public int outputs;
        public long odo;
        public byte[] setup = new byte[16];
        public int updateBytes;
    }

    public String name = "m.unit blue";
    public String address = "00:11:22:33:44:55";
    public long serial = 100001;
    public long sapSerial = 5001;
    public int deviceType = 0x0100;
    public int version = 715;
    public int bootVersion = 100;
    public boolean known = true;
    public boolean readyToPair = true;
    public boolean unlocked = true;
    public int rssi = -60;
    public final List<BusNode> busNodes = new ArrayList<>();
    public final List<byte[]> events = new ArrayList<>();
    public final List<String> log = new ArrayList<>();
    public long passkey = -1;
    public String phoneName;
    public int updatePages;
    public boolean updated;
    /** The next answer is an error packet with this code (0 for none). */
    public int nextError;
    /** The next answer goes out with a broken CRC. */
    public boolean nextCrcBroken;

    protected final Handler main = new Handler(Looper.getMainLooper());
    private final long poweredUp = SystemClock.elapsedRealtime();
    protected BluetoothDevice device;
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback app;
    private BluetoothGattService spple;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<byte[]> outgoing = new ArrayList<>();
    private int credits;
    private int pairingKey;
    private boolean bonding;
    protected boolean newerStack;
    private int newerEventsSent;
    /** Newer stack: the (serial, data type) watched in PID slots 3, 4, ... (blueSetPidMonitor). */
    public final List<long[]> watchedPids = new ArrayList<>();
    private boolean announced;

    public static MUnitV3 find(String address) {
        if (address == null) {
            return UNITS.isEmpty() ? null : new ArrayList<>(UNITS.values()).get(UNITS.size() - 1);
        }
        return UNITS.get(address.toUpperCase());
    }

    /** Puts the unit in range: its name is advertised and a connection reaches it. */
    public void inRange() {
        UNITS.put(address.toUpperCase(), this);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        Advertiser.advertise(device, advert(), rssi);
    }

    /** The advert: flags and the complete local name. */
    protected byte[] advert() {
        // The advert is 5 bytes plus the name, so the default "m.unit blue" gives 16 bytes. A real
        // legacy advert holds at most 31 bytes, so a name over 26 bytes could not go on air, yet
        // it passes here.
        byte[] nameBytes = name.getBytes();
        ByteBuffer advert = ByteBuffer.allocate(3 + 2 + nameBytes.length);
        advert.put(new byte[] {2, 1, 6, (byte) (nameBytes.length + 1), 9}).put(nameBytes);
        return advert.array();
    }

    /** Takes the unit out of range: no more adverts, the link drops. */
    public void outOfRange() {
        UNITS.remove(address.toUpperCase());
        Advertiser.stop(device);
        shadowOf(device).setGattConnectionInterceptor(g -> { });
        if (gatt != null) {
            BluetoothGatt dropped = gatt;
            gatt = null;
            // This is reported with GATT_SUCCESS; a phone that loses the link to a device out of
            // range reports a non-zero status, such as a connection timeout.
            main.post(() -> app.onConnectionStateChange(dropped, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    protected void connected(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        spple = new BluetoothGattService(SPPLE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[] {RX_CREDITS, TX_CREDITS, RX_PORT, TX_PORT}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            spple.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        BluetoothGattService gap = new BluetoothGattService(GAP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic parameters = new BluetoothGattCharacteristic(CONNECTION_PARAMETERS,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        parameters.setValue(new byte[] {6, 0, 12, 0, 0, 0, (byte) 0xF4, 1});
        gap.addCharacteristic(parameters);
        shadow.addDiscoverableService(spple);
        shadow.addDiscoverableService(gap);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        received.reset();
        outgoing.clear();
        credits = 0;
        main.post(() -> {
            if (gatt == connection) {
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /** The app's callback seen through the unit: each write reaches the unit after the app got its callback. */
    protected class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            app.onCharacteristicWrite(g, characteristic, status);
            if (g == gatt) {
                written(characteristic, value);
            }
        }
    }

    /** A write of the app reached the unit. */
    protected void written(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic.getUuid().equals(RX_CREDITS)) {
            noteCredits(value);
            credits += ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
            flush();
        } else if (characteristic.getUuid().equals(TX_PORT)) {
            received.write(value, 0, value.length);
            readFrames();
        }
    }

    private void readFrames() {
        byte[] buffer = received.toByteArray();
        while (buffer.length >= 7) {
            int length = (buffer[5] & 0xFF) | (buffer[6] & 0xFF) << 8;
            if (length < 10 || length > 2047) {
                buffer = new byte[0];
                break;
            }
            if (buffer.length < length) {
                break;
            }
            byte[] frame = Arrays.copyOf(buffer, length);
            buffer = Arrays.copyOfRange(buffer, length, buffer.length);
            ByteBuffer bb = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            long frameSerial = bb.getInt() & 0xFFFFFFFFL;
            bb.get();
            bb.getShort();
            int command = bb.get() & 0xFF;
            int crc = ByteBuffer.wrap(frame, length - 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
            log.add(String.format("0x%02X", command));
            List<byte[]> replies;
            if (Helpers.calculateCrc(Arrays.copyOf(frame, length - 2)) != crc) {
                replies = List.of(error(PACKET_CRC));
            } else if (nextError != 0) {
                replies = List.of(error(nextError));
                nextError = 0;
            } else {
                replies = answer(command, frameSerial, ByteBuffer.wrap(frame, 8, length - 10).slice().order(ByteOrder.LITTLE_ENDIAN));
            }
            for (byte[] reply : replies) {
                if (nextCrcBroken) {
                    nextCrcBroken = false;
                    reply[reply.length - 1] ^= 0x5A;
                }
                send(reply);
            }
        }
        received.reset();
        received.write(buffer, 0, buffer.length);
    }

    /**
     * The unit's answer to one command from the app: the frames it sends back, from its own state. The older
     * stack's commands: 0x00 version, 0x04 clock, 0x05 events (event packets, then the OK ack), 0x0C bus nodes,
     * 0x12 ping, 0x13 key, 0x08/0x0A update; for a bus node 0x84 version, 0x85/0x87/0x89 update, 0x8D exec,
     * 0x8F setup, 0x91 data. Anything else: error NOT_SUPPORTED.
     */
    public List<byte[]> answer(int command, long nodeSerial, ByteBuffer payload) {
        if (command >= 0x80) {
            BusNode node = node(nodeSerial);
            return node == null ? List.of(error(OUT_OF_RANGE)) : List.of(answerBusNode(command, node, payload));
        }
        if (!unlocked && !isBonded() && command != 0x00 && command != 0x0C && command != 0x13) {
            return List.of(error(DECRYPT));
        }
        if (newerStack && (command == 0x05 || command == 0x0F || command == 0x13)) {
            return answerNewerStack(command, payload);
        }
        switch (command) {
            case 0x00: {
                ByteBuffer reply = buffer(20);
                reply.putShort((short) version).putShort((short) bootVersion).putInt((int) sapSerial).putInt((int) serial)
                        .putShort((short) deviceType).put((byte) (known ? 1 : 0)).put((byte) (readyToPair ? 1 : 0))
                        .put((byte) (unlocked ? 1 : 0)).put((byte) 1);
                return List.of(frame(0, command, reply));
            }
            case 0x0C: {
                ByteBuffer reply = buffer(1 + busNodes.size() * 8);
                reply.put((byte) busNodes.size());
                for (BusNode node : busNodes) {
                    reply.putInt((int) node.serial).putShort((short) node.type);
                    if (version > 714) {
                        reply.putShort((short) node.version);
                    }
                }
                return List.of(frame(0, command, reply));
            }
            case 0x04: {
                int second = payload.get(), minute = payload.get(), hour = payload.get();
                payload.get();
                int day = payload.get(), month = payload.get(), year = payload.getShort();
                ByteBuffer record = buffer(16);
                record.putInt((int) seconds()).putShort((short) TIMESTAMP_RECORD).put((byte) second).put((byte) minute)
                        .put((byte) hour).put((byte) 0).put((byte) day).put((byte) month).putShort((short) year);
                events.add(withCrc(record));
                return List.of(ack());
            }
            case 0x05: {
                int start = payload.getShort() & 0xFFFF;
                List<byte[]> replies = new ArrayList<>();
                for (int i = Math.min(start, events.size()); i < events.size(); i += EVENTS_PER_PACKET) {
                    replies.add(eventPacket(i, Math.min(events.size(), i + EVENTS_PER_PACKET)));
                }
                replies.add(ack());
                return replies;
            }
            case 0x12:
                return List.of(frame(0, command, buffer(1).put((byte) rssi)));
            case 0x13: {
                passkey = payload.getInt() & 0xFFFFFFFFL;
                byte[] nameBytes = new byte[Math.min(24, payload.remaining())];
                payload.get(nameBytes);
                phoneName = new String(nameBytes).trim();
                if (bonding && passkey == pairingKey) {
                    bonded();
                }
                return List.of(ack());
            }
            case 0x08:
                updatePages = Math.max(updatePages, (payload.getShort() & 0xFFFF) + 1);
                return List.of(ack());
            case 0x0A:
                updated = updatePages > 0;
                return List.of(ack());
            default:
                return List.of(error(NOT_SUPPORTED));
        }
    }

    private byte[] answerBusNode(int command, BusNode node, ByteBuffer payload) {
        switch (command) {
            case 0x84:
                return frame(node.serial, command, buffer(2).putShort((short) node.version));
            case 0x85:
            case 0x87:
                node.updateBytes += payload.remaining();
                return ack(node.serial);
            case 0x89:
                return ack(node.serial);
            case 0x8D: {
                int code = payload.getShort() & 0xFFFF;
                if (code == 0x000F) {
                    node.odo = payload.getInt() & 0xFFFFFFFFL;
                } else if (code == 0x0004) {
                    int mask = payload.getShort() & 0xFFFF, values = payload.getShort() & 0xFFFF;
                    node.outputs = (node.outputs & ~mask) | (values & mask);
                }
                return ack(node.serial);
            }
            case 0x8F: {
                node.setup = new byte[payload.remaining()];
                payload.get(node.setup);
                return ack(node.serial);
            }
            case 0x91: {
                int type = payload.getShort() & 0xFFFF;
                switch (type) {
                    case 0x0:
                        return frame(node.serial, command, buffer(2).putShort((short) node.inputs));
                    case 0x1:
                        return frame(node.serial, command, buffer(2).putShort((short) node.outputs));
                    case 0x4:
                        return frame(node.serial, command, buffer(node.setup.length).put(node.setup));
                    case 0x6:
                        return frame(node.serial, command, buffer(4).putInt((int) node.odo));
                    default:
                        return error(NOT_SUPPORTED);
                }
            }
            default:
                return error(NOT_SUPPORTED);
        }
    }

    /** Stores an event record and, while connected, sends it at once as an event packet. */
    public void event(int type, int datatype, long value) {
        ByteBuffer record = buffer(16);
        record.putInt((int) seconds()).putShort((short) type).putShort((short) datatype).putInt((int) value)
                .put((byte) 0).put((byte) 0);
        events.add(withCrc(record));
        if (gatt != null) {
            send(newerStack ? newerEvent(events.size() - 1) : eventPacket(events.size() - 1, events.size()));
        }
    }

    /** Sends watched PID values (position, value) as a 0x10 packet. */
    public void pidData(int[][] values) {
        ByteBuffer data = buffer(values.length * 3);
        for (int[] value : values) {
            data.put((byte) value[0]).putShort((short) value[1]);
        }
        send(frame(0, 0x10, data));
    }

    private byte[] eventPacket(int from, int to) {
        ByteBuffer payload = buffer(2 + (to - from) * 16);
        payload.putShort((short) to);
        for (int i = from; i < to; i++) {
            payload.put(events.get(i));
        }
        return frame(0, 0x05, payload);
    }

    private long seconds() {
        return (SystemClock.elapsedRealtime() - poweredUp) / 1000;
    }

    private BusNode node(long nodeSerial) {
        for (BusNode node : busNodes) {
            if (node.serial == nodeSerial) {
                return node;
            }
        }
        return null;
    }

    private boolean isBonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED && !bonding;
    }

    /**
     * Plays the phone's side of a bond the app asked for (createBond leaves the shadow BONDED without a word): the
     * bond goes back to BONDING, the app gets the pairing request with the passkey to confirm, the unit's 0x13
     * with that key completes it.
     */
    public void watchBond() {
        main.postDelayed(() -> {
            if (!UNITS.containsValue(this)) {
                return;
            }
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                announced = false;
                shadowOf(device).setCreatedBond(true);
            } else if (readyToPair && !bonding && !announced) {
                bonding = true;
                // The key follows from the serial and is always six digits, from 100000 to 999999:
                // serial 100001 gives 100000 + 100001 = 200001. A real pairing draws a fresh
                // random passkey each time.
                pairingKey = 100000 + (int) (serial % 900000);
                // The step back to BONDING is not broadcast, while Android broadcasts every bond
                // state change.
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
                // The app sends the pairing request to itself here; on a phone only the system may
                // send this protected broadcast.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 4)
                        .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, pairingKey));
            }
            watchBond();
        }, 100);
    }

    private void bonded() {
        bonding = false;
        announced = true;
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // This is sent from the app as well; on a phone the bond-state broadcast comes only from
        // the system.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
    }

    /** Sends frames as RX-port notifications, one frame each, while the app's credits cover them. */
    protected void send(byte[] frame) {
        outgoing.add(frame);
        flush();
    }

    private void flush() {
        while (!outgoing.isEmpty() && credits >= outgoing.get(0).length && gatt != null) {
            byte[] frame = outgoing.remove(0);
            credits -= frame.length;
            BluetoothGatt connection = gatt;
            // The app's own RX port characteristic: the newer stack finds its reader by that object
            BluetoothGattCharacteristic port = spple.getCharacteristic(RX_PORT);
            // Delivered on the main looper; on a phone the GATT callbacks arrive on a Bluetooth
            // binder thread unless connectGatt was given a handler.
            main.post(() -> {
                if (connection == gatt) {
                    port.setValue(frame);
                    app.onCharacteristicChanged(connection, port, frame);
                }
            });
        }
    }

    /*
     * The newer stack (com.rennenix.moride) talks to the same unit: it grants 500 credits at the start, takes events
     * as 0x1E packets of one 32-byte record, sets the watched PID slots 3+ with 0x0F and pairs "just works" with
     * pairing code 0 (0x13), after which the unit bonds with the phone.
     */
    private void noteCredits(byte[] value) {
        if ((ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF) == 500) {
            newerStack = true;
        }
    }

    private List<byte[]> answerNewerStack(int command, ByteBuffer payload) {
        switch (command) {
            case 0x05: {
                int start = payload.getShort() & 0xFFFF;
                List<byte[]> replies = new ArrayList<>();
                for (int i = Math.min(start, events.size()); i < events.size(); i++) {
                    if ((ByteBuffer.wrap(events.get(i)).order(ByteOrder.LITTLE_ENDIAN).getShort(4) & 0xFFFF) != TIMESTAMP_RECORD) {
                        replies.add(newerEvent(i));
                    }
                }
                replies.add(ack());
                return replies;
            }
            case 0x0F:
                watchedPids.clear();
                while (payload.remaining() >= 6) {
                    watchedPids.add(new long[] {payload.getInt() & 0xFFFFFFFFL, payload.getShort() & 0xFFFF});
                }
                return List.of(ack());
            default: {
                passkey = payload.getInt() & 0xFFFFFFFFL;
                if (passkey == 0 && unlocked) {
                    Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
                    bonded.add(device);
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
                    // Only the BONDED broadcast follows, 200 ms later; a phone would first also
                    // broadcast the change to BONDING.
                    main.postDelayed(this::bonded, 200);
                } else if (bonding && passkey == pairingKey) {
                    bonded();
                }
                return List.of(ack());
            }
        }
    }

    /** Stored record i as a newer-stack event packet (0x1E): the 32-byte record, byte 29 0xFF until sent once. */
    private byte[] newerEvent(int i) {
        ByteBuffer stored = ByteBuffer.wrap(events.get(i)).order(ByteOrder.LITTLE_ENDIAN);
        java.util.Calendar now = java.util.Calendar.getInstance();
        ByteBuffer record = buffer(32);
        record.put((byte) now.get(java.util.Calendar.SECOND)).put((byte) now.get(java.util.Calendar.MINUTE))
                .put((byte) now.get(java.util.Calendar.HOUR_OF_DAY)).put((byte) now.get(java.util.Calendar.DAY_OF_WEEK))
                .put((byte) now.get(java.util.Calendar.DAY_OF_MONTH)).put((byte) now.get(java.util.Calendar.MONTH))
                .putShort((short) now.get(java.util.Calendar.YEAR)).putInt((int) serial)
                .putShort(stored.getShort(4)).putShort(stored.getShort(6)).putInt(stored.getInt(8))
                .put(new byte[8]).put((byte) 1).put((byte) (i < newerEventsSent ? 1 : 0xFF));
        int crc = Helpers.calculateCrc(Arrays.copyOf(record.array(), 29));
        record.putShort((short) crc);
        newerEventsSent = Math.max(newerEventsSent, i + 1);
        return frame(0, 0x1E, record);
    }

    static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] withCrc(ByteBuffer record) {
        byte[] bytes = record.array();
        int crc = Helpers.calculateCrc(Arrays.copyOf(bytes, 14));
        bytes[14] = (byte) crc;
        bytes[15] = (byte) (crc >> 8);
        return bytes;
    }

    /** One V3 frame: serial u32 | flags u8 | length u16 | command u8 | payload | CRC16 over all before it. */
    public static byte[] frame(long serial, int command, ByteBuffer payload) {
        byte[] data = Arrays.copyOf(payload.array(), payload.position());
        ByteBuffer frame = buffer(10 + data.length);
        frame.putInt((int) serial).put((byte) 0).putShort((short) (10 + data.length)).put((byte) command).put(data);
        frame.putShort((short) Helpers.calculateCrc(Arrays.copyOf(frame.array(), 8 + data.length)));
        return frame.array();
    }

    private static byte[] ack() {
        return ack(0);
    }

    private static byte[] ack(long serial) {
        return frame(serial, 0xFF, buffer(1).put((byte) OK));
    }

    private static byte[] error(int code) {
        return frame(0, 0xFF, buffer(1).put((byte) code));
    }
}
