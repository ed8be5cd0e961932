package com.unity3d.player;

import android.util.Log;

/** Stand-in for the Unity engine: each message meant for a game object goes to Android's log instead. */
public class UnityPlayer {
	public static final String TAG = "UnitySendMessage";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + " " + message);
	}
}
