/*
 * Logs each message and then passes it to UnitySendMessage, which calls the named method on the
 * named Unity game object.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

/**
 * Answers go back to Unity through here.
 */
public class UnityController {

    public static void sendMessageToUnity(String gameObject, String method, String message) {
        RGPluginsLog.d("UnityController()->>" + gameObject + "." + method + ": " + message);
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
