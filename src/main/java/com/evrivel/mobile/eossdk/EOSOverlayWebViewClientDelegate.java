/*
 * Callback interface for a page's start and finish and for loss of its renderer.
 */
package com.evrivel.mobile.eossdk;

/**
 * Hears the page events of an EOSOverlayWebViewClient.
 */
public interface EOSOverlayWebViewClientDelegate {
	void onPageFinished();
	void onPageStarted(String url);
	void onRenderProcessGone();
}
