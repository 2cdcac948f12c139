package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.support.Main;

/**
 * The SDK preferences object.
 */

public class EOSPreferences
{
	/**
	 * <summary>
	 * Gets whether the overlay is enabled for the next launch; defaults to true.
	 * <summary>
	 */
	public static boolean GetEnabledForNextLaunch()
	{
		// An absent key reads as true, so the overlay starts enabled until
		// SetEnabledForNextLaunch(false) is stored. The same key must be used here and in the
		// setter.
		return getPrefs().getBoolean(Main.getConfig("041F18050D186700384B3D3E26381525372B3F2C2B08413D1C22392407373C3D2A27"), true);
	}

	/**
	 * <summary>
	 * Sets whether the overlay is enabled for the next launch.
	 * <summary>
	 */
	public static void SetEnabledForNextLaunch(boolean enabled)
	{
		SharedPreferences.Editor editor = getPrefs().edit();

		editor.putBoolean(Main.getConfig("041F18050D186700384B3D3E26381525372B3F2C2B08413D1C22392407373C3D2A27"), enabled);
		// apply() writes to disk asynchronously. Reads in this process see the new value
		// immediately.
		editor.apply();
	}

	private static SharedPreferences getPrefs()
	{
		Context context = EOSSDK.GetApplicationContext();
		// The file name is prefixed with the package name. MODE_PRIVATE limits access to this app.
		return context.getSharedPreferences(context.getPackageName() + Main.getConfig("1E352425"), Context.MODE_PRIVATE);
	}
}
