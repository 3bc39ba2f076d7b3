package com.veldatro.plugins.internetcheck;

import android.content.Context;

/**
 * Checks the internet connection again and again, with the config's interval between two checks,
 * until it is stopped. The checks use RGInternetConnectionUtil's context, which is set before a
 * monitor starts.
 */
class InternetMonitorThread extends Thread {
    private volatile RGInternetCheckConfig configData;
    private volatile boolean isMonitoring;

    InternetMonitorThread(Context context, RGInternetCheckConfig configData) {
        this.configData = configData;
    }

    @Override
    public synchronized void start() {
        isMonitoring = true;
        super.start();
    }

    @Override
    public void run() {
        while (isMonitoring) {
            RGInternetConnectionUtil.checkForInternetConnection(configData);
            try {
                Thread.sleep(configData.getMonitoringIntervalInSec() * 1000L);
            } catch (InterruptedException e) {
                // Woken by stopMonitoringThread: the loop ends.
            }
        }
    }

    /**
     * The new config takes effect at the next check.
     */
    void updateConfigData(RGInternetCheckConfig configData) {
        this.configData = configData;
    }

    void stopMonitoringThread() {
        isMonitoring = false;
        interrupt();
    }

    boolean isInternetMonitoringInProgress() {
        return isMonitoring;
    }
}
