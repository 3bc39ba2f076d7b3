package com.veldatro.plugins.internetcheck;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.veldatro.plugins.utilities.RGNetworkChangeReceiver;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;

import java.util.ArrayList;

public class RGInternetConnectionUtil {
    /**
     * Starts as true, so isInternetAvailable reports true before any check has finished.
     */
    private static volatile boolean isInternetReachable = true;
    /**
     * Starts as false, so a first result of true always reaches Unity, while a first result of
     * false reaches Unity only on a retry.
     */
    private static volatile boolean lastInternetStatus;
    private static RequestQueue requestQueue;
    private static String[] urlArr;
    private static int currentInternetNotReachableCount;
    private static RGInternetCheckConfig configData;
    /**
     * Strength thresholds in seconds, used by setReachabilityStrength. The defaults are 2, 7 and
     * 10.
     */
    private static volatile int goodReachableTime = 2;
    private static volatile int averageReachableTime = 7;
    private static volatile int badReachableTime = 10;
    private static volatile int reachabilityStrength;
    private static RGNetworkChangeReceiver networkChangeReceiver;
    private static volatile int lastStrength;
    private static ArrayList<InternetMonitorThread> threadList = new ArrayList<>();
    private static Context context;
    private static volatile int googleFirstUrlFailedCount;
    private static volatile int googleSecondUrlFailedCount;


    /**
     * getReachabilityStrength exposes the ordinals (NONE 0, GOOD 1, AVERAGE 2, BAD 3), so the
     * order of these constants must not change.
     */
    private enum ReachabilityStrength {
        NONE,
        GOOD,
        AVERAGE,
        BAD
    }

    /**
     * Used to set time for reachability strength
     *
     * @param goodTimeInSec --> Time to determine the internet strength is Good
     * @param averageTimeInSec --> Time to determine the internet strength is Average
     * @param badTimeInSec --> Time to determine the internet strength is bad
     */
    public static void setReachabilityStrengthTime(int goodTimeInSec, int averageTimeInSec, int badTimeInSec) {
        // The values are not checked. If good exceeds average, the AVERAGE band can never match,
        // and the same applies between average and bad.
        goodReachableTime = goodTimeInSec;
        averageReachableTime = averageTimeInSec;
        badReachableTime = badTimeInSec;
    }

    /**
     * Applies and saves the given config, registers the network change receiver
     * and starts an internet check.
     */
    public static void initializeInternetMonitoring(Context context,
                                                    String configDataJson,
                                                    String gameObjectName,
                                                    String functionName) {
        RGPluginsLog.d("RGInternetConnectionUtil()->>ConfigData Received: " + configDataJson);

        RGInternetCheckConfig configData = RGInternetCheckConfig.getConfigData(context, configDataJson);
        // The raw JSON is saved so that retryForInternetConnection and
        // startMonitoringInternetConnection can reload it later.
        RGInternetCheckConfig.updateConfigDataInPref(context, configDataJson);
        configData.gameObjectName = gameObjectName;
        configData.functionName = functionName;

        RGPluginsLog.d("RGInternetConnectionUtil()->>ConfigData will applied: " + configData.toString());

        /**
         * Save data globally so that start monitoring will work for this
         */
        RGInternetConnectionUtil.context = context;
        // Kept statically so that a later startMonitoringInternetConnection uses this config
        // instead of the saved one.
        RGInternetConnectionUtil.configData = configData;

        /**
         * If any thread is running then we should apply the new configData on fly
         */
        if(threadList!=null && threadList.size()>0) {
            for(InternetMonitorThread thread : threadList) {
                thread.updateConfigData(configData);
            }
        }

        // Registers only once. The receiver is dropped only by stopMonitoringInternetConnection.
        registerNetworkChangeReceiver(context);

        checkForInternetConnection(configData);
    }

    /**
     * Checks the connection again with the last saved config, marked as a retry
     */
    public static void retryForInternetConnection(Context context,
                                  String gameObjectName,
                                  String functionName) {

        RGInternetConnectionUtil.context = context;
        RGInternetCheckConfig configData = RGInternetCheckConfig.getLastSavedConfigData(context);
        configData.gameObjectName = gameObjectName;
        configData.functionName = functionName;
        // Forces the Unity callback even when the status has not changed.
        configData.isRequestForRetry = true;
        checkForInternetConnection(configData);
    }

