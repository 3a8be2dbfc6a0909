/*
 * Gives each Moride test a freshly reset process with a CordovaHost. Before every test the host
 * plays the phone lines, initializes the plugin and opens the Bluetooth channel; after it, the
 * service is shut down. Subclasses drive the plugin through call, command and await, which poll
 * the host in wait steps until answers arrive. They read results back by callback id from the
 * host's shared result list. Subclasses override phone to change what the phone reports before
 * initialization.
 */
package com.rennenix.moride.service;

import com.rennenix.example.CordovaHost;
import com.rennenix.example.FreshProcess;
import com.rennenix.stubs.ShadowMoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Moride tests' app: a fresh process whose page has initialized the plugin and holds the live channel
 * (initBluetooth), and the page's view of the results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMoManager.class)
public abstract class MorideHostTest {
    protected CordovaHost host;
    /**
     * Callback id of initBluetooth; later tests read the enabled state, pairedDevices status,
     * events and PID data from its messages.
     */
    protected String channel;

    /** Lines the phone plays before the page initializes the plugin. */
    protected String[] phone() {
        return new String[] {"permissions-granted", "bluetooth on"};
    }

    @Before
    public void startService() throws Exception {
        // Reset comes first so that every test builds its host in a fresh process.
        FreshProcess.reset();
        // The host's printed output goes to an in-memory stream that nothing reads.
        host = new CordovaHost(new PrintStream(new ByteArrayOutputStream()));
        host.start();
        // The phone lines run before initialize, so the subclass's permissions and radio state
        // already hold when the plugin starts.
        for (String line : phone()) {
            host.run(line);
        }
        call("initialize", "[{\"notificationTitle\":\"m.ride\",\"notificationText\":\"Riding\"}]");
        channel = call("initBluetooth", "[]");
        host.run("wait 50");
    }

    @After
    public void closeApp() throws Exception {
        // The service lets go of units.db (ORMLite keeps one helper per process) and stops its connections
        if (host.service(MorideService_.class) != null) {
            // Shutdown is sent only while the service still exists, so a test that already shut it
            // down skips this step.
            host.exec("Moride", "shutdown", "[]");
            host.run("wait 100");
        }
        host.close();
    }

    protected MorideService service() {
        return (MorideService) host.service(MorideService_.class);
    }

    /** Calls the plugin as the page does and waits for its first answer. */
    protected String call(String action, String args) throws Exception {
        String id = host.exec("Moride", action, args);
        // At most 150 waits of 20. The id is returned even if no answer came, so a later get(0) on
        // its messages would throw.
        for (int i = 0; i < 150 && messages(id).isEmpty(); i++) {
            host.run("wait 20");
        }
        return id;
    }

    /** Runs a device command on the unit or sensor with that serial. */
    protected String command(long serial, String command, String args) throws Exception {
        // Example: serial 100001, blueGetVersion and null args give
        // [{"serialNumber":100001,"command":"blueGetVersion"}]. Args are appended unquoted as
        // "args", so they must already be JSON.
        return call("executeCommand", "[{\"serialNumber\":" + serial + ",\"command\":\"" + command
                + "\"" + (args == null ? "" : ",\"args\":" + args) + "}]");
    }

    /** Lets time pass until an answer on that callback holds the text. */
    protected void await(String callbackId, String text) throws Exception {
        // The answers are joined and searched, with up to 150 waits of 50. On timeout it returns
        // silently and leaves the failure to the caller's assertion.
        for (int i = 0; i < 150 && !String.join("", messages(callbackId)).contains(text); i++) {
            host.run("wait 50");
        }
    }

    /** The latest status (with pairedDevices) on the channel. */
    protected String lastStatus() {
        String status = "";
        // Later status messages overwrite earlier ones, so the last message holding pairedDevices
        // wins; the result is the empty string if there is none.
        for (String message : messages(channel)) {
            if (message.contains("pairedDevices")) {
                status = message;
            }
        }
        return status;
    }

    protected List<CordovaHost.Result> all(String callbackId) {
        List<CordovaHost.Result> results = new ArrayList<>();
        // Matching results are copied while holding the lock on host.results, so callers iterate
        // their own list and never the shared one.
        synchronized (host.results) {
            for (CordovaHost.Result result : host.results) {
                if (result.callbackId.equals(callbackId)) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    protected List<String> messages(String callbackId) {
        List<String> messages = new ArrayList<>();
        // Messages keep the order in which their results stand in host.results.
        for (CordovaHost.Result result : all(callbackId)) {
            messages.add(result.message);
        }
        return messages;
    }
}
