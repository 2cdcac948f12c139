/*
 * Object exposed to page JavaScript for one overlay, where only the annotated methods can be
 * called from the page. Each call is handed to the shared widget manager tagged with this
 * overlay's id, and payloads are redacted before they are logged.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

import com.android.support.Main;

// Javascript interface used to pass in bridge parameters to webview
public final class EOSOverlayJavascriptInterface {
	public final EOSOverlayId OverlayId;

	public EOSOverlayJavascriptInterface(EOSOverlayId overlayId) {
		OverlayId = overlayId;
	}

	@JavascriptInterface
	public long GetNextJavascriptCallbackId() {
		// The id is issued by the widget manager rather than counted here. This interface only
		// logs it and returns it to the page.
		long callbackId = EOSOverlay.WidgetManager.GetNextJavascriptCallbackId();
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + Main.getConfig("6115040503000B3D274A28376906353F182C2B3D052F582E212433393B220A3225232C4F2C390E256A6B7A691928392F5D2C202E31240837253F2B2E2D4506367D61") + callbackId);
		return callbackId;
	}

	@JavascriptInterface
	public String GetNavHeight() {
		// Returns a fixed configured string; no height is measured.
		return Main.getConfig("75683B2E");
	}

	// Javascript callback that forwards a function call to the widget manager
	@JavascriptInterface
	public void OnExecuteJavascriptFunction(long callbackId, String jsonData) {
		EOSLog.OverlayInternal.VeryVerbose(
			OverlayId + Main.getConfig("6115040506252C3D224F361826373138353B3A393B07403B373527312833671C270A364B2C2733241A2A2028202A3D275E3B14322F333F3F263D736F620E0C332B2D322A35221A2D756E") +
			callbackId +
			Main.getConfig("6D700105061D1A3B3C4721357D61") +
			EOSLog.Redact(jsonData)
		);

		// jsonData is passed on unparsed together with this interface's overlay id, so the manager
		// knows which overlay made the call.
		EOSOverlay.WidgetManager.OnExecuteJavascriptFunction(OverlayId, callbackId, jsonData);
	}
}
