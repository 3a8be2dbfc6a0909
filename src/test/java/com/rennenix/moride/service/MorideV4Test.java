package com.rennenix.moride.service;

import android.companion.CompanionDeviceManager;
import android.content.Context;

import com.rennenix.example.CordovaHost;
import com.rennenix.example.FreshProcess;
import com.rennenix.stubs.ShadowMoManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Moride jobs with a stand-in m.unit V4 (scan, signed pairing, commands, events, PIDs) and the companion association. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMoManager.class)
public class MorideV4Test {
    private static final String UNIT = "00:11:22:33:44:77";
    private static final long SERIAL = 400001;
    private static final String NONCE = "a1b2c3d4e5f60718";

    private CordovaHost host;
    private String channel;

    @Before
    public void startService() throws Exception {
        FreshProcess.reset();
        host = new CordovaHost(new PrintStream(new ByteArrayOutputStream()));
        host.start();
        host.run("permissions-granted");
        host.run("bluetooth on");
        call("initialize", "[{\"notificationTitle\":\"m.ride\",\"notificationText\":\"Riding\"}]");
        channel = call("initBluetooth", "[]");
        host.run("wait 50");
    }

    @After
    public void closeApp() throws Exception {
        // The service lets go of units.db (ORMLite keeps one helper per process) and stops its connections
        if (host.service(MorideService_.class) != null) {
            host.exec("Moride", "shutdown", "[]");
            host.run("wait 100");
        }
        host.close();
    }

    @Test
    public void scanFindsTheV4UnitPairsItWithTheSignedStepsAndRunsCommands() throws Exception {
        String pairing = pairUnit(NONCE);
        List<String> progress = messages(pairing);
        assertTrue(progress.stream().anyMatch(m -> m.contains("AwaitingSignedGetPairingInfo")));
        assertTrue(progress.stream().anyMatch(m -> m.contains("AwaitingSignedPairCommand")));
        assertTrue(progress.stream().anyMatch(m -> m.contains("Calibrating")));
        assertTrue(progress.get(progress.size() - 1).contains("\"status\":\"Paired\""));
        MorideService service = (MorideService) host.service(MorideService_.class);
        assertEquals(SERIAL, service.database.queryForId(UNIT).getSerialNumber());
        assertTrue(lastStatus().contains("STATE_CONNECTED"));
        JSONObject version = new JSONObject(messages(command("blueGetVersion", null)).get(0));
        assertEquals(SERIAL, version.getLong("serialNumber"));
        assertEquals(200001, new JSONObject(messages(command("blueGetBusNodes", null)).get(0))
                .getJSONArray("busNodes").getJSONObject(0).getLong("serialNumber"));
    }

    @Test
    public void aBluePairWithAWrongHmacIsRefused() throws Exception {
        String pairing = pairUnit("00112233");
        List<String> progress = messages(pairing);
        assertTrue(progress.get(progress.size() - 1).contains("\"status\":\"Error\""));
        assertFalse(progress.stream().anyMatch(m -> m.contains("Paired")));
    }

    @Test
    public void unitEventsAndPidValuesReachTheChannel() throws Exception {
        pairUnit(NONCE);
        host.run("munit-event address=" + UNIT + " type=0x0005 datatype=0x0102 value=1");
        host.run("munit-pid address=" + UNIT + " values=0x0002:88,0x0003:4500");
        host.run("wait 500");
        List<String> stream = messages(channel);
        assertTrue(stream.stream().anyMatch(m -> m.contains("\"eventData\":{\"type\":\"eventMunitOverload\"")));
        assertTrue(stream.contains("{\"pidData\":{\"dataType\":\"dataTypeSpeed\",\"value\":88},\"serialNumber\":400001}"));
        assertTrue(stream.contains("{\"pidData\":{\"dataType\":\"dataTypeRpm\",\"value\":4500},\"serialNumber\":400001}"));
    }

    @Test
    public void aResponseWithABadCrcAnswersWithTheCrcError() throws Exception {
        pairUnit(NONCE);
        // the connection's first commands (clock, events, PID monitor) and its first ping are answered
        host.run("wait 1500");
        host.run("munit-error address=" + UNIT + " crc");
        assertEquals("{\"error\":\"ERROR_CODE_PACKET_CRC\",\"code\":3}", messages(command("blueGetVersion", null)).get(0));
    }

