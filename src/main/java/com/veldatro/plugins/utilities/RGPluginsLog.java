/*
 * Debug and info logging: d always writes under the "RGPlugins" tag, while importantLog uses the
 * caller's tag.
 */
package com.veldatro.plugins.utilities;

import android.util.Log;

public class RGPluginsLog {
    private static final String TAG = "RGPlugins";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void importantLog(String tag, String message) {
        Log.i(tag, message);
    }
}
