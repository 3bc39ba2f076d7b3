/*
 * Stand-in for Amazon Device Messaging's com.amazon.device.messaging.ADMMessageReceiver, which no
 * registry serves. It is not part of the library: it passes each intent it receives on to the
 * handler service that it was built with.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> handlerClass;

    public ADMMessageReceiver(Class<?> handlerClass) {
        this.handlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handlerClass));
    }
}
