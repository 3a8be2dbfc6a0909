/*
 * Turns a command name and its JSON arguments into a command code and a little-endian payload,
 * then hands them with the HMAC bytes to MoManager's private writePacket by reflection. The JSON
 * reply is decoded by the code that was sent. An unknown name never reaches writePacket and comes
 * back as the not-supported error, and a reply whose command differs from the code sent becomes
 * the unknown-error object. JSON and runtime failures are returned as an error object with code
 * 255 rather than thrown. No state is kept between calls, and the exec-command table is fixed when
 * the class loads.
 */
package com.rennenix.stubs;

import android.os.Build;

import com.rennenix.moride.Helpers;
import com.rennenix.moride.UnsignedByteBuffer;
import com.rennenix.moride.datatypes.MBusErrorCode;
import com.rennenix.moride.service.ble.managers.MoManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for libmg-cmds-android, the maker's native command codec, which is not to be had: a Robolectric shadow
 * of MoManager (bind it with {@code @Config(shadows = ShadowMoManager.class)}) that skips the library load and
 * implements nativeExecuteCommand. Each command name is encoded into an M-Bus command code and payload (codes as in
 * munitbluelibs MBusCommand and MBusExecCommandType), sent through the manager's writePacket(serial, command,
 * payloadHex, hmac), and the unit's reply decoded into the keys the callers read. Error packets (command 0xFF)
 * come back as {"error": name, "code": n}; 0xFF with code 0x01 is the OK acknowledgement.
 */
@Implements(MoManager.class)
public class ShadowMoManager {
    private static final int ERROR = 0xFF;
    private static final int BLUE_GET_VERSION = 0x00;
    private static final int BLUE_SET_CLOCK = 0x04;
    private static final int BLUE_GET_EVENTS = 0x05;
    private static final int BLUE_GET_BUS_NODES = 0x0C;
    private static final int BLUE_SET_WATCHED_PIDS = 0x0F;
    private static final int BLUE_PING = 0x12;
    private static final int BLUE_PAIRING_CODE = 0x13;
    private static final int BUS_NODE_EXEC_CMD = 0x8D;
    /** V4 only: the signed pairing steps (the unit's pairing info; the pair request carrying the HMAC). */
    private static final int BLUE_GET_PAIRING_INFO = 0x20;
    private static final int BLUE_PAIR = 0x21;
    /** The first PID slot blueSetPidMonitor sets: slots 0..2 are STATUS, DATA1 and DATA2. */
    private static final int FIRST_PID_SLOT = 3;

    /** busNodeExec command names and their MBusExecCommandType codes. */
    private static final Map<String, Integer> EXEC_COMMANDS = new HashMap<>();

    static {
        EXEC_COMMANDS.put("busNodeExecKeylessGo", 0x0001);
        EXEC_COMMANDS.put("busNodeExecInputLED", 0x0002);
        EXEC_COMMANDS.put("busNodeExecOutputLED", 0x0003);
        EXEC_COMMANDS.put("busNodeExecSetOutputs", 0x0004);
        EXEC_COMMANDS.put("busNodeExecLoadCalibration", 0x0008);
        EXEC_COMMANDS.put("busNodeExecKeylessKill", 0x0009);
        EXEC_COMMANDS.put("busNodeExecPing", 0x000A);
        EXEC_COMMANDS.put("busNodeExecExitSetup", 0x000B);
        EXEC_COMMANDS.put("busNodeExecSetOdo", 0x000F);
    }

    @RealObject
    private MoManager realObject;

    @Implementation
    protected static void __staticInitializer__() {
        // in place of System.loadLibrary("mg-cmds-android")
    }

