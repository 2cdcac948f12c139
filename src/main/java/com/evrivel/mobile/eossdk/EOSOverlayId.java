/*
 * Immutable pair of instance id and browser id with value equality and hashing, so equal pairs
 * match as map or set keys. toString prints both ids as unsigned decimals for use as a log prefix.
 */
package com.evrivel.mobile.eossdk;

import com.android.support.Main;

import java.util.Objects;

/**
 * Identifies an overlay browser by its instance id and browser id
 */
public final class EOSOverlayId {
	public final long InstanceId;
	public final long BrowserId;

	public EOSOverlayId(long instanceId, long browserId) {
		InstanceId = instanceId;
		BrowserId = browserId;
	}

	/**
	 * Formats the id as unsigned, so an id with the top bit set, such as -1, prints as
	 * 18446744073709551615 rather than a negative number.
	 */
	public static String UnknownBrowserIdString(long unknownBrowserId) {
		return Main.getConfig("1A1971") + Long.toUnsignedString(unknownBrowserId) + Main.getConfig("6112716914");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Requires the exact same class, so null or any other type is never equal.
		if (obj == null || EOSOverlayId.class != obj.getClass()) {
			return false;
		}
		EOSOverlayId overlayId = (EOSOverlayId) obj;
		return InstanceId == overlayId.InstanceId &&
				BrowserId == overlayId.BrowserId;
	}

	@Override
	public int hashCode() {
		return Objects.hash(InstanceId, BrowserId);
	}

	@Override
	public String toString() {
		return Main.getConfig("1A1971") + Long.toUnsignedString(InstanceId) +
				Main.getConfig("611271") + Long.toUnsignedString(BrowserId) + Main.getConfig("1C");
	}
}
