/*
 * Collects the app's writes to the command-header, HMAC and data characteristics until a command
 * is whole, checks its CRC, and answers it. Pairing commands get the unit's own replies, while the
 * others are repackaged from the frames MUnitV3.answer gives into event indications and response
 * headers. The pending header and the two input buffers are shared across writes and reset on each
 * header write. nonceGiven must be set by a 0x20 request before a 0x21 can succeed. Every
 * notification is posted to the main looper and dropped once the connection object has changed.
 */
package com.rennenix.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.rennenix.moride.Helpers;
import com.rennenix.moride.service.ble.managers.MoUnitV4Manager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an m.unit V4 unit, on Robolectric's Bluetooth shadows. It advertises the V4 service UUID, offers
 * the V4 service (characteristics as in MoUnitV4Manager: command header, HMAC and data writes; response header
 * notification; HMAC and response data reads; event indications; PID notifications), answers MTU requests, reads
 * the 10-byte command header (serial u32 | flags u8, 0x02 = HMAC | payload length u16 | command u8 | CRC16, the
 * header CRC continued over the payload, checked with the project's Helpers), the HMAC and the data the app writes,
 * and answers with the 11-byte response header (… | status u8, 0x01 OK | CRC16) as a notification, the response
 * HMAC (36 bytes, when flagged) and data then waiting in the HMAC and response-data characteristics for the app's
 * reads. The commands it shares with V3 are answered by {@link MUnitV3#answer}; its own are the signed pairing
 * steps: 0x20 pairing info (serial u32 | nonce) and 0x21 pair, accepted only when the request's HMAC is the nonce.
 * Events go out as 32-byte records on the event characteristic, PID values as dataType u16 + value u16.
 */
public class MUnitV4 extends MUnitV3 {
    static final int PAIRING_INFO = 0x20;
    static final int PAIR = 0x21;
    static final int EVENT_RECORD = 0x1E;
    static final int HMAC_SIZE = 36;

    /** The unit's pairing nonce (hex): blueGetPairingInfo reports it, bluePair must carry it as its HMAC. */
    public String nonce = "a1b2c3d4e5f60718";
    /** The unit accepted a signed bluePair: it bonds on the "just works" pairing code 0 from then on. */
    public boolean signedPair;
    private boolean nonceGiven;

    private BluetoothGattService service;
    private byte[] header;
    private final ByteArrayOutputStream hmacIn = new ByteArrayOutputStream();
    private final ByteArrayOutputStream dataIn = new ByteArrayOutputStream();

    public MUnitV4() {
        name = "m.unit v4";
        newerStack = true;
    }

    /** The advert: flags and the complete list of 128-bit service UUIDs, the V4 service. */
    @Override
    protected byte[] advert() {
        ByteBuffer advert = buffer(3 + 2 + 16);
        UUID uuid = MoUnitV4Manager.UUID_MBlueService;
        advert.put(new byte[] {2, 1, 6, 17, 7}).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return advert.array();
    }

    @Override
    protected void connected(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        service = new BluetoothGattService(MoUnitV4Manager.UUID_MBlueService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(shadow, MoUnitV4Manager.UUID_CmdHeader, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(shadow, MoUnitV4Manager.UUID_CmdData, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        add(shadow, MoUnitV4Manager.UUID_Hmac, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
        add(shadow, MoUnitV4Manager.UUID_RespHeader, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(shadow, MoUnitV4Manager.UUID_RespData, BluetoothGattCharacteristic.PROPERTY_READ);
        add(shadow, MoUnitV4Manager.UUID_Evt, BluetoothGattCharacteristic.PROPERTY_INDICATE);
        add(shadow, MoUnitV4Manager.UUID_Pid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new LinkV4());
        header = null;
        main.post(() -> {
            if (gatt == connection) {
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    private void add(ShadowBluetoothGatt shadow, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            shadow.allowCharacteristicNotification(characteristic);
        }
        service.addCharacteristic(characteristic);
    }

    /** The V3 link plus the MTU answer and the reads of the response HMAC and data. */
    private class LinkV4 extends Link {
        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(g, characteristic, value, status);
        }
    }

    @Override
    protected void written(BluetoothGattCharacteristic characteristic, byte[] value) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(MoUnitV4Manager.UUID_CmdHeader)) {
            header = value;
            hmacIn.reset();
            dataIn.reset();
        } else if (uuid.equals(MoUnitV4Manager.UUID_Hmac)) {
            hmacIn.write(value, 0, value.length);
        } else if (uuid.equals(MoUnitV4Manager.UUID_CmdData)) {
            dataIn.write(value, 0, value.length);
        } else {
            return;
        }
        // The command is whole once its payload is in; one without payload after its header (and its HMAC, if flagged)
        ByteBuffer bb = header == null || header.length < 10 ? null : ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if (bb != null && dataIn.size() >= (bb.getShort(5) & 0xFFFF) && ((bb.get(4) & 0x02) == 0 || hmacIn.size() > 0)) {
            command(bb);
        }
    }

    private void command(ByteBuffer bb) {
        header = null;
        long nodeSerial = bb.getInt(0) & 0xFFFFFFFFL;
        int command = bb.get(7) & 0xFF;
        int crc = bb.getShort(8) & 0xFFFF;
        byte[] data = dataIn.toByteArray();
        byte[] hmac = hmacIn.toByteArray();
        log.add(String.format("0x%02X", command));
        if (Helpers.calculateCrcSeeded(data, Helpers.calculateCrc(Arrays.copyOf(bb.array(), 8))) != crc) {
            respond(nodeSerial, command, PACKET_CRC, new byte[0], false);
        } else if (nextError != 0) {
            respond(nodeSerial, command, nextError, new byte[0], false);
            nextError = 0;
        } else if (command == PAIRING_INFO) {
            nonceGiven = true;
            byte[] nonceBytes = Helpers.hexToData(nonce);
            respond(0, command, OK, buffer(4 + nonceBytes.length).putInt((int) serial).put(nonceBytes).array(), true);
        } else if (command == PAIR) {
            signedPair = nonceGiven && Arrays.equals(hmac, Helpers.hexToData(nonce));
            respond(0, command, signedPair ? OK : DECRYPT, new byte[0], signedPair);
        } else if (command == 0x13 && !signedPair) {
            respond(0, command, DECRYPT, new byte[0], false);
        } else {
            // The commands V3 and V4 share: the V3 answer, its frames turned into events and one response
            List<byte[]> frames = answer(command, nodeSerial, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
            for (byte[] frame : frames) {
                ByteBuffer reply = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                int replyCommand = reply.get(7) & 0xFF;
                byte[] payload = Arrays.copyOfRange(frame, 8, frame.length - 2);
                if (replyCommand == EVENT_RECORD) {
                    notify(MoUnitV4Manager.UUID_Evt, payload);
                } else if (replyCommand == 0xFF) {
                    respond(reply.getInt(0) & 0xFFFFFFFFL, command, payload[0] & 0xFF, new byte[0], false);
                } else {
                    respond(reply.getInt(0) & 0xFFFFFFFFL, replyCommand, OK, payload, false);
                }
            }
        }
    }

    /**
     * The response: data and HMAC wait in their characteristics for the app's reads, the header goes out as a
     * notification. Its CRC runs over the 9 bytes before it and on over the data.
     */
    private void respond(long nodeSerial, int command, int status, byte[] payload, boolean signed) {
        ByteBuffer head = buffer(11);
        head.putInt((int) nodeSerial).put((byte) (signed ? 0x02 : 0)).putShort((short) payload.length)
                .put((byte) command).put((byte) status);
        int crc = Helpers.calculateCrcSeeded(payload, Helpers.calculateCrc(Arrays.copyOf(head.array(), 9)));
        if (nextCrcBroken) {
            nextCrcBroken = false;
            crc ^= 0x5A5A;
        }
        head.putShort((short) crc);
        service.getCharacteristic(MoUnitV4Manager.UUID_RespData).setValue(payload);
        if (signed) {
            service.getCharacteristic(MoUnitV4Manager.UUID_Hmac).setValue(sign(payload));
        }
        // A unit takes a moment (at least a connection interval) to answer
        main.postDelayed(() -> notify(MoUnitV4Manager.UUID_RespHeader, head.array()), 20);
    }

    /** The unit's signature of a response: its serial u32 and SHA-256 over its nonce and the data (36 bytes). */
    private byte[] sign(byte[] payload) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Helpers.hexToData(nonce));
            return buffer(HMAC_SIZE).putInt((int) serial).put(digest.digest(payload)).array();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a value as a notification (indication) of one of the unit's characteristics, while connected. */
    private void notify(UUID uuid, byte[] value) {
        BluetoothGatt connection = gatt;
        if (connection == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        main.post(() -> {
            if (connection == gatt) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(connection, characteristic, value);
            }
        });
    }

    /** Events the V3 part sends (0x1E frames of one 32-byte record) go out on the event characteristic. */
    @Override
    protected void send(byte[] frame) {
        if ((frame[7] & 0xFF) == EVENT_RECORD) {
            notify(MoUnitV4Manager.UUID_Evt, Arrays.copyOfRange(frame, 8, frame.length - 2));
        }
    }

    /** Sends PID values, each (data type, value) as one notification of dataType u16 + value u16. */
    @Override
    public void pidData(int[][] values) {
        for (int[] value : values) {
            notify(MoUnitV4Manager.UUID_Pid, buffer(4).putShort((short) value[0]).putShort((short) value[1]).array());
        }
    }
}
