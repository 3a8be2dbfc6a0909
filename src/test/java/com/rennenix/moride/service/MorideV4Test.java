/*
 * Exercises a V4 unit through the plugin: scanning, the signed pairing, commands, events, PID
 * values, error responses, and companion device associations. In the signed pairing the page
 * fetches the pairing info and then sends bluePair with an hmac. pairUnit drives every step and
 * returns the pairing callback id whether the unit connected or the pairing failed. Tests pass
 * either the accepted hmac or a wrong one, and the same flow covers both outcomes.
 */
package com.rennenix.moride.service;

import android.companion.CompanionDeviceManager;
import android.content.Context;

import com.rennenix.moride.MoridePlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Moride jobs with a stand-in m.unit V4 (scan, signed pairing, commands, events, PIDs) and the companion association. */
public class MorideV4Test extends MorideHostTest {
    private static final String UNIT = "00:11:22:33:44:77";
    private static final long SERIAL = 400001;
    /**
     * The unit line sets this as its nonce; sent as the hmac, it is the value the tests expect the
     * unit to accept.
     */
    private static final String NONCE = "a1b2c3d4e5f60718";


    @Test
    public void scanFindsTheV4UnitPairsItWithTheSignedStepsAndRunsCommands() throws Exception {
        String pairing = pairUnit(NONCE);
        List<String> progress = messages(pairing);
        // Progress must hold both signed steps and Calibrating, and end with Paired.
        assertTrue(progress.stream().anyMatch(m -> m.contains("AwaitingSignedGetPairingInfo")));
        assertTrue(progress.stream().anyMatch(m -> m.contains("AwaitingSignedPairCommand")));
        assertTrue(progress.stream().anyMatch(m -> m.contains("Calibrating")));
        assertTrue(progress.get(progress.size() - 1).contains("\"status\":\"Paired\""));
        MorideService service = service();
        assertEquals(SERIAL, service.database.queryForId(UNIT).getSerialNumber());
        assertTrue(lastStatus().contains("STATE_CONNECTED"));
        JSONObject version = new JSONObject(messages(command(SERIAL, "blueGetVersion", null)).get(0));
        assertEquals(SERIAL, version.getLong("serialNumber"));
        assertEquals(200001, new JSONObject(messages(command(SERIAL, "blueGetBusNodes", null)).get(0))
                .getJSONArray("busNodes").getJSONObject(0).getLong("serialNumber"));
    }

    @Test
    public void aBluePairWithAWrongHmacIsRefused() throws Exception {
        // Any other hmac ends the pairing with Error and never reports Paired.
        String pairing = pairUnit("00112233");
        List<String> progress = messages(pairing);
        assertTrue(progress.get(progress.size() - 1).contains("\"status\":\"Error\""));
        assertFalse(progress.stream().anyMatch(m -> m.contains("Paired")));
    }

    @Test
    public void unitEventsAndPidValuesReachTheChannel() throws Exception {
        pairUnit(NONCE);
        host.run("munit-event address=" + UNIT + " type=0x0005 datatype=0x0102 value=1");
        // Here ids 0x0002 and 0x0003 carry speed and rpm, and both reach the channel with the
        // unit's serial.
        host.run("munit-pid address=" + UNIT + " values=0x0002:88,0x0003:4500");
        host.run("wait 500");
        List<String> stream = messages(channel);
        assertTrue(stream.stream().anyMatch(m -> m.contains("\"eventData\":{\"type\":\"eventMunitOverload\"")));
        assertTrue(stream.contains("{\"pidData\":{\"dataType\":\"dataTypeSpeed\",\"value\":88},\"serialNumber\":400001}"));
        assertTrue(stream.contains("{\"pidData\":{\"dataType\":\"dataTypeRpm\",\"value\":4500},\"serialNumber\":400001}"));
    }

    @Test
    public void aResponseWithABadCrcOrAnErrorStatusAnswersWithThatError() throws Exception {
        pairUnit(NONCE);
        // the connection's first commands (clock, events, PID monitor) and its first ping are answered
        host.run("wait 1500");
        // "crc" makes the unit's next response carry a bad CRC, which is answered with code 3.
        host.run("munit-error address=" + UNIT + " crc");
        assertEquals("{\"error\":\"ERROR_CODE_PACKET_CRC\",\"code\":3}", messages(command(SERIAL, "blueGetVersion", null)).get(0));
        // An error status of 5 in the response is answered as ERROR_CODE_OUT_OF_RANGE.
        host.run("munit-error address=" + UNIT + " code=5");
        assertEquals("{\"error\":\"ERROR_CODE_OUT_OF_RANGE\",\"code\":5}", messages(command(SERIAL, "blueGetVersion", null)).get(0));
    }

