/*
 * Static meeting point between the native host and the Java overlay. It holds the one
 * WidgetManager that the host drives and the domain list checked before scripts run. Its native
 * methods carry load results, status changes, page calls and script results back to the host.
 */
package com.evrivel.mobile.eossdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The overlay's entry point for the native SDK: the widget manager it drives, the domains whose
 * pages may run its scripts, and the reports it hears back.
 */
public final class EOSOverlay {
	public enum BrowserStatus {
		BEGIN_LOAD,
		END_LOAD,
		LOAD_ERROR,
		CLOSED,
		CRASHED
	}

	public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

	private static volatile List<String> validDomains = Collections.emptyList();

	public static Iterable<String> GetValidDomains() {
		return validDomains;
	}

	public static void SetValidDomains(String[] domains) {
		// Clones the array, so later writes to the caller's array leave the list alone, and
		// replaces the volatile field as a whole.
		validDomains = Arrays.asList(domains.clone());
	}

	public static native void OnLoadURL(long instanceId, long browserId, boolean bSuccess);
	public static native void OnBrowserStatusChange(long instanceId, long browserId, BrowserStatus status);
	public static native void OnExecuteJavascriptFunction(long instanceId, long browserId, String jsonData);
	public static native void OnEvaluateJavascriptResult(long instanceId, long browserId, long callbackId, String result);
}
