package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.support.Main;

/**
 * WebViewClient implementation for the overlay web views.
 */
class EOSOverlayWebViewClient extends WebViewClient
{
	// ============================================================
	//  PRIVATE PROPERTIES
	private final EOSOverlayWebViewClientDelegate delegate;

	// ============================================================
	//  PUBLIC PROPERTIES
	public final EOSOverlayId OverlayId;

	// ============================================================
	//  PUBLIC METHODS
	public EOSOverlayWebViewClient(EOSOverlayId overlay, EOSOverlayWebViewClientDelegate delegate)
	{
		this.OverlayId = overlay;
		this.delegate = delegate;
	}

	/**
	 * Indicates that all URLs should be loaded by the WebView instead of sending them to a third-party, such as the
	 * external browser.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		// Returning false keeps every navigation inside this WebView, including links the page
		// opens.
		return false;
	}

	/**
	 * Overrides WebViewClient.onLoadResource to include url being loaded in log call.
	 */
	@Override
	public void onLoadResource(WebView view, String url)
	{
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + Main.getConfig("6115040506252C3D224F360522230622333E1025262B403B7C282F1C24372D012C3C215B3D31226D701E04056969") + EOSLog.Redact(url));
		super.onLoadResource(view, url);
	}

	/**
	 * Overrides WebViewClient.onPageFinished to:
	 * <ul>
	 *  <li>Provide a call to delegate.onPageFinished()</li>
	 *  <li>Update the overlay's loading status when the page progress has reached 100%</li>
	 * </ul>
	 */
	@Override
	public void onPageFinished(WebView view, String url)
	{
		EOSLog.OverlayInternal.Log(OverlayId + Main.getConfig("6115040506252C3D224F360522230622333E1025262B403B7C282F002A312C152021275D2737236D701E04056969") + EOSLog.Redact(url));
		super.onPageFinished(view, url);
		// onPageFinished can fire before the page is fully loaded, for example across redirects.
		// END_LOAD and the delegate call happen only once progress reaches 100.
		if(view.getProgress() >= 100)
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);
			delegate.onPageFinished();
		}
	}

	/**
	 * Overrides WebViewClient.onPageStarted to:
	 * <ul>
	 *  <li>Provide a call to delegate.onPageStarted()</li>
	 *  <li>Update the overlay's loading status.</li>
	 * </ul>
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		EOSLog.OverlayInternal.Log(OverlayId + Main.getConfig("6115040506252C3D224F360522230622333E1025262B403B7C282F002A312C003D2E3C5A2A366B6105191A7373") + EOSLog.Redact(url));
		super.onPageStarted(view, url, favicon);
		// The delegate is told before BEGIN_LOAD is reported, so it sees the new url first.
		delegate.onPageStarted(url);
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);
	}

	/**
	 * Overrides WebViewClient.onReceivedError to log the error and report a load error for the main frame.
	 */
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		EOSLog.Overlay.Warning(OverlayId + Main.getConfig("6115040506252C3D224F360522230622333E1025262B403B7C282F022E352C3A3F2A2A6B3D2028337C6B1F3A1E282620683D332A246A6B")
				+ request.isForMainFrame() + Main.getConfig("6D70193338262C3C3A0E1A000B7B70")
				+ EOSLog.Redact(request.getUrl().toString()) + Main.getConfig("6D700E243B3C3B6F0D412B377D61")
				+ EOSLog.RedactInt(error.getErrorCode()) + Main.getConfig("6D700E243B3C3B756E")
				+ EOSLog.Redact(error.getDescription().toString()));
		super.onReceivedError(view, request, error);

		// Only a failing main frame marks the overlay as LOAD_ERROR. Failed sub-resources such as
		// images or scripts are only logged.
		if(request.isForMainFrame())
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	/**
	 * Overrides WebViewClient.onReceivedHttpError to log the error and report a load error for the main frame.
	 */
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("6115040506252C3D224F360522230622333E1025262B403B7C282F022E352C3A3F2A2A663B2637042239393B7F69063D632E3B2907222A3B2C6969")
				+ request.isForMainFrame() + Main.getConfig("6D70193338262C3C3A0E1A000B7B70")
				+ EOSLog.Redact(request.getUrl().toString())
				+ Main.getConfig("6D700E243B3C3B6F1D5A2E2632327008392D36736F")
				+ EOSLog.RedactInt(errorResponse.getStatusCode()) + Main.getConfig("6D700E243B3C3B756E")
				+ EOSLog.Redact(errorResponse.getReasonPhrase()));
		super.onReceivedHttpError(view, request, errorResponse);

		// As with network errors, only a main-frame HTTP error changes the browser status.
		if(request.isForMainFrame())
		{
			EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
		}
	}

	/**
	 * Overrides WebViewClient.onReceivedSslError to log the error and cancel the load.
	 */
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("6115040506252C3D224F360522230622333E1025262B403B7C282F022E352C3A3F2A2A7D3C3E023322242465731C1D02146F") + EOSLog.Redact(error.getUrl()) + Main.getConfig("6D701B24203E283D370E0A20352E227176") + EOSLog.RedactInt(error.getPrimaryError()) + Main.getConfig("6D700E243B3C3B756E") + EOSLog.Redact(error.toString()));

		// The load is always cancelled and never allowed to proceed, whatever the certificate
		// error is.
		handler.cancel();
	}

	/**
	 * Overrides WebViewClient.onRenderProcessGone to log the loss of the render process and notify the delegate.
	 */
	@Override
	public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
	{
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("6115040506252C3D224F360522230622333E1025262B403B7C282F022E382D363B1F3C412C3734321724382C7F690D3C4138212233703F333B3E20212F5A263D296125253331232C2C3A4B2B7C6712352532203D2E6F2D5C2E212F24346B253D323D3A3D026F16223531223A7373") + EOSLog.Redact(detail.toString()) + Main.getConfig("6D70") + (detail.didCrash() ? Main.getConfig("143E2E2E39362A3B2B4A6F3135202323") : Main.getConfig("0E1F06")));

		super.onRenderProcessGone(view, detail);

		// The WebView whose renderer died cannot be used again. The delegate is responsible for
		// replacing or closing it.
		delegate.onRenderProcessGone();

		// Returning true tells the system the app has handled the lost renderer. Returning false
		// would let the app process be killed.
		return true;
	}
}
