/*
 * Declares the log categories and the levels from FATAL down to VERY_VERBOSE, plus one shared
 * logger for each of EOS, OVERLAY and OVERLAY_INTERNAL.
 */
package com.evrivel.mobile.eossdk;

/**
 * The SDK's log categories, levels and loggers.
 */
public final class EOSLog {
	public enum Category {
		EOS,
		EOS_INTERNAL,
		OVERLAY,
		OVERLAY_INTERNAL
	}

	public enum Level {
		FATAL,
		ERROR,
		WARNING,
		DISPLAY,
		LOG,
		VERBOSE,
		VERY_VERBOSE
	}

	public static final EOSLogger Eos = new EOSLogger(Category.EOS);
	public static final EOSLogger Overlay = new EOSLogger(Category.OVERLAY);
	public static final EOSLogger OverlayInternal = new EOSLogger(Category.OVERLAY_INTERNAL);

	/**
	 * Stands in for a value that must not reach the log.
	 */
	public static String Redact(String value) {
		// The value is ignored: every call returns the same placeholder, so the value never
		// reaches the log.
		return "<redacted>";
	}

	/**
	 * Returns the same fixed placeholder for ints.
	 */
	public static String RedactInt(int value) {
		return "<redacted>";
	}
}
