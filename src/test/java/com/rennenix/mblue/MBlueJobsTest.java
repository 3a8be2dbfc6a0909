/*
 * Drives the MBlue Cordova plugin end to end: each test feeds text lines to a CordovaHost (unit
 * and sensor lines, Bluetooth and location switches, plugin calls as "exec MBlue ...", "wait" to
 * let time pass), then checks the JSON results sent back, the sounds played or the state of the
 * service and the MUnitV3 unit. setUp resets static state, starts the host and initializes the
 * plugin; tearDown disconnects the service's devices, shuts the plugin down and closes the host.
 * Most tests first pair unit 100001 by a scan, then send executeCommand calls and poll for their
 * answers with await.
 */
package com.rennenix.mblue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;

import com.rennenix.example.CordovaHost;
import com.rennenix.example.FreshProcess;
import com.rennenix.munitbluelibs.Commands.CommandQueue;
import com.rennenix.munitbluelibs.MBlueSerialConnection;
import com.rennenix.munitbluelibs.MBus.MBusCommand;
import com.rennenix.munitbluelibs.MBus.MBusDataType;
import com.rennenix.munitbluelibs.MBus.MBusErrorCode;
import com.rennenix.munitbluelibs.MBus.MBusEvent;
import com.rennenix.munitbluelibs.MBus.MBusEventType;
import com.rennenix.munitbluelibs.MBus.MBusException;
import com.rennenix.munitbluelibs.MBus.MBusPacket;
import com.rennenix.munitbluelibs.Model.IBlueDevice;
import com.rennenix.munitbluelibs.Model.MBlueConnectionState;
import com.rennenix.munitbluelibs.Model.MBlueDevice;
import com.rennenix.service.AndroidBluetoothDevice;
import com.rennenix.service.GlobalSettings;
import com.rennenix.service.MBlueService;
import com.rennenix.service.MBlueService_;
import com.rennenix.service.plugins.EventAudioPlugin;
import com.rennenix.service.tps.TirePressureSensorData;
import com.rennenix.stubs.MUnitV3;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.cordova.CordovaWebViewImpl;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The MBlue plugin's jobs, run through the example host against the stand-in unit and sensor. */
@RunWith(RobolectricTestRunner.class)
public class MBlueJobsTest {
    /**
     * A new host per test; its results and sounds collect what the plugin sends back.
     */
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        // Must come before the host starts, so the new host finds no static state left from the
        // test before.
        FreshProcess.reset();
        // Host output goes to an in-memory stream no one reads.
        host = new CordovaHost(new PrintStream(new ByteArrayOutputStream()));
        host.start();
        // Every test begins with an initialized plugin; the wait lets the service start before the
        // test body runs.
        run("bluetooth on", "location on", "exec MBlue initialize []", "wait 300");
    }

    @After
    public void tearDown() throws Exception {
        // The process ends: its device connections and their threads end with it
        MBlueService service = (MBlueService) host.service(MBlueService_.class);
        if (service != null) {
            // mUnitConnections is private to the service, so it is read by reflection; a test that
            // already shut the service down leaves nothing to disconnect.
            List<IBlueDevice> devices = ReflectionHelpers.getField(service, "mUnitConnections");
            if (devices != null) {
                devices.forEach(IBlueDevice::disconnect);
            }
        }
        // Waits as long as the shutdown test does before it finds the service gone.
        run("exec MBlue shutdown []", "wait 2200");
        host.close();
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    private boolean answered(String text) {
        synchronized (host.results) {
            // Matches by substring, so a test checks one piece of the JSON; results with a null
            // message are skipped.
            return host.results.stream().anyMatch(r -> r.message != null && r.message.contains(text));
        }
    }

    /** Lets time pass until a result holds the text, for at most the given time. */
    private boolean await(String text, int millis) throws Exception {
        // Steps of 100 ms: a limit of 3000 gives at most 30 waits, stopping at the first result
        // holding the text, and the check after the loop catches one that came in the last wait. A
        // limit under 100 waits not at all.
        for (int i = 0; i < millis / 100 && !answered(text); i++) {
            host.run("wait 100");
        }
        return answered(text);
    }

    private void pairUnit() throws Exception {
        // The unit line gives name, address, serial and a bus node; the scan asks for device type
        // 2, and state 13 for serial 100001 is what counts as paired, awaited for up to 10 s.
        run("munit name=m.unit+blue address=00:11:22:33:44:55 serial=100001 nodes=200001:2:120:5",
                "permission grant", "exec MBlue startScan [{\"deviceType\":2}]");
        assertTrue(await("\"serialNumber\":100001,\"deviceType\":2,\"state\":13", 10000));
    }

    private void command(String name, String args) throws Exception {
        // args is put into the JSON as is, so it must itself be valid JSON such as {}.
        run("exec MBlue executeCommand [{\"gatewaySerialNumber\":100001,\"command\":\"" + name + "\",\"commandArgs\":" + args + "}]");
    }

    @Test
    public void initializeStartsTheServiceShutdownStopsItAndBootStartsIt() throws Exception {
        // setUp already called initialize, so its answer is already there.
        assertTrue(answered("{\"type\":\"init\",\"success\":1}"));
        assertNotNull(host.service(MBlueService_.class));
        run("exec MBlue shutdown []", "wait 2200");
        assertTrue(answered("{\"type\":\"shutdown\",\"success\":1}"));
        assertNull(host.service(MBlueService_.class));
        // A boot broadcast alone starts the service again, with no initialize call from the page.
        run("boot completed", "wait 300");
        assertNotNull(host.service(MBlueService_.class));
    }

    @Test
    public void preScanAsksForLocationServicesThenForLocationPermissions() throws Exception {
        // With location off, preScan shows a dialog first; its Ok opens the location settings
        // screen for a result.
        run("location off", "exec MBlue preScan []");
        assertEquals("You need to enable location services to scan for Bluetooth devices.", dialogMessage());
        run("tap Ok");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(host.activity()).peekNextStartedActivityForResult().intent.getAction());
        // The result comes back while location is still off, so preScan fails and says so in a
        // second dialog.
        run("result ok");
        assertTrue(answered("{\"type\":\"preScan\",\"success\":0}"));
        assertEquals("Failed to enable location settings", dialogMessage());
        // This time location is on before the result comes back, and the two permission requests
        // that follow are granted.
        run("exec MBlue preScan []", "tap Ok", "location on", "result ok", "permission grant", "permission grant");
        assertTrue(answered("{\"type\":\"preScan\",\"success\":1}"));
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when the latest dialog is closed, so the assertion fails on a plain mismatch.
        return dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    @Test
    public void scanPairsTheUnitThenItsCommandsRunAndItIsListed() throws Exception {
        pairUnit();
        // Both commands are queued before either answer is awaited; the version answer must carry
        // deviceType 256 and mspVersion 715, the inputs answer the node's data as hex.
        command("BlueGetVersion", "{}");
        command("BusNodeGetInputs", "{\"serialNumber\":200001}");
        assertTrue(await("\"command\":\"BlueGetVersion\",\"deviceType\":256,\"mspVersion\":715", 3000));
        assertTrue(await("\"command\":\"BusNodeGetInputs\",\"busNodeData\":\"0500\"", 1000));
        run("exec MBlue getBlueDevices []");
        assertTrue(answered("{\"type\":\"status\",\"success\":1,\"data\":[{\"serialNumber\":100001,"));
        // A write for a characteristic not stored (yet) is skipped; the unit still answers
        ((AndroidBluetoothDevice) pairedMBlueDevice().getBluetoothDevice()).writeCharacteristic(UUID.randomUUID(), new byte[] {1});
        // Clears earlier answers so the ping match can only come from the ping sent after that
        // write.
        host.results.clear();
        command("BluePing", "{}");
        assertTrue(await("\"command\":\"BluePing\",\"ping\":60", 2000));
        // Plugin and service talk only to this app
        for (Intent sent : shadowOf(host.app()).getBroadcastIntents()) {
            // Only actions with the service's prefix are checked, and each must name this app's
            // package as its target.
            if (sent.getAction() != null && sent.getAction().startsWith("com.rennenix.service.")) {
                assertEquals(sent.getAction(), host.app().getPackageName(), sent.getPackage());
            }
        }
    }

    @Test
    public void aReloadedPageMayCallPreScanBeforeInitialize() throws Exception {
        // A page load makes the plugins anew; the new page checks for a scan first
        ReflectionHelpers.<CordovaWebViewImpl>getField(host.activity(), "webView").getPluginManager().init();
        // Location is on from setUp, so preScan goes straight to its two permission requests.
        run("exec MBlue preScan []", "permission grant", "permission grant");
        assertTrue(answered("{\"type\":\"preScan\",\"success\":1}"));
    }

    @Test
    public void aStatusRequestBeforeTheServiceSetUpHasRunIsAnswered() throws Exception {
        // The service from setUp is shut down first, so initialize below starts a new one.
        run("exec MBlue shutdown []", "wait 2200");
        List<Runnable> setUp = new ArrayList<>();
        // Background jobs are held in a list instead of run, so getBlueDevices is answered before
        // the service's background set-up has happened.
        BackgroundExecutor.setExecutor(setUp::add);
        try {
            run("exec MBlue initialize []", "wait 300", "exec MBlue getBlueDevices []");
        } finally {
            // The default executor comes back even if a line throws, and the held jobs then run so
            // the service is set up for tearDown.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
            setUp.forEach(Runnable::run);
        }
        // An empty device list is the answer while set-up is held back.
        assertTrue(answered("{\"type\":\"status\",\"success\":1,\"data\":[]}"));
    }

    @Test
    public void anErrorPacketFailsTheCommandABadCrcIsSentAgain() throws Exception {
        pairUnit();
        command("BlueGetVersion", "{}");
        assertTrue(await("\"command\":\"BlueGetVersion\"", 3000));
        // The unit answers the next packet with error code 2, which the plugin reports by the name
        // ERROR_CODE_NOT_SUPPORTED.
        run("munit-error code=2");
        command("BluePing", "{}");
        assertTrue(await("\"success\":0,\"data\":{\"isFinished\":1,\"isError\":1,", 3000));
        assertTrue(answered("Packet error:ERROR_CODE_NOT_SUPPORTED"));
        MUnitV3 unit = MUnitV3.find("00:11:22:33:44:55");
        // Counts the unit's log entries equal to "0x12" before a bad CRC is armed.
        long pings = unit.log.stream().filter("0x12"::equals).count();
        run("munit-error crc");
        command("BluePing", "{}");
        assertTrue(await("\"command\":\"BluePing\",\"ping\":60", 2000));
        // Two more such entries: the send answered with the bad CRC and the send again, which the
        // ping answer then completes.
        assertEquals(pings + 2, unit.log.stream().filter("0x12"::equals).count());
    }

    @Test
    public void anUnknownCommandIsNotAnsweredAndBlueUpdateShowsProgressUntilAFlashError() throws Exception {
        File firmware = firmwareFile();
        pairUnit();
        // An unknown command name is queued ahead of the update; at the end no result may name it.
        command("BlueSelfDestruct", "{}");
        // The firmware file is still empty, so the update fails with a file size error.
        command("BlueUpdate", "{\"firmware\":\"" + firmware + "\"}");
        assertTrue(await("\"success\":0,\"data\":{\"isFinished\":1,\"isError\":1,", 3000));
        assertTrue(answered("Wrong filesize"));
        // The host's firmware line fills the file to 262144 bytes, a size the update then accepts.
        run("firmware file=" + firmware + " size=262144");
        command("BlueUpdate", "{\"firmware\":\"" + firmware + "\"}");
        // The path is matched with each / written as \/, as the JSON of the progress result has
        // it.
        assertTrue(await("\"type\":\"commandProgress\",\"success\":1,\"data\":{\"isFinished\":0,\"isError\":0,"
                + "\"args\":{\"firmware\":\"" + firmware.toString().replace("/", "\\/") + "\",", 3000));
        // An error with code 0x0D during the update is reported as a flash write verification
        // error.
        run("munit-error code=0x0D");
        assertTrue(await("Packet error:ERROR_CODE_FLASHWRITE_VERIFICATION", 2000));
        assertFalse(answered("BlueSelfDestruct"));
    }

    @Test
    public void unitEventsReachThePageWithTheirSound() throws Exception {
        pairUnit();
        // Event type 5 and datatype 0x0103 reach the page as 5 and 259, and the sound's name holds
        // both as four hex digits: female_0005_0103.
        run("exec MBlue initEvents []", "munit-event type=0x05 datatype=0x0103 value=7");
        assertTrue(await("\"eventtype\":5,\"datatype\":259,\"data\":7", 1000));
        assertTrue(host.sounds.contains("female_0005_0103"));
    }

    @Test
    public void aTourEndsInEvent1025WithItsTourFile() throws Exception {
        pairUnit();
        // The unit's clock is set once connected (after 9.5 s of calibration): events before have no time
        assertTrue(await("{\"serialNumber\":100001,\"state\":14}", 11000));
        // Granted before tracking is set, as the tour below uses the host's positions.
        host.grantAllPermissions();
        // A ride opens with values 1 and 1000 and closes with ride 1 and 1012, with positions in
        // between and one more after. The tour's distance of 12 is 1012 − 1000, and its end
        // position is the last one, 48.102, 11.502.
        run("exec MBlue initEvents []", "exec MBlue setConfiguration [{\"tracking\":2}]",
                "munit-event type=0x0D datatype=0x01C9 value=1", "munit-event type=0x0D datatype=0x01C5 value=1000",
                "munit-event type=0xC007 datatype=0x01C9 value=1", "wait 300", "fix lat=48.1 lon=11.5", "fix lat=48.101 lon=11.501",
                "munit-event type=0xC008 datatype=0x01C9 value=1", "munit-event type=0x0E datatype=0x01C5 value=1012",
                "munit-event type=0x0E datatype=0x01C9 value=1", "fix lat=48.102 lon=11.502");
        assertTrue(await("\"eventtype\":1025,\"datatype\":65535,\"data\":{\"startDate\"", 2000));
        assertTrue(answered("\"endLat\":48.102,\"endLon\":11.502,\"endOdo\":1012,\"distance\":12,\"positions\":[{\"lat\":48.1,"));
        assertTrue(host.sounds.contains("female_ready"));
    }

    @Test
    public void keylessGoFollowsThePingRssi() throws Exception {
        pairUnit();
        command("KeylessGoEnable", "{}");
        // State 16 follows the enable; the finish broadcast is then counted so that finishing more
        // than once fails the test.
        assertTrue(await("{\"serialNumber\":100001,\"state\":16}", 5000));
        // finished once, after the setting changed
        assertTrue(await("\"command\":\"KeylessGoEnable\"", 1000));
        long finished = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MBlueService.ACTION_GATT_COMMAND_FINISHED.equals(i.getAction()))
                .filter(i -> i.getStringExtra(MBlueService.RESULT_ARG1).contains("KeylessGoEnable")).count();
        assertEquals(1, finished);
        // The unit's RSSI is set to -85, and results are cleared so only a state message sent
        // after that can match.
        run("munit address=00:11:22:33:44:55 rssi=-85");
        host.results.clear();
        assertTrue(await("{\"serialNumber\":100001,\"state\":15}", 5000));
    }

    @Test
    public void aSensorReadingBelowTheAlarmPressureRaisesAnAlarmWithItsSound() throws Exception {
        // A scan for device type 49152 finds the sensor by its MAC; the serial awaited below is
        // the one the service reports for it.
        run("exec MBlue initEvents []", "exec MBlue startScan [{\"deviceType\":49152}]",
                "tps address=C0:00:00:00:00:01 pressure=250", "wait 300");
        assertTrue(await("{\"serialNumber\":211106232532993,\"deviceType\":49152,\"state\":14}", 2000));
        // With an alarm pressure of 200, the reading of 150 is below it: event 1024 with datatype
        // 768 carries 150, and the sound's name holds both in hex, 0x0400 and 0x0300.
        run("exec MBlue executeCommand [{\"gatewaySerialNumber\":211106232532993,\"command\":\"TPSSetAlarmPressure\","
                + "\"commandArgs\":{\"pressure\":200}}]", "tps address=C0:00:00:00:00:01 pressure=150", "wait 300");
        assertTrue(answered("\"eventtype\":1024,\"datatype\":768,\"data\":150"));
        assertTrue(host.sounds.contains("female_0400_0300"));
    }

    @Test
    public void unitsAreDisabledEnabledAndRemovedAndASensorIsEnabledByItsMac() throws Exception {
        pairUnit();
        // States follow each call: 3 after disabling all, 10 once enabled again, 4 after removal.
        run("exec MBlue disableAllDevices []");
        assertTrue(await("{\"serialNumber\":100001,\"state\":3}", 2000));
        run("exec MBlue enableDevice [{\"serialNumber\":100001,\"deviceType\":2}]");
        assertTrue(await("{\"serialNumber\":100001,\"state\":10}", 3000));
        run("exec MBlue removeDevice [{\"serialNumber\":100001}]");
        assertTrue(await("{\"serialNumber\":100001,\"state\":4}", 1000));
        // A serial never seen answers state 1 when enabled.
        run("exec MBlue enableDevice [{\"serialNumber\":424242,\"deviceType\":2}]", "wait 300");
        assertTrue(answered("{\"serialNumber\":424242,\"state\":1}"));
        // The sensor reports before it is enabled, so enabling by its serial finds it; the list
        // then holds it with state 14 and enabled, and no longer starts with the removed unit.
        run("tps address=C0:00:00:00:00:01 pressure=250",
                "exec MBlue enableDevice [{\"serialNumber\":211106232532993,\"deviceType\":49152}]", "wait 300",
                "exec MBlue getBlueDevices []");
        assertTrue(answered("{\"serialNumber\":211106232532993,\"connectionState\":14,\"deviceType\":49152,\"enabled\":1"));
        assertFalse(answered("[{\"serialNumber\":100001,"));
    }

    @Test
    public void settingsAreSavedAndAnswered() throws Exception {
        // The answer lists voiceName before voiceEnabled, so the match follows that order, not the
        // order sent.
        run("exec MBlue setConfiguration [{\"voiceEnabled\":1,\"voiceName\":\"female\",\"tracking\":1,"
                + "\"notificationText\":\"riding\",\"notificationTitle\":\"m.ride\"}]", "exec MBlue getConfiguration []");
        assertTrue(answered("\"voiceName\":\"female\",\"voiceEnabled\":1,\"tracking\":1"));
    }

    /** The service's units and sensors. */
    private List<IBlueDevice> connections() {
        return ReflectionHelpers.getField(host.service(MBlueService_.class), "mUnitConnections");
    }

    /** The paired unit 100001 as the service holds it. */
    private MBlueDevice pairedMBlueDevice() {
        // get throws NoSuchElementException if unit 100001 is not among the connections.
        return (MBlueDevice) connections().stream().filter(d -> d.getSerialNumber() == 100001).findFirst().get();
    }

    /** An empty file for the stand-in's firmware line to fill. */
    private static File firmwareFile() throws IOException {
        File firmware = File.createTempFile("firmware", ".bin");
        // Removed when the JVM exits, not after each test.
        firmware.deleteOnExit();
        return firmware;
    }

    @Test
    public void aCommandQueuedWithoutAListenerRunsOnThroughItsProgress() throws Exception {
        File firmware = firmwareFile();
        pairUnit();
        run("firmware file=" + firmware + " size=262144");
        // The device's executor is called directly, with a null listener instead of the plugin's.
        CommandQueue queue = pairedMBlueDevice().getCommandExecutor()
                .executeCommand("BlueUpdate", new JSONObject().put("firmware", firmware.toString()), null);
        // Up to 30 waits of 100 ms until progress shows; optInt reads 0 while no progress is
        // stored.
        for (int i = 0; i < 30 && queue.results.optInt("progress") == 0; i++) {
            run("wait 100");
        }
        assertEquals(0, queue.results.getInt("isError"));
        assertTrue(queue.results.getInt("progress") > 0);
    }

    @Test
    public void busNodeUpdateSendsAFirmwareOfPartPagesInWholePages() throws Exception {
        File firmware = firmwareFile();
        pairUnit();
        // 600 bytes fill no whole number of pages, yet the update must reach progress 90 with no
        // error result.
        run("firmware file=" + firmware + " size=600");
        command("BusNodeUpdate", "{\"serialNumber\":200001,\"firmware\":\"" + firmware + "\"}");
        assertTrue(await("\"progress\":90", 8000));
        assertFalse(answered("\"isError\":1"));
    }

    @Test
    public void anUnsupportedBlueGetConfigSucceeds() throws Exception {
        pairUnit();
        command("BlueGetConfig", "{}");
        // The command must finish with no error result although the unit does not support it.
        assertTrue(await("\"command\":\"BlueGetConfig\"", 3000));
        assertFalse(answered("\"isError\":1"));
    }

    @Test
    public void theSerialLinkOpenedAgainWithoutACloseGrantsItsReadCredits() throws Exception {
        pairUnit();
        assertTrue(await("{\"serialNumber\":100001,\"state\":14}", 11000));
        run("wait 1000");
        MUnitV3 unit = MUnitV3.find("00:11:22:33:44:55");
        // Once the unit is connected and another second has passed, its credit count is read as
        // the baseline.
        int credits = ReflectionHelpers.getField(unit, "credits");
        // open is called on a link already open, with no close before it.
        pairedMBlueDevice().getSerialConnection().open();
        command("BluePing", "{}");
        assertTrue(await("\"command\":\"BluePing\",\"ping\":60", 2000));
        // Gives the grant time to reach the unit before the count is read: 300 above the baseline.
        run("wait 500");
        // The link opened again grants the unit its read credits once more
        assertEquals(credits + 300, (int) ReflectionHelpers.getField(unit, "credits"));
    }

    @Test
    public void aPacketThatIsNeverSentIsATimeout() throws Exception {
        MBusPacket packet = new MBusPacket();
        packet.setCommand(MBusCommand.BluePing);
        try {
            // The device was never connected, so the write must end in an MBusException with the
            // timeout code rather than return.
            new MBlueSerialConnection(new MBlueDevice()).write(packet);
            fail("write returned before the packet was sent");
        } catch (MBusException e) {
            assertEquals(MBusErrorCode.ERROR_CODE_BLUE_TIMEOUT, e.getCode());
        }
    }

    @Test
    public void theLostClipPlaysAfterEachRideThatEndsInAClosedConnection() throws Exception {
        MBlueDevice unit = new MBlueDevice();
        // The audio plugin runs on its own here, with a bare device, new settings and no service.
        EventAudioPlugin audio = new EventAudioPlugin(new GlobalSettings(), RuntimeEnvironment.getApplication());
        MBusEvent ignitionOn = new MBusEvent();
        ignitionOn.setEventType(MBusEventType.IGNITION_ON);
        ignitionOn.setDatatype(MBusDataType.MUNIT_RIDENUM);
        // counted per ride: a lost clip of the test before may still come in the first 10 s
        long lost = 0;
        for (int ride = 1; ride <= 2; ride++) {
            ignitionOn.setValue(ride);
            // Each ride starts with its number as the event value, then the connection is reported
            // closed; 10.5 s later more female_lost clips must have played than before.
            audio.processEvent(unit, ignitionOn);
            audio.reportConnectionStatusChanged(unit, MBlueConnectionState.STATE_CLOSED);
            run("wait 10500");
            assertTrue(host.sounds.stream().filter("female_lost"::equals).count() > lost);
            // This ride's count is the bar for the next.
            lost = host.sounds.stream().filter("female_lost"::equals).count();
        }
    }

    @Test
    public void aTourWithoutAnEndIsDroppedAndOnlyAPowerUpDropsTheCurrentTour() throws Exception {
        pairUnit();
        assertTrue(await("{\"serialNumber\":100001,\"state\":14}", 11000));
        run("exec MBlue initEvents []", "exec MBlue setConfiguration [{\"tracking\":1}]",
                // a ride without an end, then a ride with an event of datatype 1 on the way: one tour
                "munit-event type=0x0D datatype=0x01C9 value=1", "munit-event type=0x0D datatype=0x01C9 value=2",
                "munit-event type=0x05 datatype=0x0001 value=0", "munit-event type=0x0E datatype=0x01C5 value=1012",
                "munit-event type=0x0E datatype=0x01C9 value=2", "wait 1500",
                // an ignition off without a ride, and a ride cut by a power-up: no tour
                "munit-event type=0x0E datatype=0x01C9 value=3", "wait 1500",
                "munit-event type=0x0D datatype=0x01C9 value=4", "munit-event type=0x01 datatype=0x0000 value=0",
                "munit-event type=0x0E datatype=0x01C5 value=2000", "munit-event type=0x0E datatype=0x01C9 value=4",
                "wait 1500");
        // Exactly one tour event may be in the results, and it is the one with endOdo 1012.
        synchronized (host.results) {
            assertEquals(1, host.results.stream().filter(r -> r.message != null && r.message.contains("\"eventtype\":1025")).count());
        }
        assertTrue(answered("\"endOdo\":1012,"));
    }

    @Test
    public void aSensorFirstSeenWithBluetoothOffReportsOnceEnabledAndStaysClosedAfterItsTimeoutWhenDisabled() throws Exception {
        byte[] oem = new byte[21];
        System.arraycopy(new byte[] {2, 1, 6, 3, 2, (byte) 0xFD, (byte) 0xEE}, 0, oem, 0, 7);
        // A 21-byte record with only its first 7 bytes set is not read as sensor data.
        assertNull(TirePressureSensorData.updateFromRaw(oem));
        // the phone scans for Bluetooth LE only while Bluetooth is on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        // The sensor is enabled while Bluetooth is off, then all devices are disabled, Bluetooth
        // turned on and the sensor enabled again before it first reports.
        run("bluetooth off", "exec MBlue enableDevice [{\"serialNumber\":211106232532993,\"deviceType\":49152}]",
                "exec MBlue disableAllDevices []", "bluetooth on", "wait 300",
                "exec MBlue enableDevice [{\"serialNumber\":211106232532993,\"deviceType\":49152}]",
                "tps address=C0:00:00:00:00:01 pressure=250");
        assertTrue(await("{\"serialNumber\":211106232532993,\"state\":14}", 2000));
        // The sensor's pending data timeout is taken before disabling, so it can be run by hand
        // below.
        ScheduledFuture<?> timeout = ReflectionHelpers.getField(connections().get(0), "dataTimout");
        run("exec MBlue disableAllDevices []", "wait 300");
        // its 20 minutes are up
        ((Runnable) timeout).run();
        // After the timeout has run on a disabled sensor, its listed state is 0.
        run("exec MBlue getBlueDevices []");
        assertTrue(answered("{\"serialNumber\":211106232532993,\"connectionState\":0,"));
    }
}
