/*
 * Static holder of the game's activity. Init must run before GetApplicationContext, which reads
 * the stored activity.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the game's activity, set once by the host through Init.
 */
public final class EOSSDK {
	public static String EOSUserAgent = "";

	private static Activity activity;

	public static void Init(Activity currentActivity) {
		activity = currentActivity;
	}

	public static Activity GetActivity() {
		return activity;
	}

	/**
	 * Reads the context of whichever activity Init stored last.
	 */
	public static Context GetApplicationContext() {
		return activity.getApplicationContext();
	}
}
