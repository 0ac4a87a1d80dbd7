package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, which can't be had here: each message sent to the game is only
 * logged under the tag "Unity", where tests read it and a person sees it on the console.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("Unity", gameObject + "." + method + "(\"" + text + "\")");
    }
}
