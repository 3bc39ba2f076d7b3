/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, the receiving end of
 * UnitySendMessage inside a Unity game. It is not part of the library: it prints each message
 * as one line and keeps it in MESSAGES, where the host example and the tests read it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Each message as "gameObject.method(message)", oldest first. */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + "(" + message + ")";
        System.out.println("Unity received: " + line);
        MESSAGES.add(line);
    }
}