    /**
     * Starts a new monitoring thread, closing any running one
     */
    public static void startMonitoringInternetConnection(Context context) {
        RGPluginsLog.d("RGInternetConnectionUtil()->>Start Monitor Internet Connection");
        RGInternetConnectionUtil.context = context;
        if(configData == null) {
            // Falls back to the saved config when initializeInternetMonitoring has not run in this
            // process.
            configData = RGInternetCheckConfig.getLastSavedConfigData(context);
        }
        // Only one monitoring thread runs at a time.
        closeOtherThreadIfRunning();
        InternetMonitorThread t = new InternetMonitorThread(context, configData);
        threadList.add(t);
        t.start();
    }

    /**
     * Stops monitoring threads and unregisters the network change receiver
     */
    public static void stopMonitoringInternetConnection() {
        RGPluginsLog.d("RGInternetConnectionUtil()->>Stop Monitor Internet Connection");
        closeOtherThreadIfRunning();
        if(networkChangeReceiver != null) {
            networkChangeReceiver.unregisterReceiver();
            networkChangeReceiver = null;
        }
    }

    private static void closeOtherThreadIfRunning() {
        if(threadList!=null) {
            for (InternetMonitorThread t : threadList) {
                RGPluginsLog.d("RGInternetConnectionUtil()->>Closing another thread of internet check");
                t.stopMonitoringThread();
            }
            threadList.clear();
        }
    }

    /**
     * Check for internet connection, we will be pinging google urls firstly (unless avoided)
     * and then the inhouse urls, one after another.
     * As soon as any url gives a valid response we will say internet is available.
     * In case none of the urls gives a valid response, we will say network
     * not available.
     */
    public static void checkForInternetConnection(RGInternetCheckConfig configData) {
        try {
            // The queue is built lazily from the static context, so a context must already be set.
            // Stopping an existing queue holds new requests until InternetCheckVolleyRequest
            // starts it again.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
            } else {
                requestQueue.stop();
            }
            // A fresh object for every check, so the url walk always starts at index 0.
            InternetCheckVolleyRequest volleyRequest = new InternetCheckVolleyRequest(requestQueue, configData);
            volleyRequest.checkForInternetConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * set internet reachable value
     */
    static void setIsInternetReachable(boolean value) {
        isInternetReachable = value;
        RGPluginsLog.d("RGInternetConnectionUtil()->>IsInternetReachable: " + isInternetReachable);
    }

    /**
     * Based on time take by a url to ping, we will set the strength of internet for now user
     */
    static void setReachabilityStrength(long time) {
        // When unreachable, the strength is NONE whatever the time. With the defaults 2/7/10: 1
        // gives GOOD, 5 gives AVERAGE, 9 gives BAD, and 12 or a negative time gives NONE.
        if(!isInternetReachable) {
            reachabilityStrength = ReachabilityStrength.NONE.ordinal();
        }
        else if(time >= 0 && time <= goodReachableTime) {
            reachabilityStrength = ReachabilityStrength.GOOD.ordinal();
        }
        else if(time > goodReachableTime && time <= averageReachableTime) {
            reachabilityStrength = ReachabilityStrength.AVERAGE.ordinal();
        }
        else if(time > averageReachableTime && time <= badReachableTime) {
            reachabilityStrength = ReachabilityStrength.BAD.ordinal();
        } else {
            reachabilityStrength = ReachabilityStrength.NONE.ordinal();
        }
    }

    /**
     * Sends the internet status to Unity when it changed or when this is a retry request
     */
    public static void callUnityCallbackFunction(String gameObjectName, String functionName, boolean isRequestForRetry) {
        // Unity is told only when the status changed or on a retry. The stored last values are
        // updated either way.
        if(lastInternetStatus != isInternetReachable || isRequestForRetry) {
            UnityController.sendMessageToUnity(gameObjectName, functionName, String.valueOf(isInternetReachable));
        }
        lastStrength = reachabilityStrength;
        lastInternetStatus = isInternetReachable;
    }

    private static void registerNetworkChangeReceiver(Context context) {
        // The null check keeps a single registered receiver across repeated initialize calls.
        if(context!=null && networkChangeReceiver == null) { //Should not be null
            networkChangeReceiver = new RGNetworkChangeReceiver(context);
            context.registerReceiver(networkChangeReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static boolean isInternetAvailable() {
        return isInternetReachable;
    }

    public static int getReachabilityStrength() {
        return reachabilityStrength;
    }

    public static boolean isInternetMonitoringInProgress() {
        // True if any monitoring thread reports that it is still in progress.
        if(threadList != null) {
            for(InternetMonitorThread t : threadList) {
                if(t.isInternetMonitoringInProgress()) {
                    return true;
                }
            }
        }
        return false;
    }
}
