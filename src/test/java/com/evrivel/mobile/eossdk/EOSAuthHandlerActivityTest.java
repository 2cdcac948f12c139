/*
 * Checks what EOSAuthHandlerActivity does with a VIEW intent. setUp registers a launcher activity
 * so a relaunch has a target, clears the stored login and sets a known ClientId. The tests cover a
 * matching scheme, a LaunchActivity that is used once, a mismatched or missing URI, and ResetData.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Android starts the activity on the sign-in redirect; the app's launcher is the host's part.
 */
@RunWith(RobolectricTestRunner.class)
public class EOSAuthHandlerActivityTest {
	private static final String GAME = "com.example.game.GameActivity";

	@Before
	public void setUp() {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		ComponentName game = new ComponentName(packageName, GAME);
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Registers GAME with a MAIN/LAUNCHER filter, so the relaunch asserted below has this
		// class as its target.
		packageManager.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(game, launcher);

		// The login data, ClientId and LaunchActivity are static, so each test resets them;
		// otherwise one test's redirect would carry over into the next.
		EOSAuthHandlerActivity.ResetData();
		EOSAuthHandlerActivity.ClientId = "GameClient";
		EOSAuthHandlerActivity.LaunchActivity = null;
	}

	private static EOSAuthHandlerActivity redirect(Uri uri) {
		// Running create alone is enough, because every assertion reads what the activity did by
		// then.
		return Robolectric.buildActivity(EOSAuthHandlerActivity.class, new Intent(Intent.ACTION_VIEW, uri)).create().get();
	}

	@Test
	public void aMatchingRedirectIsKeptAndTheGameRelaunched() {
		// Only ClientId is lowercased before the comparison
		EOSAuthHandlerActivity activity = redirect(Uri.parse("gameclient://auth?code=1"));

		// The whole URI text is kept as the login data.
		assertEquals("gameclient://auth?code=1", EOSAuthHandlerActivity.LoginData);
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals(GAME, relaunch.getComponent().getClassName());
		// Masks out any other flags, so only these three are compared.
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		assertEquals(flags, relaunch.getFlags() & flags);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launchActivityIsStartedOnce() {
		EOSAuthHandlerActivity.LaunchActivity = "com.example.game.StoreActivity";
		EOSAuthHandlerActivity activity = redirect(Uri.parse("gameclient://auth"));

		assertEquals("com.example.game.StoreActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// LaunchActivity is null after the start, which makes it a one-time target.
		assertNull(EOSAuthHandlerActivity.LaunchActivity);
	}

	@Test
	public void anotherSchemeOrNoDataKeepsNothing() {
		EOSAuthHandlerActivity mismatch = redirect(Uri.parse("otherclient://auth"));
		// A scheme other than the lowercased ClientId leaves LoginData empty and starts nothing,
		// but the activity still finishes.
		assertEquals("", EOSAuthHandlerActivity.LoginData);
		assertNull(shadowOf(mismatch).getNextStartedActivity());
		assertTrue(mismatch.isFinishing());

		EOSAuthHandlerActivity noData = redirect(null);
		assertEquals("", EOSAuthHandlerActivity.LoginData);
		assertNull(shadowOf(noData).getNextStartedActivity());
		// With no data at all the activity stays open, unlike the mismatched scheme above.
		assertFalse(noData.isFinishing());
	}

	@Test
	public void resetDataClearsTheLogin() {
		redirect(Uri.parse("gameclient://auth"));
		// A redirect stamps a positive timestamp, which gives ResetData something to clear.
		assertTrue(EOSAuthHandlerActivity.LoginDataTimestamp > 0);

		EOSAuthHandlerActivity.ResetData();
		assertEquals("", EOSAuthHandlerActivity.LoginData);
		assertEquals(0, EOSAuthHandlerActivity.LoginDataTimestamp);
	}
}
