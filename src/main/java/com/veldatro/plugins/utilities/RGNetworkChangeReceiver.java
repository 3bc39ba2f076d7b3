package com.veldatro.plugins.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.cpputils.CPPHelper;

/**
 * Registered for connectivity changes. Each change is handed on to the game's native side.
 */
public class RGNetworkChangeReceiver extends BroadcastReceiver {
    private final Context context;

    /**
     * @param context the context that this receiver is registered on
     */
    public RGNetworkChangeReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CPPHelper.onNetworkChange(context);
    }

    /**
     * Takes this receiver off its context. A receiver that is not registered is only logged.
     */
    public void unregisterReceiver() {
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            RGPluginsLog.d("RGNetworkChangeReceiver()->>Not registered: " + e.getMessage());
        }
    }
}
