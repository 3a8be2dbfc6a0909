/*
 * Drives TPS sensors and tour logging through the plugin. Sensors are found by scan, paired,
 * enabled and send readings and alarms; tours come from unit ignition events, from TPS rides with
 * activity and location fixes, and from the page. events filters channel event data by data type,
 * and alarms keeps the alarm events among the pressure events. tourRecords lists the first data
 * type of each tour-log record of a serial and fails on any message sent twice. Tests also check
 * that the service's tables are empty once the records have reached the page.
 */
package com.rennenix.moride.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;

import com.rennenix.moride.service.ble.tps.TirePressureRideManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Moride TPS sensor (M3, M6, M7) and tour-log (M8) jobs, started from the page as cordova.exec. */
public class MorideTpsTourTest extends MorideHostTest {
    private static final String SENSOR = "C0:00:00:00:00:01";
    /**
     * The sensor's address C0:00:00:00:00:01 read as one 48-bit number.
     */
    private static final long SENSOR_SERIAL = 0xC00000000001L;
    private static final String UNIT = "00:11:22:33:44:55";

    @Override
    protected String[] phone() {
        // Adds location on to the base lines; these tests rely on location fixes.
        return new String[] {"permissions-granted", "bluetooth on", "location on"};
    }


    @Test
    public void sensorIsFoundEnabledAndSendsReadingsAndAnAlarm() throws Exception {
        String scan = host.exec("Moride", "startScan", "[]");
        host.run("wait 50");
        host.run("tps address=" + SENSOR + " kind=oem pressure=250");
        // The first scan answer is the sensor, with the serial taken from its address.
        JSONObject found = new JSONObject(messages(scan).get(0));
        assertEquals(SENSOR_SERIAL, found.getLong("serialNumber"));
        assertEquals("tps sensor", found.getString("type"));
        call("stopScan", "[]");
        // A sensor pairs at once: its first answer is already Paired, with no chooser step.
        assertTrue(messages(call("pairDevice", "[{\"id\":0}]")).get(0).contains("\"status\":\"Paired\""));
        assertEquals("{}", messages(call("enableDevice", "[{\"serialNumber\":" + SENSOR_SERIAL + "}]")).get(0));
        // Alarm threshold 200. The later reading of 190 must show both as a plain reading and as
        // exactly one alarm.
        assertEquals("{}", messages(command(SENSOR_SERIAL, "TPSSetAlarmPressure", "{\"pressure\":200}")).get(0));
        assertEquals("{}", messages(command(SENSOR_SERIAL, "TPSSetRideDetectionIndex", "{\"index\":2}")).get(0));
        host.run("tps address=" + SENSOR + " pressure=190");
        host.run("wait 500");
        assertTrue(events("dataTypeTpsPressure").contains("eventNopersistantTpsSensorData 190"));
        assertEquals(List.of("eventTpsSensorAlarm 190"), alarms());
        assertTrue(host.sounds.contains("female_0400_0300"));
        // Events leave no rows in eventDB.
        assertEquals(0, service().eventDB.countOf());
    }

    @Test
    public void anAlarmIsReArmedOnlyAboveItsThreshold() throws Exception {
        pairSensor();
        command(SENSOR_SERIAL, "TPSSetAlarmPressure", "{\"pressure\":200}");
        // Trace with threshold 200: 190 alarms; 205 does not re-arm, so 195 stays silent; 211
        // re-arms, so the last 190 alarms again.
        for (int pressure : new int[] {190, 205, 195, 211, 190}) {
            host.run("tps address=" + SENSOR + " pressure=" + pressure);
            host.run("wait 200");
        }
        assertEquals(List.of("eventTpsSensorAlarm 190", "eventTpsSensorAlarm 190"), alarms());
    }

