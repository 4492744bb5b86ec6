// Stand-in for the Unity engine's player: the engine is the host that loads these plug-ins and is
// not part of this project. It only writes each message sent to the game to the Android log.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "/" + methodName + ": " + message);
    }
}
