/*
 * getConfig returns its argument unchanged, so every key is its own text.
 */
package com.android.support;

/**
 * Source of the configuration texts that the code names by key. The texts are handed back as
 * they are given.
 */
public final class Main {
	public static String getConfig(String text) {
		return text;
	}
}
