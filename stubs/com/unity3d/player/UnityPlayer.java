// Stand-in for the Unity engine's player, which hosts the bridge and cannot be had here: it shows
// each message sent to a game object in the log (tag UnityPlayer) instead of delivering it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Logs at info level, one line per message in the form object.method(message), which is the
     * shape the tests parse.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
