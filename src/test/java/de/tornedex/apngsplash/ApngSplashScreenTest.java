/*
 * Runs the ApngSplashScreen Cordova plugin in a CordovaHost under Robolectric, driving it with
 * text commands through host.run. It checks the dialog's image sizes, whether the WebView is
 * visible and the statuses recorded in host.results. Each test gets a freshly started host and
 * closes it afterwards, so no plugin state carries from one test to the next.
 */
package de.tornedex.apngsplash;

import com.rennenix.example.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApngSplashScreenTest {
    private CordovaHost host;

    @Before
    public void startApp() {
        // Host output goes to an in-memory stream that is never read, which keeps the test output
        // quiet.
        host = new CordovaHost(new PrintStream(new ByteArrayOutputStream()));
        host.start();
    }

    @After
    public void closeApp() {
        host.close();
    }

    @Test
    public void splashShowsOnStartSwitchesAndHides() throws Exception {
        assertEquals(Arrays.asList("360x640", "96x96"), host.showingDialogImages());
        assertFalse(host.webViewVisible());

        host.run("exec ApngSplashScreen switch []");
        assertEquals(Arrays.asList("360x640", "128x128"), host.showingDialogImages());

        host.run("message spinner stop");
        assertTrue(host.webViewVisible());

        host.run("exec ApngSplashScreen hide []");
        host.run("wait 1500");
        assertEquals(Collections.emptyList(), host.showingDialogImages());
        // Index 1 is the second recorded result, the one from hide; the earlier switch exec
        // produced the first.
        assertEquals(PluginResult.Status.OK.ordinal(), host.results.get(1).status);

        host.run("message apngsplashscreen show");
        assertEquals(Arrays.asList("360x640", "96x96"), host.showingDialogImages());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        host.run("exec ApngSplashScreen bounce []");
        // Index 0 holds bounce's result because bounce is the first exec on this fresh host.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.results.get(0).status);
    }
}
