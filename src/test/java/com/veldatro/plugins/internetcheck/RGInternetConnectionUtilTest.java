/*
 * Tests the internet check that pings configured URLs with HEAD requests to a local TestSupport
 * server, tells Unity the result through UnityPlayer.MESSAGES, and grades reachability into
 * strength bands by response time. setUp answers /portal with 200 and /generate_204 with 204, then
 * resets the shared static state of RGInternetConnectionUtil so every test starts from an
 * unreachable, already-reported "false". Results arrive asynchronously, so tests wait with
 * awaitSize, and tearDown stops monitoring so no periodic check runs into the next test.
 */
package com.veldatro.plugins.internetcheck;

import static com.veldatro.plugins.TestSupport.awaitSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.unity3d.player.UnityPlayer;
import com.veldatro.plugins.TestSupport;
import com.veldatro.plugins.utilities.RGNetworkChangeReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RGInternetConnectionUtilTest {
    private Application app;
    private TestSupport server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new TestSupport();
        server.answer("/portal", 200, new byte[0]);
        server.answer("/generate_204", 204, new byte[0]);
        // Unity was last told "false": the next "true" is a change.
        RGInternetConnectionUtil.setIsInternetReachable(false);
        RGInternetConnectionUtil.callUnityCallbackFunction("", "", false);
        // Drops whatever the seeding call recorded, so message counts in each test start at zero.
        UnityPlayer.MESSAGES.clear();
    }

    @After
    public void tearDown() {
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        server.stop();
    }

    /** An in-house config: the portal's 200 is listed as invalid. */
    private String config(String firstPath, String secondPath) {
        // Avoiding the Google check leaves only the two in-house URLs to ping. Listing 200 as
        // invalid makes /portal count as a failure, so the check moves on to the second URL. The
        // 1-second interval keeps the monitoring test short.
        return "{\"shouldAvoidGoogleCheck\":true,\"invalidHttpCodes\":[200],\"monitoringIntervalInSec\":1,"
                + "\"inhouseFirstUrlToPing\":\"" + server.url(firstPath) + "\",\"inhouseSecondUrlToPing\":\"" + server.url(secondPath) + "\"}";
    }

    @Test
    public void unityIsToldOnChangeAndOnRetryWithTheStrength() throws Exception {
        // /portal's 200 is rejected and /generate_204's 204 is accepted, so reachability flips
        // from false to true and Unity gets one OnInternet(true).
        RGInternetConnectionUtil.initializeInternetMonitoring(app, config("/portal", "/generate_204"), "Net", "OnInternet");
        awaitSize(UnityPlayer.MESSAGES, 1);
        assertEquals(Arrays.asList("HEAD /portal", "HEAD /generate_204"), server.requests);
        assertTrue(RGInternetConnectionUtil.isInternetAvailable());
        assertEquals("GOOD", 1, RGInternetConnectionUtil.getReachabilityStrength());

        // The same result again is no change, so only the request count, reaching 4, shows that
        // this second check ran.
        RGInternetConnectionUtil.initializeInternetMonitoring(app, config("/portal", "/generate_204"), "Net", "OnInternet");
        awaitSize(server.requests, 4);
        // Retry reports under its own method name even though nothing changed, which is why the
        // message list ends with OnRetry(true) and holds no second OnInternet.
        RGInternetConnectionUtil.retryForInternetConnection(app, "Net", "OnRetry");
        awaitSize(UnityPlayer.MESSAGES, 2);
        assertEquals(Arrays.asList("Net.OnInternet(true)", "Net.OnRetry(true)"), UnityPlayer.MESSAGES);

        // /missing has no registered answer and /portal's 200 is listed as invalid, so neither URL
        // passes, reachability flips to false and strength drops to 0.
        RGInternetConnectionUtil.initializeInternetMonitoring(app, config("/missing", "/portal"), "Net", "OnInternet");
        awaitSize(UnityPlayer.MESSAGES, 3);
        assertEquals("Net.OnInternet(false)", UnityPlayer.MESSAGES.get(2));
        assertFalse(RGInternetConnectionUtil.isInternetAvailable());
        assertEquals("NONE", 0, RGInternetConnectionUtil.getReachabilityStrength());
    }

    @Test
    public void monitoringRepeatsTheCheckUntilStoppedAndUnregistersTheReceiver() throws Exception {
        RGInternetConnectionUtil.initializeInternetMonitoring(app, config("/generate_204", "/portal"), "Net", "OnInternet");
        RGInternetConnectionUtil.startMonitoringInternetConnection(app);
        assertTrue(RGInternetConnectionUtil.isInternetMonitoringInProgress());
        // The first check, then the monitor's checks one second apart.
        for (int i = 0; i < 500 && server.requests.size() < 3; i++) {
            Thread.sleep(10);
        }
        assertTrue(server.requests.toString(), server.requests.size() >= 3);
        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        assertFalse(RGInternetConnectionUtil.isInternetMonitoringInProgress());
        // Lets a check already in flight finish before the count is taken.
        Thread.sleep(300);
        int checks = server.requests.size();
        // 1.5 seconds is longer than the 1-second interval, so an unchanged count shows the
        // repeating check has stopped.
        Thread.sleep(1500);
        assertEquals(checks, server.requests.size());
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver instanceof RGNetworkChangeReceiver));
    }

    @Test
    public void urlsArePingedGoogleFirstSkippingMissingOnes() throws Exception {
        RGInternetConnectionUtil.initializeInternetMonitoring(app, "{\"googleSecondUrlToPing\":\"" + server.url("/missing")
                + "\",\"inhouseFirstUrlToPing\":\"" + server.url("/portal") + "\",\"inhouseSecondUrlToPing\":\"" + server.url("/generate_204") + "\"}", "Net", "OnInternet");
        awaitSize(UnityPlayer.MESSAGES, 1);
        // The Google URL is tried before the in-house ones. /missing fails, and without
        // invalidHttpCodes /portal's 200 passes and ends the check, so /generate_204 is never
        // requested.
        assertEquals("a 200 is valid unless listed", Arrays.asList("HEAD /missing", "HEAD /portal"), server.requests);
    }

    @Test
    public void invalidConfigFallsBackToTheLastValidOne() {
        // With nothing saved and no JSON, the defaults apply: no in-house URL, a 5-second timeout,
        // code 0 invalid and 200 valid.
        RGInternetCheckConfig defaults = RGInternetCheckConfig.getConfigData(app, null);
        assertNull(defaults.getInhouseFirstUrlToPing());
        assertEquals(5, defaults.getTimeOutInSec());
        assertTrue(defaults.isHttpCodeInvalid(0));
        assertFalse(defaults.isHttpCodeInvalid(200));

        RGInternetCheckConfig.updateConfigDataInPref(app, config("/portal", "/generate_204"));
        // Unparsable JSON is not saved over the valid config saved just before it.
        RGInternetCheckConfig.updateConfigDataInPref(app, "{not json");
        // Null, empty and unparsable input all fall back to the saved config, with its /portal URL
        // and 200 listed as invalid.
        for (String json : new String[] {null, "", "{not json"}) {
            RGInternetCheckConfig saved = RGInternetCheckConfig.getConfigData(app, json);
            assertEquals(server.url("/portal"), saved.getInhouseFirstUrlToPing());
            assertTrue(saved.isHttpCodeInvalid(200));
        }
    }

    @Test
    public void strengthBandsFollowTheSetTimes() {
        // Thresholds 1, 3 and 5 give inclusive bands, per the table below: times 0 to 1 give 1, 2
        // to 3 give 2, 4 to 5 give 3, while 6 (past the last threshold) and -1 give 0.
        RGInternetConnectionUtil.setReachabilityStrengthTime(1, 3, 5);
        RGInternetConnectionUtil.setIsInternetReachable(true);
        long[] times = {0, 1, 2, 3, 4, 5, 6, -1};
        int[] strengths = {1, 1, 2, 2, 3, 3, 0, 0};
        for (int i = 0; i < times.length; i++) {
            RGInternetConnectionUtil.setReachabilityStrength(times[i]);
            assertEquals("time " + times[i], strengths[i], RGInternetConnectionUtil.getReachabilityStrength());
        }
        // When unreachable, even a time of 0 gives strength 0.
        RGInternetConnectionUtil.setIsInternetReachable(false);
        RGInternetConnectionUtil.setReachabilityStrength(0);
        assertEquals(0, RGInternetConnectionUtil.getReachabilityStrength());
        // Sets the thresholds to 2, 7 and 10 so the 1, 3, 5 bands set here do not carry over in
        // the shared static state.
        RGInternetConnectionUtil.setReachabilityStrengthTime(2, 7, 10);
    }
}
