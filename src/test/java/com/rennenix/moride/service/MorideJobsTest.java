/*
 * Runs the plugin's jobs end to end against a V3 unit at UNIT with serial SERIAL, which the host
 * plays from text lines. It covers initialization, the Bluetooth channel, settings, commands,
 * scanning, pairing, events, sounds, PID streaming, keyless go, and enabling and removal. Most
 * tests first go through pairUnit, which scans, stops the scan, pairs through awaitAssociation,
 * answers the companion chooser and waits for STATE_CONNECTED. Assertions read the page's view
 * from callback messages and the service's state from its ORMLite tables.
 */
package com.rennenix.moride.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.rennenix.example.CordovaHost;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Moride jobs (M1-M7, M9-M11, M13, M14) with a stand-in m.unit V3, started from the page as cordova.exec. */
public class MorideJobsTest extends MorideHostTest {
    private static final String UNIT = "00:11:22:33:44:55";
    private static final long SERIAL = 100001;
    /**
     * Callback id of the scan started by pairUnit; set only once pairUnit has run.
     */
    private String scan;


    @Test
    public void initializeStartsBindsAndShowsTheNotification() {
        // Moride1 is read as the id of the initialize call, the first exec made in startService.
        assertEquals("\"OK\"", messages("Moride1").get(0));
        MorideService service = service();
        assertNotNull(service);
        assertTrue(service.isConnectedToPlugin);
        // The test expects the notification under id 1, with the title and text passed to
        // initialize.
        Notification notification = shadowOf((NotificationManager) host.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("m.ride", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Riding", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void initBluetoothStreamsStateAndStatus() throws Exception {
        // These lines follow startService's own bluetooth on. The channel therefore holds the
        // initial state, the empty status, an off and a final on.
        host.run("bluetooth off");
        host.run("bluetooth on");
        List<String> stream = messages(channel);
        // Indexes 0 and 1 come from initBluetooth itself: first the enabled state, then the status
        // with no paired devices.
        assertEquals("{\"enabled\":true}", stream.get(0));
        assertEquals("{\"pairedDevices\":[]}", stream.get(1));
        assertTrue(stream.contains("{\"enabled\":false}"));
        assertEquals("{\"enabled\":true}", stream.get(stream.size() - 1));
        // Every result on the channel keeps its callback, so the page goes on receiving messages
        // on the same id.
        assertTrue(all(channel).stream().allMatch(r -> r.keepCallback));
    }

    @Test
    public void settingsAndLogAreAnswered() throws Exception {
        String config = call("setConfiguration", "[{\"voiceEnabled\":0}]");
        // voiceEnabled 0 must be stored as false in the first row of settingsDB.
        assertEquals(1, new JSONObject(messages(config).get(0)).getInt("success"));
        MorideService service = service();
        assertFalse(service.settingsDB.queryForAll().get(0).isVoiceEnabled());
        String log = call("getLog", "[]");
        host.run("wait 50");
        assertTrue(new JSONObject(messages(log).get(0)).getString("debugLog").contains("Moride service created"));
    }

    @Test
    public void commandsNeedAKnownSerialAndACommand() throws Exception {
        // Three faulty calls: a serial that no unit has, a missing serial, and a missing command.
        String unknown = call("executeCommand", "[{\"serialNumber\":4242,\"command\":\"blueGetVersion\"}]");
        String noSerial = call("executeCommand", "[{\"command\":\"blueGetVersion\"}]");
        String noCommand = call("executeCommand", "[{\"serialNumber\":4242}]");
        host.run("wait 100");
        // An unknown serial is answered with an error object. A missing serial gives an ERROR
        // status, and both missing fields give an Invalid Parameters message.
        assertEquals("{\"error\":\"unknown serial number\"}", messages(unknown).get(0));
        assertEquals(PluginResult.Status.ERROR.ordinal(), all(noSerial).get(0).status);
        assertTrue(messages(noSerial).get(0).contains("Invalid Parameters"));
        assertTrue(messages(noCommand).get(0).contains("Invalid Parameters"));
    }

    @Test
    public void shutdownStopsTheServiceAndUnbinds() throws Exception {
        MorideService service = service();
        // No answer is awaited; after 300 the service must be gone.
        host.exec("Moride", "shutdown", "[]");
        host.run("wait 300");
        assertNull(host.service(MorideService_.class));
        // The instance taken before shutdown keeps its flag, which shows that the plugin
        // connection was dropped.
        assertFalse(service.isConnectedToPlugin);
    }

    @Test
    public void scanFindsTheUnitAndSensorInRangePairsStoresAndConnectsTheUnit() throws Exception {
        // The TPS sensor line plays next to the unit, so the scan lists two devices and pairUnit
        // waits for id 1.
        String pairing = pairUnit("tps address=D0:00:00:00:00:0A kind=oem pressure=230");
        // 228698418577418 is 0xD0000000000A, the sensor's address D0:00:00:00:00:0A read as one
        // 48-bit number.
        assertTrue(String.join("", messages(scan)).contains("\"type\":\"tps sensor\",\"serialNumber\":228698418577418"));
        List<CordovaHost.Result> progress = all(pairing);
        // Progress order: PairingStarted first, then AwaitingAssociation and Calibrating somewhere
        // after it, and Paired last.
        assertTrue(progress.get(0).message.contains("PairingStarted"));
        assertTrue(progress.stream().anyMatch(r -> r.message.contains("AwaitingAssociation")));
        assertTrue(progress.stream().anyMatch(r -> r.message.contains("Calibrating")));
        CordovaHost.Result paired = progress.get(progress.size() - 1);
        assertTrue(paired.message.contains("\"status\":\"Paired\""));
        // Only the final Paired result releases the callback; every earlier step keeps it.
        assertFalse(paired.keepCallback);
        assertTrue(progress.subList(0, progress.size() - 1).stream().allMatch(r -> r.keepCallback));
        MorideService service = service();
        // The unit is stored under its address and keeps the serial it reported.
        assertEquals(SERIAL, service.database.queryForId(UNIT).getSerialNumber());
        assertTrue(lastStatus().contains("STATE_CONNECTED"));
    }

    @Test
    public void cancelPairDeviceEndsThePairing() throws Exception {
        // This test scans on its own instead of using pairUnit, so the pairing can be cancelled
        // while it waits for the chooser.
        String scan = host.exec("Moride", "startScan", "[]");
        host.run("wait 50");
        host.run("munit name=m.unit+blue address=" + UNIT + " serial=" + SERIAL);
        // A unit that has just been found is reported with status Waiting.
        assertTrue(messages(scan).get(0).contains("\"status\":\"Waiting\""));
        String pairing = awaitAssociation();
        String cancel = call("cancelPairDevice", "[]");
        host.run("wait 100");
        // Cancel answers with an empty object, and the pending pairing ends with an Error status.
        assertEquals("{}", messages(cancel).get(0));
        List<String> progress = messages(pairing);
        assertTrue(progress.get(progress.size() - 1).contains("\"status\":\"Error\""));
    }

    @Test
    public void aPairingFailsWhenTheUnitRefusesItsVersion() throws Exception {
        String scan = host.exec("Moride", "startScan", "[]");
        host.run("wait 50");
        host.run("munit name=m.unit+blue address=" + UNIT + " serial=" + SERIAL);
        // Exactly one scan answer, the unit; no stopScan is sent in this test.
        assertEquals(1, messages(scan).size());
        String pairing = awaitAssociation();
        // The unit is set to answer with error code 6 before the chooser OK starts the exchange;
        // the wait of 2000 gives the pairing time to fail.
        host.run("munit-error address=" + UNIT + " code=6");
        host.run("result ok");
        host.run("wait 2000");
        List<CordovaHost.Result> progress = all(pairing);
        CordovaHost.Result last = progress.get(progress.size() - 1);
        assertTrue(last.message.contains("\"status\":\"Error\""));
        assertFalse(last.keepCallback);
        // The error is final: the callback is released and no Paired is ever sent.
        assertFalse(progress.stream().anyMatch(r -> r.message.contains("Paired")));
    }

    @Test
    public void commandsRunOnTheConnectedUnitAndErrorPacketsAnswerWithTheirCode() throws Exception {
        pairUnit();
        String version = command(SERIAL, "blueGetVersion", null);
        String nodes = command(SERIAL, "blueGetBusNodes", null);
        // Mask and values are hex strings; the target 200001 is the bus node that pairUnit gave
        // the unit.
        String exec = command(SERIAL, "busNodeExecSetOutputs", "{\"serialNumber\":200001,\"mask\":\"0003\",\"values\":\"0001\"}");
        String unknown = command(SERIAL, "blueFlyToTheMoon", null);
        // Serial 999 is not a bus node of the unit, so the unit itself answers with an error
        // packet.
        String noNode = command(SERIAL, "busNodeExecSetOutputs", "{\"serialNumber\":999,\"mask\":\"0003\",\"values\":\"0001\"}");
        JSONObject answer = new JSONObject(messages(version).get(0));
        assertEquals(SERIAL, answer.getLong("serialNumber"));
        assertEquals("7.1.5", answer.getString("version"));
        assertEquals(200001, new JSONObject(messages(nodes).get(0)).getJSONArray("busNodes").getJSONObject(0).getLong("serialNumber"));
        assertEquals("{}", messages(exec).get(0));
        // A command name the plugin does not know is answered with code 2.
        assertEquals(2, new JSONObject(messages(unknown).get(0)).getInt("code"));
        // the unit's error packet for a bus node it does not have
        assertEquals("{\"error\":\"ERROR_CODE_OUT_OF_RANGE\",\"code\":5}", messages(noNode).get(0));
    }

    @Test
    public void unitEventsReachTheChannelOnceAreConfirmedAndPlayTheirSoundsInTurn() throws Exception {
        pairUnit();
        // Sound names are built from type and datatype as four lowercase hex digits, e.g. type
        // 0x000A with datatype 0x0103 gives female_000a_0103.
        host.run("munit-event address=" + UNIT + " type=0x0005 datatype=0x0102 value=1");
        host.run("munit-event address=" + UNIT + " type=0x000A datatype=0x0103 value=1");
        host.run("wait 150");
        // the second sound waits for the one that plays
        assertEquals(List.of("female_0005_0102"), host.sounds);
        host.run("wait 500");
        List<String> events = new ArrayList<>();
        for (String message : messages(channel)) {
            if (message.contains("eventData")) {
                events.add(new JSONObject(message).getJSONObject("eventData").getString("type"));
            }
        }
        // Each event reaches the channel exactly once and in order: type 0x0005 as
        // eventMunitOverload and 0x000A as eventMunitLoaddrop.
        assertEquals(List.of("eventMunitOverload", "eventMunitLoaddrop"), events);
        MorideService service = service();
        // After delivery no rows remain in eventDB.
        assertEquals(0, service.eventDB.countOf());
        assertEquals(List.of("female_0005_0102", "female_000a_0103"), host.sounds);
    }

    @Test
    public void theBlinkerSoundsOnceWhileOnAndTheLostPromptFollowsAClosedLink() throws Exception {
        pairUnit();
        // Values are id:value pairs; the first report has id 0 only.
        host.run("munit-pid address=" + UNIT + " values=0:2");
        host.run("wait 500");
        for (int i = 0; i < 3; i++) {
            // The same report, with id 1 at 2, arrives three times 400 apart, yet female_blinker
            // must be heard only once, after female_ready.
            host.run("munit-pid address=" + UNIT + " values=0:2,1:2");
            host.run("wait 400");
        }
        assertEquals(List.of("female_ready", "female_blinker"), host.sounds);
        // munit-away closes the link; within 1000, female_lost must be the latest sound.
        host.run("munit-away address=" + UNIT);
        host.run("wait 1000");
        assertEquals("female_lost", host.sounds.get(host.sounds.size() - 1));
    }

    @Test
    public void watchedPidValuesStream() throws Exception {
        pairUnit();
        // Only the two named PIDs are watched; ids 3 and 4 in the unit's report map to
        // dataTypeSpeed and dataTypeRpm.
        command(SERIAL, "pluginSetPidMonitor", "{\"pids\":[\"dataTypeSpeed\",\"dataTypeRpm\"]}");
        host.run("wait 300");
        host.run("munit-pid address=" + UNIT + " values=3:88,4:4500");
        host.run("wait 200");
        // Each watched value arrives as its own channel message carrying the unit's serial.
        assertTrue(messages(channel).contains("{\"pidData\":{\"dataType\":\"dataTypeSpeed\",\"value\":88},\"serialNumber\":100001}"));
        assertTrue(messages(channel).contains("{\"pidData\":{\"dataType\":\"dataTypeRpm\",\"value\":4500},\"serialNumber\":100001}"));
    }

    @Test
    public void keylessGoRangeIsKeptAndThePingKeepsRunning() throws Exception {
        pairUnit();
        assertEquals("{}", messages(command(SERIAL, "pluginKeylessGoEnabled", null)).get(0));
        assertEquals("{}", messages(command(SERIAL, "pluginSetKeylessRange", "{\"range\":-70}")).get(0));
        // Pings are counted as the unit's log entries equal to "0x12"; more of them must appear
        // over 3100.
        int pings = pings();
        host.run("wait 3100");
        assertTrue(pings() > pings);
        // The range -70 is kept and shows in the status.
        assertTrue(lastStatus().contains("\"keylessRange\":-70"));
    }

    @Test
    public void unitsAreDisabledEnabledAndRemoved() throws Exception {
        pairUnit();
        // disableAllDevices answers "OK" at once; after the wait, the status shows the unit
        // disabled.
        assertEquals("\"OK\"", messages(call("disableAllDevices", "[]")).get(0));
        host.run("wait 300");
        assertTrue(lastStatus().contains("\"enabled\":false"));
        String enabled = call("enableDevice", "[{\"serialNumber\":100001}]");
        host.run("wait 100");
        assertEquals("{}", messages(enabled).get(0));
        assertTrue(lastStatus().contains("\"enabled\":true"));
        // Removal drops the unit from the status and from the database keyed by its address.
        String removed = call("removeDevice", "[{\"serialNumber\":100001}]");
        host.run("wait 100");
        assertEquals("{}", messages(removed).get(0));
        assertEquals("{\"pairedDevices\":[]}", lastStatus());
        MorideService service = service();
        assertNull(service.database.queryForId(UNIT));
    }

    @Test
    public void aTourLogEventKeepsItsDataTypeAndTheStoredUnitSerializes() throws Exception {
        pairUnit();
        // Datatype 0x0401 must arrive on the channel as dataTypeTourLog.
        host.run("munit-event address=" + UNIT + " type=0x0005 datatype=0x0401 value=1");
        host.run("wait 500");
        assertTrue(messages(channel).stream().anyMatch(m -> m.contains("\"dataType\":\"dataTypeTourLog\"")));
        MorideService service = service();
        // Java serialization throws if the stored unit cannot be serialized, and that fails the
        // test.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(service.database.queryForId(UNIT));
    }

    /**
     * Puts the unit (then the other devices of the lines) in range, scans, pairs the unit (the chooser answered OK)
     * and waits until it is connected; the pairing callback id.
     */
    private String pairUnit(String... inRange) throws Exception {
        // nodes= gives the unit one bus node with serial 200001; the other fields of that spec are
        // passed as written.
        host.run("munit name=m.unit+blue address=" + UNIT + " serial=" + SERIAL + " nodes=200001:0x0002:120");
        for (String line : inRange) {
            host.run(line);
        }
        scan = host.exec("Moride", "startScan", "[]");
        // Scan results carry ids from 0. Waiting for an id equal to the number of extra lines
        // means every device was reported; one extra line waits for "id":1.
        await(scan, "\"id\":" + inRange.length);
        // The unit must be the first result, id 0, which awaitAssociation pairs.
        assertTrue(messages(scan).get(0).contains(UNIT));
        assertEquals("{}", messages(call("stopScan", "[]")).get(0));
        String pairing = awaitAssociation();
        // Answers the chooser with OK, then waits up to 100 times 100 for STATE_CONNECTED in the
        // last status.
        host.run("result ok");
        for (int i = 0; i < 100 && !lastStatus().contains("STATE_CONNECTED"); i++) {
            host.run("wait 100");
        }
        return pairing;
    }

    /** Pairs the first unit found until the pairing waits for the companion chooser; the pairing callback id. */
    private String awaitAssociation() throws Exception {
        // Pairs scan result 0 and returns once the pairing reports AwaitingAssociation.
        String pairing = host.exec("Moride", "pairDevice", "[{\"id\":0}]");
        await(pairing, "AwaitingAssociation");
        return pairing;
    }

    private int pings() {
        // find looks the unit up by address, and each log entry is compared with "0x12" by equals.
        return (int) com.rennenix.stubs.MUnitV3.find(UNIT).log.stream().filter("0x12"::equals).count();
    }

}
