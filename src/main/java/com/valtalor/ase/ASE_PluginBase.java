/*
 * Base for the plugins: they reach the game's activity through UnityPlayer.currentActivity and
 * answer through UnityPlayer.UnitySendMessage, to the game object named after the subclass and the
 * method it set with SetMethodName.
 */
package com.valtalor.ase;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * What every plugin shares: the activity Unity runs in, and events sent to the game object named
 * after the plugin as "<code>/<text>" to the method set by SetMethodName.
 */
public class ASE_PluginBase {

	private String methodName;

	protected void SetMethodName(String name) {
		methodName = name;
	}

	protected void SendMessage(int code, String text) {
		// getClass() is the runtime subclass, so ASE_Tapjoy sending code 0 with text "" gives game
		// object "ASE_Tapjoy" and message "0/".
		UnityPlayer.UnitySendMessage(getClass().getSimpleName(), methodName, code + "/" + text);
	}

	protected Activity GetActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Runs on the UI thread; an exception is logged, so it can't bring down the game.
	 */
	protected void runSafelyOnUiThread(final Runnable runnable) {
		GetActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Exception e) {
					Log.e(ASE_PluginBase.this.getClass().getSimpleName(), "error on UI thread: " + e);
				}
			}
		});
	}
}