    @Test
    public void aResponseWithAnErrorStatusAnswersWithThatError() throws Exception {
        pairUnit(NONCE);
        // the connection's first commands (clock, events, PID monitor) and its first ping are answered
        host.run("wait 1500");
        host.run("munit-error address=" + UNIT + " code=5");
        assertEquals("{\"error\":\"ERROR_CODE_OUT_OF_RANGE\",\"code\":5}", messages(command("blueGetVersion", null)).get(0));
    }

    @Test
    public void serialZeroRemovesTheAssociationsAndTheChooserOkAssociatesTheUnit() throws Exception {
        pairUnit(NONCE);
        assertEquals("\"OK\"", messages(call("registerWithCompanionService", "[{\"serialNumber\":0}]")).get(0));
        assertTrue(companion().getAssociations().isEmpty());
        String register = host.exec("Moride", "registerWithCompanionService", "[{\"serialNumber\":" + SERIAL + "}]");
        host.run("wait 100");
        host.run("result ok");
        assertEquals("\"OK\"", messages(register).get(0));
        assertEquals(List.of(UNIT), companion().getAssociations());
    }

    @Test
    public void aCancelledChooserAnswersDenied() throws Exception {
        pairUnit(NONCE);
        call("registerWithCompanionService", "[{\"serialNumber\":0}]");
        String register = host.exec("Moride", "registerWithCompanionService", "[{\"serialNumber\":" + SERIAL + "}]");
        host.run("wait 100");
        host.run("result cancel");
        assertEquals("{\"error\":\"denied\"}", messages(register).get(0));
        assertTrue(companion().getAssociations().isEmpty());
    }

    /**
     * Scans (the unit found by its service UUID and probed for its serial), pairs it with the signed steps, bluePair
     * carrying the given hmac, and waits until it is connected or the pairing failed; the pairing callback id.
     */
    private String pairUnit(String hmac) throws Exception {
        String scan = host.exec("Moride", "startScan", "[]");
        host.run("wait 50");
        host.run("munit kind=v4 address=" + UNIT + " serial=" + SERIAL + " nodes=200001:0x0002:120 nonce=" + NONCE);
        await(scan, "\"serialNumber\":" + SERIAL);
        assertTrue(String.join("", messages(scan)).contains("\"status\":\"Waiting\""));
        call("stopScan", "[]");
        String pairing = host.exec("Moride", "pairDevice", "[{\"id\":0}]");
        await(pairing, "AwaitingAssociation");
        host.run("result ok");
        await(pairing, "AwaitingSignedGetPairingInfo");
        JSONObject info = new JSONObject(messages(command("blueGetPairingInfo", "{}")).get(0));
        assertEquals(NONCE, info.getString("nonce"));
        await(pairing, "AwaitingSignedPairCommand");
        command("bluePair", "{\"hmac\":\"" + hmac + "\"}");
        for (int i = 0; i < 150 && !lastStatus().contains("STATE_CONNECTED") && !String.join("", messages(pairing)).contains("Error"); i++) {
            host.run("wait 100");
        }
        return pairing;
    }

    private void await(String callbackId, String text) throws Exception {
        for (int i = 0; i < 150 && !String.join("", messages(callbackId)).contains(text); i++) {
            host.run("wait 50");
        }
    }

    private CompanionDeviceManager companion() {
        return (CompanionDeviceManager) host.app().getSystemService(Context.COMPANION_DEVICE_SERVICE);
    }

    private String command(String command, String args) throws Exception {
        return call("executeCommand", "[{\"serialNumber\":" + SERIAL + ",\"command\":\"" + command
                + "\"" + (args == null ? "" : ",\"args\":" + args) + "}]");
    }

    /** Calls the plugin as the page does and waits for its first answer. */
    private String call(String action, String args) throws Exception {
        String id = host.exec("Moride", action, args);
        for (int i = 0; i < 150 && messages(id).isEmpty(); i++) {
            host.run("wait 20");
        }
        return id;
    }

    private String lastStatus() {
        String status = "";
        for (String message : messages(channel)) {
            if (message.contains("pairedDevices")) {
                status = message;
            }
        }
        return status;
    }

    private List<String> messages(String callbackId) {
        List<String> messages = new ArrayList<>();
        synchronized (host.results) {
            for (CordovaHost.Result result : host.results) {
                if (result.callbackId.equals(callbackId)) {
                    messages.add(result.message);
                }
            }
        }
        return messages;
    }
}
