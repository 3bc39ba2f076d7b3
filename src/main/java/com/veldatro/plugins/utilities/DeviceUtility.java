/*
 * Reads facts about the app and device from the given context: the package's version name, the
 * ANDROID_ID secure setting and the application's label.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtility {

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
