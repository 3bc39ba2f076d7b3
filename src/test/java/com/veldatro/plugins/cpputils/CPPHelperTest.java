/*
 * Robolectric test of how CPPHelper reports connectivity to the native side. GameNativeLibrary
 * records each native call as text in CALLS. The test checks that starting pushes the current
 * state, that a second start adds no checker thread, and that a connectivity broadcast pushes the
 * new state.
 */
package com.veldatro.plugins.cpputils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.veldatro.plugins.internetcheck.RGInternetConnectionUtil;
import com.veldatro.plugins.utilities.Util;

import gamenative.GameNativeLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CPPHelperTest {

    private static String lastNativeCall() {
        // Returns the most recent recorded call; it fails with an index error if no call has been
        // made.
        return GameNativeLibrary.CALLS.get(GameNativeLibrary.CALLS.size() - 1);
    }

    private static long checkerThreads() {
        // Counts live threads whose stack holds a frame of CPPHelper$1, the anonymous class that
        // the checker thread runs.
        return Thread.getAllStackTraces().values().stream().filter(stack -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(CPPHelper.class.getName() + "$1")) {
                    return true;
                }
            }
            return false;
        }).count();
    }

    @Test
    public void nativeSideGetsTheStateAtStartFromOneThreadAndOnEachChange() throws Exception {
        GameNativeLibrary.load();
        Application app = RuntimeEnvironment.getApplication();
        Util.context = app;
        CPPHelper.startCheckerThread();
        assertEquals("setNetworkConnected(true)", lastNativeCall());
        // The thread starts asynchronously, so the test polls until it exists before calling start
        // again.
        while (checkerThreads() == 0) {
            Thread.sleep(10);
        }
        CPPHelper.startCheckerThread(app);
        // The second start, given an explicit context, has 100 ms to spawn a thread; a count of
        // one shows it did not.
        Thread.sleep(100);
        assertEquals(1, checkerThreads());

        RGInternetConnectionUtil.initializeInternetMonitoring(app, null, "Net", "OnInternet");
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow now reports a disconnected Wi-Fi network. The broadcast followed by a
        // main-looper idle delivers it to the receiver, which must pass false down.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setNetworkConnected(false)", lastNativeCall());

        RGInternetConnectionUtil.stopMonitoringInternetConnection();
        CPPHelper.stopCheckerThread();
    }
}
