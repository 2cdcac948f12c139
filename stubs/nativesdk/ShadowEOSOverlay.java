/*
 * Robolectric runs these shadow bodies in place of EOSOverlay's own methods, so each callback only
 * records and prints its arguments; the Robolectric resetter clears them between tests.
 */
package nativesdk;

import com.evrivel.mobile.eossdk.EOSOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native SDK, which can't be had here: a Robolectric shadow of EOSOverlay that
 * takes the overlay's native reports, records each one for the example and the tests to read, and
 * prints it as one line.
 */
@Implements(EOSOverlay.class)
public class ShadowEOSOverlay {
	public record Report(String name, List<Object> args) {
		@Override
		public String toString() {
			return name + args;
		}
	}

	public static final List<Report> reports = new ArrayList<>();

	private static void report(String name, Object... args) {
		Report report = new Report(name, Arrays.asList(args));
		reports.add(report);
		System.out.println("native SDK got " + report);
	}

	/**
	 * Whether a report with these arguments was recorded.
	 */
	public static boolean got(String name, Object... args) {
		return reports.contains(new Report(name, Arrays.asList(args)));
	}

	@Implementation
	protected static void OnLoadURL(long instanceId, long browserId, boolean bSuccess) {
		report("OnLoadURL", instanceId, browserId, bSuccess);
	}

	@Implementation
	protected static void OnBrowserStatusChange(long instanceId, long browserId, EOSOverlay.BrowserStatus status) {
		report("OnBrowserStatusChange", instanceId, browserId, status);
	}

	@Implementation
	protected static void OnExecuteJavascriptFunction(long instanceId, long browserId, String jsonData) {
		report("OnExecuteJavascriptFunction", instanceId, browserId, jsonData);
	}

	@Implementation
	protected static void OnEvaluateJavascriptResult(long instanceId, long browserId, long callbackId, String result) {
		report("OnEvaluateJavascriptResult", instanceId, browserId, callbackId, result);
	}

	@Resetter
	public static void reset() {
		reports.clear();
	}
}