    @Test
    public void serialZeroRemovesTheAssociationsAndTheChooserOkAssociatesTheUnit() throws Exception {
        pairUnit(NONCE);
        // Serial 0 removes every association and answers OK at once.
        assertEquals("\"OK\"", messages(call("registerWithCompanionService", "[{\"serialNumber\":0}]")).get(0));
        assertTrue(companion().getAssociations().isEmpty());
        // The answer comes only after the chooser is answered, so exec is used and the answer is
        // read after result ok.
        String register = host.exec("Moride", "registerWithCompanionService", "[{\"serialNumber\":" + SERIAL + "}]");
        host.run("wait 100");
        host.run("result ok");
        assertEquals("\"OK\"", messages(register).get(0));
        // The chooser OK leaves exactly the unit's address associated.
        assertEquals(List.of(UNIT), companion().getAssociations());
    }

    @Test
    public void aCancelledChooserAnswersDenied() throws Exception {
        pairUnit(NONCE);
        call("registerWithCompanionService", "[{\"serialNumber\":0}]");
        String register = host.exec("Moride", "registerWithCompanionService", "[{\"serialNumber\":" + SERIAL + "}]");
        host.run("wait 100");
        host.run("result cancel");
        // A cancelled chooser answers denied and leaves no association.
        assertEquals("{\"error\":\"denied\"}", messages(register).get(0));
        assertTrue(companion().getAssociations().isEmpty());
    }

    @Test
    public void registerBeforeAnyStatusIsTakenWithoutFailing() throws Exception {
        // a page that asks before the plugin has had a status with the paired units
        MoridePlugin plugin = new MoridePlugin();
        // The plugin is built outside the host with a context whose web view is null; execute must
        // return true without throwing.
        assertTrue(plugin.execute("registerWithCompanionService", new JSONArray("[{\"serialNumber\":" + SERIAL + "}]"),
                new CallbackContext("Moride99", null)));
    }

    /**
     * Scans (the unit found by its service UUID and probed for its serial), pairs it with the signed steps, bluePair
     * carrying the given hmac, and waits until it is connected or the pairing failed; the pairing callback id.
     */
    private String pairUnit(String hmac) throws Exception {
        String scan = host.exec("Moride", "startScan", "[]");
        host.run("wait 50");
        host.run("munit kind=v4 address=" + UNIT + " serial=" + SERIAL + " nodes=200001:0x0002:120 nonce=" + NONCE);
        // Waits until the serial probed from the unit appears in the scan results.
        await(scan, "\"serialNumber\":" + SERIAL);
        assertTrue(String.join("", messages(scan)).contains("\"status\":\"Waiting\""));
        call("stopScan", "[]");
        String pairing = host.exec("Moride", "pairDevice", "[{\"id\":0}]");
        await(pairing, "AwaitingAssociation");
        host.run("result ok");
        await(pairing, "AwaitingSignedGetPairingInfo");
        // blueGetPairingInfo runs as an ordinary command, and its answer must carry the unit's
        // nonce.
        JSONObject info = new JSONObject(messages(command(SERIAL, "blueGetPairingInfo", "{}")).get(0));
        assertEquals(NONCE, info.getString("nonce"));
        await(pairing, "AwaitingSignedPairCommand");
        command(SERIAL, "bluePair", "{\"hmac\":\"" + hmac + "\"}");
        // Stops at STATE_CONNECTED or at any Error on the pairing, after at most 150 waits of 100.
        for (int i = 0; i < 150 && !lastStatus().contains("STATE_CONNECTED") && !String.join("", messages(pairing)).contains("Error"); i++) {
            host.run("wait 100");
        }
        return pairing;
    }

    private CompanionDeviceManager companion() {
        return (CompanionDeviceManager) host.app().getSystemService(Context.COMPANION_DEVICE_SERVICE);
    }

}
