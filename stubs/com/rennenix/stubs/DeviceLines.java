package com.rennenix.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.rennenix.example.CordovaHost;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Script lines that play the stand-in devices and the location fixes (see the README):
 * {@code munit}, {@code munit-event}, {@code munit-pid}, {@code munit-error}, {@code munit-away}, {@code tps},
 * {@code tps-away}, {@code fix}, {@code firmware} (an image file for BlueUpdate), {@code boot} (the phone booted or
 * the app was updated); each is {@code word key=value ...}.
 */
public final class DeviceLines {
    private static long lastFix = Long.MIN_VALUE / 2;

    private DeviceLines() {
    }

    /** Adds the lines to the host; the devices of an earlier run are gone. */
    public static void register() {
        MUnitV3.UNITS.clear();
        TpsSensor.SENSORS.clear();
        Advertiser.clear();
        lastFix = Long.MIN_VALUE / 2;
        CordovaHost.LINES.put("munit", DeviceLines::munit);
        CordovaHost.LINES.put("munit-event", (host, rest) -> {
            Map<String, String> a = args(rest);
            unit(a).event(number(a.get("type")), number(a.getOrDefault("datatype", "0")),
                    Long.decode(a.getOrDefault("value", "0")));
        });
        CordovaHost.LINES.put("munit-pid", (host, rest) -> {
            Map<String, String> a = args(rest);
            String[] entries = a.get("values").split(",");
            int[][] values = new int[entries.length][];
            for (int i = 0; i < entries.length; i++) {
                String[] entry = entries[i].split(":");
                values[i] = new int[] {number(entry[0]), number(entry[1])};
            }
            unit(a).pidData(values);
        });
        CordovaHost.LINES.put("munit-error", (host, rest) -> {
            Map<String, String> a = args(rest);
            MUnitV3 unit = unit(a);
            if (a.containsKey("crc")) {
                unit.nextCrcBroken = true;
            } else {
                unit.nextError = number(a.getOrDefault("code", "2"));
            }
        });
        CordovaHost.LINES.put("munit-away", (host, rest) -> unit(args(rest)).outOfRange());
        CordovaHost.LINES.put("tps", DeviceLines::tps);
        CordovaHost.LINES.put("tps-away", (host, rest) -> {
            Map<String, String> a = args(rest);
            TpsSensor sensor = TpsSensor.find(a.get("address"));
            if (sensor != null) {
                sensor.outOfRange();
            }
        });
        CordovaHost.LINES.put("fix", DeviceLines::fix);
        CordovaHost.LINES.put("firmware", (host, rest) -> {
            Map<String, String> a = args(rest);
            byte[] image = new byte[number(a.getOrDefault("size", "262144"))];
            for (int i = 0; i < image.length; i++) {
                image[i] = (byte) (i * 31 + (i >> 8));
            }
            java.nio.file.Files.write(java.nio.file.Paths.get(a.get("file")), image);
            host.out.println("firmware " + a.get("file") + " " + image.length + " bytes");
        });
        // The app sends these broadcasts to itself here; on a phone only the system may send
        // boot-completed or package-replaced, and an app that tries gets a SecurityException.
        CordovaHost.LINES.put("boot", (host, rest) -> RuntimeEnvironment.getApplication().sendBroadcast(
                new android.content.Intent(rest.trim().equals("replaced") ? android.content.Intent.ACTION_MY_PACKAGE_REPLACED
                        : android.content.Intent.ACTION_BOOT_COMPLETED)));
    }

