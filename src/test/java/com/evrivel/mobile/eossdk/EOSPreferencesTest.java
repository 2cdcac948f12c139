/*
 * Checks that the enabled-for-next-launch flag reads true at first and false once turned off, and
 * that turning it off writes a non-empty preferences file named after the package.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.android.support.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EOSPreferencesTest {
	@Test
	public void enabledForNextLaunchUntilSetOff() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Init comes first because the preference file checked below belongs to this activity's
		// package.
		EOSSDK.Init(game);
		assertTrue(EOSPreferences.GetEnabledForNextLaunch());

		EOSPreferences.SetEnabledForNextLaunch(false);
		assertFalse(EOSPreferences.GetEnabledForNextLaunch());
		String file = game.getPackageName() + Main.getConfig("1E352425");
		assertFalse(game.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
