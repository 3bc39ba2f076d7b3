/*
 * Shared helpers for the plug-ins: connectivity, bitmap scaling, screen size, one private
 * preferences file, MD5 hex, quiet closing, JSON access and private-storage images. Several
 * helpers print or return null on failure instead of throwing.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Util {
    private static final String PREF_NAME = "rg_plugins_pref";
    /**
     * The game's context. The library never sets it: the game sets it before it calls
     * CPPHelper.startCheckerThread().
     */
    public static Context context;

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, and so does having no active
        // network.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, float factor) {
        // Both sides are rounded to the nearest pixel, so a 101×51 bitmap at factor 0.5 becomes
        // 51×26, since 50.5 and 25.5 round up. The final true asks for filtered scaling.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor), Math.round(bitmap.getHeight() * factor), true);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void showLog(String log) {
        RGPluginsLog.d(log);
    }

    /**
     * The plug-ins' own preferences file.
     */
    public static SharedPreferences getSharedPref(Context context) {
        // Every plug-in uses the same file name, so the push classes and the other helpers read
        // and write the same keys.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void putStringInSharedPref(Context context, String key, String value) {
        getSharedPref(context).edit().putString(key, value).apply();
    }

    public static String getMD5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives 32
                // characters; %02x prints a negative byte as its unsigned value.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void closeStream(Closeable stream) {
        try {
            // A null stream is skipped and a failed close is only printed, which lets callers use
            // this in finally blocks.
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value of the key as text, or null when the key is absent.
     */
    public static String getStringFromJson(JSONObject jsonObject, String key) {
        // has is checked first because optString alone gives an empty string for an absent key.
        return jsonObject.has(key) ? jsonObject.optString(key) : null;
    }

    /**
     * The parsed object, or null when the text is not a JSON object.
     */
    public static JSONObject getJsonObject(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The decoded image of a file in the app's private storage, or null when it is absent.
     */
    public static Bitmap readBitmapFromPrivateStorage(Context context, String fileName) {
        FileInputStream inputStream = null;
        try {
            // Opens the named file in the app's private files directory. A missing or unreadable
            // file gives null, and the finally block closes the stream even after the return.
            inputStream = context.openFileInput(fileName);
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            return null;
        } finally {
            closeStream(inputStream);
        }
    }
}