    private static void munit(CordovaHost host, String rest) {
        Map<String, String> a = args(rest);
        MUnitV3 unit = a.containsKey("address") ? MUnitV3.find(a.get("address")) : null;
        boolean added = unit == null;
        if (added) {
            unit = "v4".equals(a.get("kind")) ? new MUnitV4() : new MUnitV3();
        }
        for (Map.Entry<String, String> e : a.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "name": unit.name = v.replace('+', ' '); break;
                case "address": unit.address = v.toUpperCase(); break;
                case "serial": unit.serial = Long.decode(v); break;
                case "sap": unit.sapSerial = Long.decode(v); break;
                case "type": unit.deviceType = number(v); break;
                case "version": unit.version = number(v); break;
                case "boot": unit.bootVersion = number(v); break;
                case "locked": unit.unlocked = !v.equals("1"); break;
                case "known": unit.known = v.equals("1"); break;
                case "pairing": unit.readyToPair = v.equals("1"); break;
                case "rssi": unit.rssi = Integer.parseInt(v); break;
                case "kind": break;
                case "nonce":
                    if (!(unit instanceof MUnitV4)) {
                        throw new IllegalArgumentException("munit: nonce is for kind=v4");
                    }
                    ((MUnitV4) unit).nonce = v.toLowerCase();
                    break;
                case "nodes":
                    unit.busNodes.clear();
                    for (String node : v.split(",")) {
                        String[] f = node.split(":");
                        MUnitV3.BusNode busNode = new MUnitV3.BusNode();
                        busNode.serial = Long.decode(f[0]);
                        busNode.type = number(f[1]);
                        busNode.version = f.length > 2 ? number(f[2]) : 100;
                        busNode.inputs = f.length > 3 ? number(f[3]) : 0;
                        unit.busNodes.add(busNode);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("munit: unknown key " + e.getKey());
            }
        }
        if (added) {
            unit.inRange();
            unit.watchBond();
        }
        host.out.println("m.unit " + (unit instanceof MUnitV4 ? "V4 " : "") + unit.name + " " + unit.address + " serial "
                + unit.serial + " in range");
    }

    private static void tps(CordovaHost host, String rest) {
        Map<String, String> a = args(rest);
        TpsSensor sensor = TpsSensor.find(a.get("address"));
        if (sensor == null || !a.containsKey("address") && a.containsKey("new")) {
            sensor = new TpsSensor();
        }
        for (Map.Entry<String, String> e : a.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "address": sensor.address = v.toUpperCase(); break;
                case "kind": sensor.fobo = v.equals("fobo"); break;
                case "pressure": sensor.pressure = number(v); break;
                case "temperature": sensor.temperature = number(v); break;
                case "battery": sensor.battery = number(v); break;
                case "rssi": sensor.rssi = Integer.parseInt(v); break;
                case "new": break;
                default:
                    throw new IllegalArgumentException("tps: unknown key " + e.getKey());
            }
        }
        sensor.advertise();
        host.out.println("tps " + sensor.address + " pressure " + sensor.pressure + " temperature "
                + sensor.temperature + " battery " + sensor.battery);
    }

    /** A location fix from GPS, at least 2 s of elapsedRealtime after the one before. */
    private static void fix(CordovaHost host, String rest) {
        Map<String, String> a = args(rest);
        long due = lastFix + 2000 - SystemClock.elapsedRealtime();
        if (due > 0) {
            host.idle(Duration.ofMillis(due));
        }
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(a.getOrDefault("lat", "48.1")));
        location.setLongitude(Double.parseDouble(a.getOrDefault("lon", "11.5")));
        location.setSpeed(Float.parseFloat(a.getOrDefault("speed", "0")));
        location.setAccuracy(Float.parseFloat(a.getOrDefault("accuracy", "5")));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lastFix = SystemClock.elapsedRealtime();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        host.out.println("fix " + location.getLatitude() + "," + location.getLongitude());
    }

    private static MUnitV3 unit(Map<String, String> a) {
        MUnitV3 unit = MUnitV3.find(a.get("address"));
        if (unit == null) {
            throw new IllegalArgumentException("no m.unit in range");
        }
        return unit;
    }

    private static int number(String v) {
        return Integer.decode(v);
    }

    private static Map<String, String> args(String rest) {
        Map<String, String> a = new HashMap<>();
        for (String part : rest.trim().split("\\s+")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            a.put(eq < 0 ? part : part.substring(0, eq), eq < 0 ? "" : part.substring(eq + 1));
        }
        return a;
    }
}
