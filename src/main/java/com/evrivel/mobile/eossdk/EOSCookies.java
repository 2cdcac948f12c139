/*
 * Works over the app-wide CookieManager for the overlay. RemoveAllCookies clears everything, and
 * SetCookies sets a list of cookies for one URL and answers once. EOSCookiesTest chains the two,
 * setting the cookies inside the clear's callback.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The overlay web views' cookies, over the app's CookieManager.
 */
public final class EOSCookies {
	public static void RemoveAllCookies(ValueCallback<Boolean> callback) {
		CookieManager.getInstance().removeAllCookies(callback);
	}

	/**
	 * Answers once, after the last cookie: true only when every cookie was set.
	 */
	public static void SetCookies(String url, List<String> cookies, ValueCallback<Boolean> callback) {
		// An empty list answers true at once, since no per-cookie callback would ever count down.
		if(cookies.isEmpty()) {
			callback.onReceiveValue(true);
			return;
		}

		CookieManager cookieManager = CookieManager.getInstance();
		// Counts down once per callback, so the single answer goes out after the last one,
		// whatever order they arrive in.
		AtomicInteger remaining = new AtomicInteger(cookies.size());
		AtomicBoolean allSet = new AtomicBoolean(true);
		for(String cookie : cookies) {
			cookieManager.setCookie(url, cookie, (set) -> {
				if(!set) {
					allSet.set(false);
				}
				if(remaining.decrementAndGet() == 0) {
					callback.onReceiveValue(allSet.get());
				}
			});
		}
	}
}
