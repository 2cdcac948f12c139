/*
 * Builds a transparent WebView over the activity's whole root view, along with a darkened
 * background, a loading bar and a close button, and loads overlay pages in it. LoadURL runs an
 * asynchronous chain: it clears all cookies, sets the given ones, applies the display settings,
 * reports the result through EOSOverlay.OnLoadURL and then loads the URL. On each page start,
 * script forwarding through the evaluator is deferred and is re-enabled only when the host matches
 * a valid domain. EndWebview destroys the views and sets webView to null, and the methods that use
 * the web view check for that null first.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.support.Main;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate {
	/**
	 * Its InstanceId and BrowserId identify this browser in every EOSOverlay callback.
	 */
	public final EOSOverlayId OverlayId;

	/**
	 * Until the first SetDisplaySettings call, GetDisplaySettings returns this default-constructed
	 * instance; the atomic reference lets other threads read the value while the UI thread applies
	 * it.
	 */
	private final AtomicReference<EOSOverlayWebviewDisplaySettings> displaySettingsRef = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());

	private boolean isVisible = false; // If the overlay was sucessfully loaded with visibility = true

	private EOSOverlayWebView webView;
	private final EOSOverlayEvaluatorJS evaluator;
	private EOSOverlayLoadingBar loadingBar;
	private EOSOverlayClosedButton closeButton;
	private EOSOverlayBackground background;

	public EOSOverlayBrowser(Activity currentActivity, EOSOverlayId overlayId, final String title, EOSOverlayWebviewDisplaySettings displaySettings) {
		EOSLog.OverlayInternal.VeryVerbose(overlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7B606F666A2E2626687C6B1C2825281C2D5C2622337B70") + EOSLog.Redact(title));

		OverlayId = overlayId;

		// Views are added to the root view rather than the content view, so the overlay can cover
		// the whole window.
		final ViewGroup contentView = (ViewGroup) currentActivity.findViewById(android.R.id.content).getRootView();
		background = new EOSOverlayBackground(currentActivity, contentView);
		webView = new EOSOverlayWebView(currentActivity, overlayId);
		// Page scripts can call EOSOverlayJavascriptInterface under the configured name.
		webView.addJavascriptInterface(new EOSOverlayJavascriptInterface(overlayId), Main.getConfig("243F38143B3A2D282B643C"));
		// The SDK's user agent, formatted with the configured pattern, is appended to the
		// platform's default user agent.
		webView.getSettings().setUserAgentString(WebSettings.getDefaultUserAgent(currentActivity) + String.format(Main.getConfig("617538"), EOSSDK.EOSUserAgent));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new EOSOverlayWebChromeClient(currentActivity, overlayId));
		webView.setWebViewClient(new EOSOverlayWebViewClient(overlayId, this));
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);

		// A null outline provider stops the web view from casting an elevation shadow once setZ
		// raises it.
		webView.setOutlineProvider(null);

		// The web view starts hidden and ignores input until applyDisplaySettings makes it
		// visible.
		SetVisibility(webView, false);
		contentView.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// The safe-area listener is decided only by the settings passed here; later
		// SetDisplaySettings calls neither add nor remove it.
		if(displaySettings != null && displaySettings.bUseSafeArea) {
			ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> applyWindowInsets(currentActivity, view, insets));
		}

		webView.invalidate();

		evaluator = new EOSOverlayEvaluatorJS(this.webView, overlayId);
		evaluator.Get().EvaluateJS(0, false, title);

		loadingBar = new EOSOverlayLoadingBar(currentActivity, contentView);
		// The loading bar is created after the web view and brought to the front so that it draws
		// on top.
		loadingBar.bringToFront();

		try {
			// If construction fails, the error is logged and closeButton stays null, and every
			// later use checks for that.
			closeButton = new EOSOverlayClosedButton(currentActivity, contentView, this);
		}
		catch(Exception e) {
			EOSLog.Overlay.Error(overlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B732A23215D2A722534243F3927732C3D3C413D72") + e);
		}
	}

	/**
	 * getIdentifier returns 0 when no dimension resource has the looked-up name, so the result is
	 * then 0 pixels.
	 */
	private int getInsetDimension(Context context, int orientation) {
		Resources resources = context.getResources();
		int resId = resources.getIdentifier((orientation == Configuration.ORIENTATION_PORTRAIT) ? Main.getConfig("2F313D3F2E323D262140103026330F23332034213B") : Main.getConfig("2F313D3F2E323D262140103026330F23332034213B11422E3C2332332A262C"), "dimen", Main.getConfig("203E2F24263A2D"));
		int dimSize = 0;
		if(resId > 0) {
			dimSize = resources.getDimensionPixelSize(resId);
		}

		return dimSize;
	}

	/**
	 * Last step of the LoadURL chain: the settings are stored and posted before success is
	 * reported and the URL is loaded.
	 */
	private void onCookiesSet(EOSOverlayWebviewDisplaySettings displaySettings, String url, Boolean set) {
		if(!set) {
			EOSLog.Overlay.Error(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D05202F4A1A000B6D7018333D10262025472A21672731223A2C37"));
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			return;
		}

		if(webView == null) {
			EOSLog.Overlay.Error(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D05202F4A1A000B6D701C332B05202A390E213D672D3F25312C21692A36473C2634"));
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
			return;
		}

		SetDisplaySettings(displaySettings);
		isVisible = displaySettings.bIsVisible;

		EOSLog.OverlayInternal.Log(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D05202F4A1A000B6D700438053C282B1B7C03"));
		EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);

		webView.loadUrl(url);

		if(loadingBar != null && isVisible) {
			loadingBar.showLoadingBar();
		}

		// Reads the settings just stored by SetDisplaySettings above, even if the UI thread has
		// not applied them yet.
		if(closeButton != null && GetDisplaySettings().bHasCloseButton) {
			closeButton.showCloseButton();
		}

		if(background != null && GetDisplaySettings().bHasDarkenedBackground) {
			background.showBackground();
		}
	}

	/**
	 * Second step of the LoadURL chain; a failed clear reports failure and stops there, without
	 * setting cookies.
	 */
	private void onCookiesCleared(String url, String[] cookies, EOSOverlayWebviewDisplaySettings displaySettings, Boolean cleared) {
		if(!cleared) {
			EOSLog.Overlay.Error(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D05202F4A1A000B6D701933243C3F2A0F422311282E3B22333A732F2E27422A36"));
			EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
		}
		else {
			// cookies must not be null, because Arrays.asList throws on a null array.
			EOSCookies.SetCookies(url, Arrays.asList(cookies), (set) -> onCookiesSet(displaySettings, url, set));
		}
	}

	/**
	 * Runs on the UI thread through SetDisplaySettings, applying visibility and stacking order
	 * before passing the settings to the web view.
	 */
	private Boolean applyDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettings) {
		if(webView == null) {
			EOSLog.Overlay.Warning(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D1A2A3A6A2621372D3132052C273D2620493C726F0F3F6B012C311F262B5966"));
			return false;
		}

		SetVisibility(webView, displaySettings.bIsVisible);
		if(displaySettings.bIsVisible) {
			webView.bringToFront();
			if(closeButton != null) {
				closeButton.bringToFront();
			}
		}

		ViewCompat.setZ(webView, displaySettings.ZIndex);
		if(closeButton != null) {
			// The extra 0.1 keeps the close button above the web view at the same index, so ZIndex
			// 5 gives the web view 5 and the button 5.1.
			ViewCompat.setZ(closeButton, displaySettings.ZIndex + 0.1f);
		}

		return webView.SetDisplaySettings(displaySettings);
	}

	/**
	 * Every margin follows the system window insets, and the insets are returned unconsumed.
	 */
	private WindowInsetsCompat applyWindowInsets(Activity currentActivity, View v, WindowInsetsCompat insets) {
		Insets barInsets = insets.getSystemWindowInsets();

		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
		mlp.topMargin = barInsets.top;
		mlp.bottomMargin = barInsets.bottom;
		mlp.leftMargin = barInsets.left;
		mlp.rightMargin = barInsets.right;

		// In portrait, keep at least the size of the looked-up dimension at the bottom
		int orientation = currentActivity.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			int orientationSafeAreaSize = getInsetDimension(currentActivity, orientation);
			// For example, a bottom inset of 0 with a 48 px dimension gives a 48 px margin, while
			// a 60 px inset keeps 60.
			mlp.bottomMargin = Math.max(mlp.bottomMargin, orientationSafeAreaSize);
		}

		v.setLayoutParams(mlp);
		return insets;
	}

	/**
	 * The accessory views are destroyed and nulled before the web view, so a second call finds
	 * webView null, logs a warning and returns false.
	 */
	public boolean EndWebview(boolean bIsCrash) {
		if(webView == null) {
			EOSLog.Overlay.Warning(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D0C212A792A303128353C7A69042C2D18472A2567203C39332837306F3C4B223D312434"));
			return false;
		}

		if(loadingBar != null) {
			loadingBar.destroy();
			loadingBar = null;
		}

		if(closeButton != null) {
			closeButton.destroy();
			closeButton = null;
		}

		if(background != null) {
			background.destroy();
			background = null;
		}

		webView.destroy();
		webView = null;

		EOSLog.Overlay.Log(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D0C212A792A303128353C7A69310A3D2F5D2737237B") + bIsCrash);
		// The status reported is CRASHED when bIsCrash is true and CLOSED otherwise.
		EOSOverlay.OnBrowserStatusChange(OverlayId.InstanceId, OverlayId.BrowserId, bIsCrash ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
		return true;
	}

	/**
	 * Returns false once the web view is gone; otherwise it returns whatever the evaluator
	 * returns.
	 */
	public boolean EvaluateJS(long callbackId, boolean wantsResult, String javascript) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D0C392F423A3333241A187A69012C3E3B4B3C260E256A6B") + callbackId + Main.getConfig("6D702901283D3D3C1C4B3C272B356A6B") + wantsResult + Main.getConfig("6D7019332837301B216B39332B34313F3303323F2E3D4D3D3B37356A6B") + evaluator.IsForwarded() + Main.getConfig("6D7001373F323A2C3C473F267D61") + EOSLog.Redact(javascript));
		if(webView == null) {
			EOSLog.Overlay.Warning(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D0C392F423A3333241A187A691D266F0C5C202534242267761B36383A2B5D3B1B237B70") + callbackId + Main.getConfig("6D702901283D3D3C1C4B3C272B356A6B") + wantsResult);
			return false;
		}

		return evaluator.Get().EvaluateJS(callbackId, wantsResult, javascript);
	}

	public float GetDPIScale() {
		if(webView == null) {
			EOSLog.Overlay.Error(Main.getConfig("0731223A2C37693B210E28373361141B1F69202A2E224B"));
			// NaN marks a missing web view; callers must test it with Float.isNaN, since NaN
			// compares unequal to every number, itself included.
			return Float.NaN;
		}
		else {
			return webView.GetDensity();
		}
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
		return displaySettingsRef.get();
	}

	/**
	 * Builds a script from a JSON object holding callbackId and bSuccess, followed by the given
	 * javascript, then runs it through the evaluator.
	 */
	public boolean InvokeJavascriptCallback(final String javascript, final long callbackId, final boolean bSuccess) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D0021384124370D20262A252A21203F3A6D2E3E2B2331283D65730A2E22422D33242A192F6C69") + callbackId + Main.getConfig("6D7002251A262A2C2B5D3C6867") + bSuccess + Main.getConfig("6D700A242E26242A205A3C0133333925317373") + EOSLog.Redact(javascript));
		if(webView == null) {
			EOSLog.Overlay.Warning(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D0021384124370D20262A252A21203F3A6D2E3E2B2331283D697B07206E792A301128353C7F65730A2E22422D33242A192F6C69") + callbackId);
			return false;
		}

		JSONObject jsonCallbackData = new JSONObject();
		try {
			jsonCallbackData.put(Main.getConfig("2231273A2B322A24074A"), callbackId);
			jsonCallbackData.put(Main.getConfig("282318232A302C3C3D"), bSuccess);

			StringBuilder jsCall = new StringBuilder(Main.getConfig("3639253226246710114B20211825353F37203F1610605C2A21282D262E143B3A2D282B7E3D3D2A28232E7E69"));
			jsCall.append(jsonCallbackData);
			jsCall.deleteCharAt(jsCall.length() - 1); // Remove unwanted }, each JSON string ends with that for some reason
			jsCall.append(Main.getConfig("6D722A242E26242A205A3C707D")).append(javascript).append(Main.getConfig("3C")).append(Main.getConfig("68"));

			// Callback id -1 with wantsResult false means this call returns no result through the
			// callback path.
			return evaluator.Get().EvaluateJS(-1, false, jsCall.toString());
		}
		catch(JSONException e) {
			EOSLog.Overlay.Error(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D0021384124370D20262A252A21203F3A6D2E3E2B2331283D6573031C016000302D24333F762C213B203C146F") + EOSLog.Redact(e.toString()));
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only starts the asynchronous cookie chain and returns before any of it runs; the outcome is
	 * reported later through EOSOverlay.OnLoadURL.
	 */
	public void LoadURL(final String url, final String[] cookies, final EOSOverlayWebviewDisplaySettings displaySettings) {
		EOSLog.Overlay.Log(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D05202F4A1A000B"));
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D05202F4A1A000B61780F373D3260636E7B1D1E7D61") + EOSLog.Redact(url) + Main.getConfig("6D7008392638202A3D146F") + EOSLog.Redact(Arrays.toString(cookies)));

		EOSCookies.RemoveAllCookies((cleared) -> onCookiesCleared(url, cookies, displaySettings, cleared));
	}

	/**
	 * The new settings are readable at once through GetDisplaySettings, but the caller does not
	 * wait for the UI thread to apply them.
	 */
	public void SetDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettings) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D1A2A3A6A2621372D3132052C273D2620493C6867") + displaySettings);
		displaySettingsRef.set(displaySettings);

		FutureTask<Boolean> futureTask = new FutureTask<>(() -> applyDisplaySettings(displaySettings));
		EOSSDK.GetActivity().runOnUiThread(futureTask);
	}

	/**
	 * INVISIBLE keeps the view's layout space, and turning off click, focus and enabled state
	 * keeps a hidden overlay from taking input.
	 */
	public void SetVisibility(View view, boolean bIsVisible) {
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + Main.getConfig("6115040506252C3D224F3610352E2738333B7D1A2A3A7826212E2339273F3D2A73") + bIsVisible);
		if(bIsVisible) {
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.INVISIBLE);
		}

		view.setClickable(bIsVisible);
		view.setFocusable(bIsVisible);
		view.setEnabled(bIsVisible);
		view.setFocusableInTouchMode(bIsVisible);
	}

	/**
	 * Hides the loading bar once the page has loaded.
	 */
	@Override
	public void onPageFinished() { // EOSOverlayWebViewClientDelegate
		if(loadingBar != null) {
			loadingBar.hideLoadingBar();
		}
	}

	/**
	 * Forwarding is deferred first, so scripts are held until the host has been checked; when
	 * there is no host, pending scripts stay deferred.
	 */
	@Override
	public void onPageStarted(String url) { // EOSOverlayWebViewClientDelegate
		evaluator.Defer();

		final Uri uri = Uri.parse(url);
		final String host = uri.getHost();
		if(host == null) {
			EOSLog.Overlay.Warning(Main.getConfig("143E2A342536693B210E3F333532356B3E26203D6F285C203F671402076C69") + url);
		}
		else {
			boolean bValidPage = false;
			final Iterable<String> validPages = EOSOverlay.GetValidDomains();

			for(String validPage : validPages) {
				// Empty domain entries are skipped, and the first match enables forwarding.
				if(!validPage.isEmpty() && hostMatchesDomain(host, validPage)) {
					evaluator.Forward();

					bValidPage = true;
					break;
				}
			}

			if(!bValidPage) {
				EOSLog.Overlay.Warning(Main.getConfig("123B2226393A27286E641C72023731272328272020200E293D356134243B283A27756E") + host);
			}

			evaluator.Get().EvaluatePending();
		}
	}

	/**
	 * Given the domain ".example.com", the host a.example.com matches but example.com does not;
	 * given "example.com", both of those hosts match but badexample.com does not.
	 */
	private static boolean hostMatchesDomain(String host, String domain) {
		if(domain.startsWith(".")) {
			return host.endsWith(domain);
		}
		return host.equals(domain) || host.endsWith("." + domain);
	}

	/**
	 * Losing the render process is handled as a crash, so EndWebview reports CRASHED.
	 */
	@Override
	public void onRenderProcessGone() { // EOSOverlayWebViewClientDelegate
		EndWebview(true);
	}
}
