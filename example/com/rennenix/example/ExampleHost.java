/*
 * Runs a script file as one Robolectric JUnit test, so the Android classes are available. main
 * needs exactly one argument, passes the path through a system property, sends slf4j's simple
 * logger to stdout at debug level, then runs the test. It exits 0 on success, 1 on any failure and
 * 2 on bad usage. runScript feeds each line of the file to a CordovaHost and closes the host even
 * when a line throws, so the activity and bridge thread always end.
 */
package com.rennenix.example;

import com.rennenix.stubs.ShadowMoManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The example Cordova app, run under Robolectric on a script: {@code ExampleHost <script>}. Each line of the
 * script is a call of the page or an act of the user or the phone (see the README); the host prints each line,
 * every PluginResult that comes back and the code's log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowMoManager.class)
public class ExampleHost {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: ExampleHost <script>");
            System.exit(2);
        }
        System.setProperty("example.script", args[0]);
        // Set before JUnit runs anything, so the logger finds these settings when it first starts.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
        org.junit.runner.Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("script failed: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runScript() throws Exception {
        CordovaHost host = new CordovaHost(System.out);
        host.start();
        try (BufferedReader script = new BufferedReader(new FileReader(System.getProperty("example.script")))) {
            String line;
            while ((line = script.readLine()) != null) {
                host.run(line);
            }
        } finally {
            host.close();
        }
    }
}
