package com.veldatro.plugins.internetcheck;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.veldatro.plugins.utilities.Util;

/**
 * The internet check's config, sent by Unity as JSON whose keys are the field names. No url is
 * built in: a url that the JSON leaves out stays null and is skipped.
 */
public class RGInternetCheckConfig {
    private static final String PREF_KEY_CONFIG = "rg_internet_check_config";

    private boolean shouldAvoidGoogleCheck;
    private String googleFirstUrlToPing;
    private String googleSecondUrlToPing;
    private String inhouseFirstUrlToPing;
    private String inhouseSecondUrlToPing;
    private int timeOutInSec = 5;
    /**
     * The wait of the monitoring thread between two checks.
     */
    private int monitoringIntervalInSec = 10;
    /**
     * Answers with these status codes count as failures, as no answer (0) does.
     */
    private int[] invalidHttpCodes = new int[0];

    /**
     * Set by RGInternetConnectionUtil, never taken from the JSON.
     */
    transient String gameObjectName;
    transient String functionName;
    transient boolean isRequestForRetry;

    /**
     * The config of the JSON, or the last saved one when the JSON is null or not valid.
     */
    static RGInternetCheckConfig getConfigData(Context context, String json) {
        RGInternetCheckConfig configData = parse(json);
        return configData != null ? configData : getLastSavedConfigData(context);
    }

    /**
     * Saves the raw JSON. Only JSON that parses is saved, so the saved config stays the last valid
     * one.
     */
    static void updateConfigDataInPref(Context context, String json) {
        if (parse(json) != null) {
            Util.putStringInSharedPref(context, PREF_KEY_CONFIG, json);
        }
    }

    /**
     * The saved config, or the defaults when nothing is saved.
     */
    static RGInternetCheckConfig getLastSavedConfigData(Context context) {
        RGInternetCheckConfig configData = parse(Util.getSharedPref(context).getString(PREF_KEY_CONFIG, null));
        return configData != null ? configData : new RGInternetCheckConfig();
    }

    private static RGInternetCheckConfig parse(String json) {
        try {
            return new Gson().fromJson(json, RGInternetCheckConfig.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public boolean isHttpCodeInvalid(int status) {
        if (status == 0) {
            return true;
        }
        for (int invalidHttpCode : invalidHttpCodes) {
            if (invalidHttpCode == status) {
                return true;
            }
        }
        return false;
    }

    public String getGameObjectName() {
        return gameObjectName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public boolean isShouldAvoidGoogleCheck() {
        return shouldAvoidGoogleCheck;
    }

    public String getGoogleFirstUrlToPing() {
        return googleFirstUrlToPing;
    }

    public String getGoogleSecondUrlToPing() {
        return googleSecondUrlToPing;
    }

    public String getInhouseFirstUrlToPing() {
        return inhouseFirstUrlToPing;
    }

    public String getInhouseSecondUrlToPing() {
        return inhouseSecondUrlToPing;
    }

    public int getTimeOutInSec() {
        return timeOutInSec;
    }

    public int getMonitoringIntervalInSec() {
        return monitoringIntervalInSec;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this) + ", gameObjectName: " + gameObjectName + ", functionName: " + functionName
                + ", isRequestForRetry: " + isRequestForRetry;
    }
}