    @Test
    public void ignitionEventsMakeAnAutomaticTour() throws Exception {
        pairUnit();
        // The unit's events come apart in time: the service stores tour-log records on background tasks that may
        // run side by side, so two records made at the same moment may be stored in either order.
        host.run("munit-event address=" + UNIT + " type=0x000D datatype=0x01C9 value=7");
        host.run("wait 200");
        // From the expected list: 0x000D with 0x01C9 gives StartTour, 0x000D with 0x01C5 gives
        // StartOdo, 0x000E with 0x01C5 gives EndOdo, and 0x000E with 0x01C9 gives EndTour.
        host.run("munit-event address=" + UNIT + " type=0x000D datatype=0x01C5 value=12000");
        // The fix comes after the wait of 5500 and must appear as one GpsLat record between the
        // odometer records.
        host.run("wait 5500");
        host.run("fix lat=48.1 lon=11.5 speed=10");
        host.run("munit-event address=" + UNIT + " type=0x000E datatype=0x01C5 value=12030");
        host.run("wait 200");
        host.run("munit-event address=" + UNIT + " type=0x000E datatype=0x01C9 value=7");
        host.run("wait 500");
        assertEquals(List.of("dataTypeTourlogStartTour", "dataTypeTourlogStartOdo", "dataTypeTourlogGpsLat",
                "dataTypeTourlogEndOdo", "dataTypeTourlogEndTour"), tourRecords(100001));
        // Every record reached the page and none remain in tourLogData.
        assertEquals(0, service().tourLogData.countOf());
    }

    @Test
    public void aPowerUpEndsTheTour() throws Exception {
        pairUnit();
        host.run("munit-event address=" + UNIT + " type=0x000D datatype=0x01C9 value=7");
        host.run("wait 200");
        // A type 0x0001 event ends the open tour with no end-of-ignition event, leaving only start
        // and end records.
        host.run("munit-event address=" + UNIT + " type=0x0001 datatype=0x0000 value=0");
        host.run("wait 500");
        assertEquals(List.of("dataTypeTourlogStartTour", "dataTypeTourlogEndTour"), tourRecords(100001));
    }

    @Test
    public void aTpsRideMakesATourOfTheSensor() throws Exception {
        pairSensor();
        call("setConfiguration", "[{\"tpsTourSecondPointDetectionHoldOff\":3,\"tpsTourActivityTimeoutSpeedDuration\":1}]");
        host.run("tps address=" + SENSOR + " pressure=250");
        // A sensor reading followed by an IN_VEHICLE enter transition starts the ride.
        host.run("activity type=IN_VEHICLE transition=enter");
        host.run("wait 5500");
        host.run("fix lat=48.1 lon=11.5 speed=12");
        // The first fix alone sends nothing to the page.
        assertEquals(List.of(), tourRecords(SENSOR_SERIAL));
        host.run("tps address=" + SENSOR + " pressure=251");
        host.run("fix lat=48.2 lon=11.6 speed=1");
        host.run("fix lat=48.2 lon=11.6 speed=1");
        host.run("wait 500");
        // A second reading and two fixes at speed 1 produce two GpsLat records and then the end of
        // the tour.
        assertEquals(List.of("dataTypeTourlogGpsLat", "dataTypeTourlogGpsLat", "dataTypeTourlogEndTour"),
                tourRecords(SENSOR_SERIAL));
        assertEquals(0, service().tourLogData.countOf());
    }

    @Test
    public void aTpsRideSendsTheFixesKeptBeforeTheSpeedWasValid() throws Exception {
        pairSensor();
        call("setConfiguration", "[{\"tpsTourSecondPointDetectionHoldOff\":3}]");
        host.run("tps address=" + SENSOR + " pressure=250");
        host.run("activity type=IN_VEHICLE transition=enter");
        host.run("wait 5500");
        // A fix at speed 3 sends nothing, even after the next reading.
        host.run("fix lat=48.1 lon=11.5 speed=3");
        host.run("tps address=" + SENSOR + " pressure=251");
        host.run("wait 500");
        assertEquals(List.of(), tourRecords(SENSOR_SERIAL));
        host.run("fix lat=48.2 lon=11.6 speed=12");
        host.run("wait 500");
        // Once a fix at speed 12 arrives, the kept fix and the new one are sent together as two
        // GpsLat records.
        assertEquals(List.of("dataTypeTourlogGpsLat", "dataTypeTourlogGpsLat"), tourRecords(SENSOR_SERIAL));
    }

    @Test
    public void shutdownStopsTheScanOfARide() throws Exception {
        pairSensor();
        host.run("activity type=IN_VEHICLE transition=enter");
        host.run("wait 200");
        // During a ride the status shows validDrive, and exactly one BLE scan belongs to the ride
        // manager.
        assertTrue(lastStatus().contains("\"validDrive\":true"));
        assertEquals(1, rideScans());
        host.exec("Moride", "shutdown", "[]");
        host.run("wait 300");
        // Shutdown must stop that scan.
        assertEquals(0, rideScans());
    }

