/*
 * Logs one message per level and checks the Android log priority each lands at under the fallback
 * tag. FATAL and ERROR map to ERROR, DISPLAY and LOG map to INFO, VERBOSE maps to DEBUG and
 * VERY_VERBOSE maps to VERBOSE. OVERLAY_INTERNAL messages never reach that tag.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Log;

import com.android.support.Main;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The native logger takes nothing here, so EOS and OVERLAY messages fall back to the Android log.
 */
@RunWith(RobolectricTestRunner.class)
public class EOSLoggerTest {
	private static Map<String, Integer> fallbackPriorities() {
		Map<String, Integer> priorities = new HashMap<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(Main.getConfig("041F18050D18"))) {
			// Keys each entry by the message's last word, so "a very-verbose" becomes
			// "very-verbose"; a word that appears twice keeps the later priority.
			priorities.put(item.msg.substring(item.msg.lastIndexOf(' ') + 1), item.type);
		}
		return priorities;
	}

	@Test
	public void fallbackPriorityFollowsTheLevel() {
		EOSLog.Overlay.Fatal("a fatal");
		EOSLog.Overlay.Error("an error");
		EOSLog.Overlay.Warning("a warning");
		EOSLog.Overlay.Display("a display");
		EOSLog.Overlay.Log("a log");
		EOSLog.Overlay.Verbose("a verbose");
		EOSLog.Eos.VeryVerbose("a very-verbose");
		EOSLog.OverlayInternal.Error("an internal");

		Map<String, Integer> priorities = fallbackPriorities();
		assertEquals(Log.ERROR, (int) priorities.get("fatal"));
		assertEquals(Log.ERROR, (int) priorities.get("error"));
		assertEquals(Log.WARN, (int) priorities.get("warning"));
		assertEquals(Log.INFO, (int) priorities.get("display"));
		assertEquals(Log.INFO, (int) priorities.get("log"));
		assertEquals(Log.DEBUG, (int) priorities.get("verbose"));
		assertEquals(Log.VERBOSE, (int) priorities.get("very-verbose"));
		assertFalse(priorities.containsKey("internal"));
	}
}