    @Implementation
    protected String nativeExecuteCommand(String command, String hmac, String payloadJson) {
        try {
            JSONObject args = new JSONObject(payloadJson);
            byte[] hmacBytes = hmac == null || hmac.isEmpty() ? new byte[0] : Helpers.hexToData(hmac);
            long serial = 0;
            int code;
            ByteBuffer payload = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
            switch (command) {
                case "blueGetVersion":
                    code = BLUE_GET_VERSION;
                    break;
                case "blueGetBusNodes":
                    code = BLUE_GET_BUS_NODES;
                    break;
                case "blueSetClock":
                    code = BLUE_SET_CLOCK;
                    putClock(payload, Calendar.getInstance());
                    break;
                case "blueGetEvents":
                    code = BLUE_GET_EVENTS;
                    UnsignedByteBuffer.putUnsignedShort(payload, args.optInt("startNumber", 0));
                    break;
                case "bluePing":
                    code = BLUE_PING;
                    if (args.has("enabled")) {
                        UnsignedByteBuffer.putUnsignedByte(payload, args.getBoolean("enabled") ? 1 : 0);
                        payload.put((byte) args.optInt("range", 0));
                    }
                    break;
                case "blueSetPidMonitor":
                    code = BLUE_SET_WATCHED_PIDS;
                    for (int slot = FIRST_PID_SLOT; args.has("pid_serial_" + slot) && args.has("pid_data_type_" + slot); slot++) {
                        UnsignedByteBuffer.putUnsignedInt(payload, args.getLong("pid_serial_" + slot));
                        UnsignedByteBuffer.putUnsignedShort(payload, args.getInt("pid_data_type_" + slot));
                    }
                    break;
                case "blueSetPairingCode":
                    code = BLUE_PAIRING_CODE;
                    UnsignedByteBuffer.putUnsignedInt(payload, args.getLong("pairingCode"));
                    byte[] name = Arrays.copyOf(args.optString("name", String.valueOf(Build.MODEL))
                            .getBytes(StandardCharsets.US_ASCII), 24);
                    payload.put(name);
                    break;
                case "blueGetPairingInfo":
                    code = BLUE_GET_PAIRING_INFO;
                    break;
                case "bluePair":
                    code = BLUE_PAIR;
                    break;
                default:
                    if (!EXEC_COMMANDS.containsKey(command)) {
                        return decodeError(new JSONObject(errorPacket("errorPacketNotSupported"))).toString();
                    }
                    code = BUS_NODE_EXEC_CMD;
                    serial = args.getLong("serialNumber");
                    UnsignedByteBuffer.putUnsignedShort(payload, EXEC_COMMANDS.get(command));
                    if (args.has("mask")) {
                        UnsignedByteBuffer.putUnsignedShort(payload, Integer.parseInt(args.getString("mask"), 16));
                        UnsignedByteBuffer.putUnsignedShort(payload, Integer.parseInt(args.getString("values"), 16));
                    }
                    if (args.has("odo")) {
                        UnsignedByteBuffer.putUnsignedInt(payload, Long.parseLong(args.getString("odo")));
                    }
            }
            String payloadHex = Helpers.dataToHex(Arrays.copyOf(payload.array(), payload.position()));
            JSONObject reply = new JSONObject(writePacket((int) serial, (char) code, payloadHex, hmacBytes));
            return decode(code, reply).toString();
        } catch (JSONException | RuntimeException e) {
            return "{\"error\":\"" + e.getClass().getSimpleName() + "\",\"code\":255}";
        }
    }

