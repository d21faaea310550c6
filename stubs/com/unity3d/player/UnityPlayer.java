// Stand-in for the Unity engine, which loads the plugin: the game's build supplies the real class.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/** The activity the game runs in; whoever does Unity's part sets it. */
	public static Activity currentActivity;

	/** Shows what the game object would receive, on the log (tag "Unity") and on standard output. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + " " + method + " " + message;
		// Nothing reaches a game object here, unlike Unity, which calls the named method on that
		// object.
		Log.i("Unity", line);
		System.out.println("Unity receives " + line);
	}
}
