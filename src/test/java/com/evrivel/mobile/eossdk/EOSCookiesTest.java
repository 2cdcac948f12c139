/*
 * Checks that clearing the cookies and then setting three new ones gives a single true answer and
 * leaves only the new cookies, with the stale one gone.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EOSCookiesTest {
	private static final String URL = "https://store.example.com/";

	@Test
	public void clearedThenEveryCookieSetWithOneAnswer() {
		CookieManager.getInstance().setCookie(URL, "stale=1");
		List<Boolean> answers = new ArrayList<>();
		EOSCookies.RemoveAllCookies(cleared -> EOSCookies.SetCookies(URL, Arrays.asList("a=1", "b=2", "c=3"), answers::add));
		// Idling the main looper lets the queued cookie callbacks run before the assertions.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		// A list holding one true shows that the combined callback fired exactly once.
		assertEquals(Arrays.asList(true), answers);
		assertEquals("a=1; b=2; c=3", CookieManager.getInstance().getCookie(URL));
	}
}