    private String writePacket(int serial, char command, String payloadHex, byte[] hmac) {
        try {
            Method write = MoManager.class.getDeclaredMethod("writePacket", int.class, char.class, String.class, byte[].class);
            write.setAccessible(true);
            return (String) write.invoke(realObject, serial, command, payloadHex, hmac);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String errorPacket(String name) {
        try {
            java.lang.reflect.Field field = MoManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putClock(ByteBuffer payload, Calendar now) {
        UnsignedByteBuffer.putUnsignedByte(payload, now.get(Calendar.SECOND));
        UnsignedByteBuffer.putUnsignedByte(payload, now.get(Calendar.MINUTE));
        UnsignedByteBuffer.putUnsignedByte(payload, now.get(Calendar.HOUR_OF_DAY));
        UnsignedByteBuffer.putUnsignedByte(payload, now.get(Calendar.DAY_OF_WEEK));
        UnsignedByteBuffer.putUnsignedByte(payload, now.get(Calendar.DAY_OF_MONTH));
        UnsignedByteBuffer.putUnsignedByte(payload, now.get(Calendar.MONTH));
        UnsignedByteBuffer.putUnsignedShort(payload, now.get(Calendar.YEAR));
    }

    /** The unit's reply as the callers read it: the decoded payload, {} for an OK acknowledgement, or an error. */
    private static JSONObject decode(int code, JSONObject reply) throws JSONException {
        int command = reply.optInt("command", ERROR);
        if (command == ERROR) {
            return decodeError(reply);
        }
        if (command != code) {
            return error(MBusErrorCode.ERROR_CODE_UNKOWN_ERROR.value());
        }
        ByteBuffer bb = ByteBuffer.wrap(Helpers.hexToData(reply.optString("payload", ""))).order(ByteOrder.LITTLE_ENDIAN);
        JSONObject result = new JSONObject();
        switch (code) {
            case BLUE_GET_VERSION: {
                result.put("version", version(UnsignedByteBuffer.getUnsignedShort(bb)));
                UnsignedByteBuffer.getUnsignedShort(bb); // bootloader version
                result.put("sapSerialNumber", UnsignedByteBuffer.getUnsignedInt(bb));
                result.put("serialNumber", UnsignedByteBuffer.getUnsignedInt(bb));
                UnsignedByteBuffer.getUnsignedShort(bb); // device type
                result.put("known", UnsignedByteBuffer.getUnsignedByte(bb) != 0);
                bb.position(bb.position() + 2); // ready to pair, unlocked
                // Optional encryption byte, 1 when not sent
                result.put("encrypted", !bb.hasRemaining() || UnsignedByteBuffer.getUnsignedByte(bb) != 0);
                break;
            }
            case BLUE_GET_BUS_NODES: {
                int count = UnsignedByteBuffer.getUnsignedByte(bb);
                // Units before firmware 7.15 send no node version: 6 bytes a node, else 8
                boolean withVersion = count > 0 && bb.remaining() / count >= 8;
                JSONArray nodes = new JSONArray();
                for (int i = 0; i < count; i++) {
                    JSONObject node = new JSONObject();
                    node.put("serialNumber", UnsignedByteBuffer.getUnsignedInt(bb));
                    node.put("deviceType", UnsignedByteBuffer.getUnsignedShort(bb));
                    node.put("version", version(withVersion ? UnsignedByteBuffer.getUnsignedShort(bb) : 0));
                    nodes.put(node);
                }
                result.put("busNodes", nodes);
                break;
            }
            case BLUE_PING:
                if (bb.hasRemaining()) {
                    result.put("rssi", bb.get());
                }
                break;
            case BLUE_GET_PAIRING_INFO: {
                result.put("serialNumber", UnsignedByteBuffer.getUnsignedInt(bb));
                byte[] nonce = new byte[bb.remaining()];
                bb.get(nonce);
                result.put("nonce", Helpers.dataToHex(nonce));
                break;
            }
        }
        // A signed reply (V4) hands its HMAC on
        if (reply.has("hmac")) {
            result.put("hmac", reply.getString("hmac"));
        }
        return result;
    }

    private static JSONObject decodeError(JSONObject reply) throws JSONException {
        byte[] payload = Helpers.hexToData(reply.optString("payload", "ff"));
        // MBusPacket.toJSON gives a CRC error's code as a number; a code named by its MBusErrorCode constant is read too
        Object named = reply.opt("code");
        int code = named instanceof String ? MBusErrorCode.valueOf((String) named).value()
                : reply.has("code") ? reply.getInt("code") : payload.length > 0 ? payload[0] & 0xFF : ERROR;
        return code == MBusErrorCode.ERROR_CODE_ALL_OK.value() ? new JSONObject() : error(code);
    }

    private static JSONObject error(int code) throws JSONException {
        String name = "ERROR_CODE_" + code;
        for (MBusErrorCode errorCode : MBusErrorCode.values()) {
            if (errorCode.value() == code) {
                name = errorCode.toString();
            }
        }
        return new JSONObject().put("error", name).put("code", code);
    }

    /** A firmware number as the three-part version MoBlueDevice.MoVersion reads: 1402 is "14.0.2". */
    private static String version(int number) {
        return (number / 100) + "." + (number % 100 / 10) + "." + (number % 10);
    }
}