    @Test
    public void aDisabledSensorSendsItsLastReadingNotAgainOnACommand() throws Exception {
        pairSensor();
        host.run("tps address=" + SENSOR + " pressure=240");
        host.run("wait 200");
        call("disableAllDevices", "[]");
        host.run("wait 200");
        // Readings are counted before the command, and the command must not send the disabled
        // sensor's last reading again.
        int readings = events("dataTypeTpsPressure").size();
        command(SENSOR_SERIAL, "TPSSetRideDetectionIndex", "{\"index\":2}");
        host.run("wait 200");
        assertEquals(readings, events("dataTypeTpsPressure").size());
        assertTrue(lastStatus().contains("\"connectionState\":\"STATE_CLOSED\""));
    }

    @Test
    public void aManualTourIsStartedAndStoppedByThePage() throws Exception {
        // The page's id 42 becomes the serial under which the manual tour's records arrive.
        assertEquals("\"OK\"", messages(call("startManualTour", "[{\"id\":42}]")).get(0));
        host.run("wait 5500");
        host.run("fix lat=48.1 lon=11.5 speed=10");
        call("stopManualTour", "[{\"id\":42}]");
        host.run("wait 500");
        // A manual tour sends no start record, only the fix and the end.
        assertEquals(List.of("dataTypeTourlogGpsLat", "dataTypeTourlogEndTour"), tourRecords(42));
        assertEquals(0, service().tourLogData.countOf());
    }

    private void pairSensor() throws Exception {
        // A reading of 250 is played while scanning, so the sensor becomes scan result 0 and is
        // paired; call waits for its first answer.
        host.exec("Moride", "startScan", "[]");
        host.run("wait 50");
        host.run("tps address=" + SENSOR + " kind=oem pressure=250");
        call("stopScan", "[]");
        call("pairDevice", "[{\"id\":0}]");
    }

    /** Scans, pairs the unit (the chooser answered OK) and waits until it is connected. */
    private void pairUnit() throws Exception {
        host.exec("Moride", "startScan", "[]");
        host.run("wait 50");
        host.run("munit name=m.unit+blue address=" + UNIT + " serial=100001");
        call("stopScan", "[]");
        String pairing = host.exec("Moride", "pairDevice", "[{\"id\":0}]");
        await(pairing, "AwaitingAssociation");
        host.run("result ok");
        // Polls the whole channel rather than lastStatus, up to 150 waits of 100.
        for (int i = 0; i < 150 && !String.join("", messages(channel)).contains("STATE_CONNECTED"); i++) {
            host.run("wait 100");
        }
    }

    /** The BLE scans the ride manager runs. */
    private int rideScans() {
        int scans = 0;
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            // Matches by name prefix, so classes nested in TirePressureRideManager count too.
            if (callback.getClass().getName().startsWith(TirePressureRideManager.class.getName())) {
                scans++;
            }
        }
        return scans;
    }

    /** The tour-log records of the serial that reached the page, each once: the first data type of each. */
    private List<String> tourRecords(long serial) throws Exception {
        List<String> records = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String message : messages(channel)) {
            if (message.contains("tourLogData")) {
                // seen.add returns false for an identical message, so a duplicate fails with that
                // message.
                assertTrue("sent twice: " + message, seen.add(message));
                JSONObject record = new JSONObject(message);
                // Records of other serials are skipped, but they are still checked for duplicates.
                if (record.getLong("serialNumber") == serial) {
                    // Only the first entry of data names the record.
                    records.add(record.getJSONObject("tourLogData").getJSONArray("data").getJSONObject(0).getString("dataType"));
                }
            }
        }
        return records;
    }

    private List<String> alarms() throws Exception {
        List<String> alarms = new ArrayList<>();
        for (String event : events("dataTypeTpsPressure")) {
            if (event.startsWith("eventTpsSensorAlarm")) {
                alarms.add(event);
            }
        }
        return alarms;
    }

    /** The events of that data type on the channel: "type value". */
    private List<String> events(String dataType) throws Exception {
        List<String> events = new ArrayList<>();
        for (String message : messages(channel)) {
            if (message.contains("eventData")) {
                JSONObject event = new JSONObject(message).getJSONObject("eventData");
                if (event.getString("dataType").equals(dataType)) {
                    // Each entry reads like "eventTpsSensorAlarm 190".
                    events.add(event.getString("type") + " " + event.getLong("value"));
                }
            }
        }
        return events;
    }

}
