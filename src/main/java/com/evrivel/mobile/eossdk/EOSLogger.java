/*
 * Routes log messages for one EOSLog.Category to the native Log method, falling back to Android's
 * Log class for the OVERLAY and EOS categories only. Each level method forwards its message to
 * logInternal with the matching EOSLog.Level, and logInternal chooses the Android priority from
 * that level.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import com.android.support.Main;

public final class EOSLogger {
	final EOSLog.Category category;
	private final boolean isOverlayCategory;

	public EOSLogger(EOSLog.Category category) {
		this.category = category;
		// Only these two categories fall back, so EOS_INTERNAL and OVERLAY_INTERNAL messages that
		// the native logger refuses are dropped.
		isOverlayCategory = category == EOSLog.Category.OVERLAY || category == EOSLog.Category.EOS;
	}

	/**
	 * Gives each named category its own tag string, and any category not listed gets the default
	 * tag.
	 */
	private static String categoryTag(EOSLog.Category category) {
		switch(category) {
			case EOS:
				return Main.getConfig("0D3F2C132620");
			case EOS_INTERNAL:
				return Main.getConfig("0D3F2C13262000213A4B3D3C262D");
			case OVERLAY:
				return Main.getConfig("0D3F2C13262006392B5C23333E");
			case OVERLAY_INTERNAL:
				return Main.getConfig("0D3F2C193F363B232F57063C332422253725");
			default:
				return Main.getConfig("0D3F2C1326201C212540202529");
		}
	}

	/**
	 * Implemented in native code; its return value decides whether logInternal writes the message
	 * to the Android log.
	 */
	public static native boolean Log(EOSLog.Category category, EOSLog.Level level, String message);

	public void Display(String message) { logInternal(EOSLog.Level.DISPLAY, message); }
	public void Error(String message) { logInternal(EOSLog.Level.ERROR, message); }
	public void Fatal(String message) { logInternal(EOSLog.Level.FATAL, message); }
	public void Log(String message) { logInternal(EOSLog.Level.LOG, message); }
	public void Verbose(String message) { logInternal(EOSLog.Level.VERBOSE, message); }
	public void VeryVerbose(String message) { logInternal(EOSLog.Level.VERY_VERBOSE, message); }
	public void Warning(String message) { logInternal(EOSLog.Level.WARNING, message); }

	// Falls back to the Android log when the native logger did not take the message
	private void logInternal(EOSLog.Level level, String message) {
		if(!Log(category, level, message) && isOverlayCategory) {
			// The fallback message is prefixed with the category tag and a configured separator,
			// because every level writes under the one Android tag used below.
			message = categoryTag(category) + Main.getConfig("7B70") + message;
			// WARNING warns, DISPLAY and LOG inform, VERBOSE debugs, VERY_VERBOSE is verbose, and
			// anything else is an error.
			switch(level) {
				case WARNING:
					// The tag is the same in every branch, so the level only selects the Android
					// priority.
					Log.w(Main.getConfig("041F18050D18"), message);
					break;
				case DISPLAY:
				case LOG:
					Log.i(Main.getConfig("041F18050D18"), message);
					break;
				case VERBOSE:
					Log.d(Main.getConfig("041F18050D18"), message);
					break;
				case VERY_VERBOSE:
					Log.v(Main.getConfig("041F18050D18"), message);
					break;
				default:
					Log.e(Main.getConfig("041F18050D18"), message);
					break;
			}
		}
	}
}
