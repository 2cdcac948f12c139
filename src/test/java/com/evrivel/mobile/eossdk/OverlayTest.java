/*
 * Exercises the overlay through EOSOverlay.WidgetManager under Robolectric. It checks both the
 * views left under the activity's root and the native reports recorded by ShadowEOSOverlay. Each
 * test gets a fresh activity, a domain list and a new browser id, so reports from earlier tests
 * never match the current one. Helpers load a page and find its web view, reach its clients, read
 * its last evaluated script and build request proxies. Page events are delivered by calling the
 * clients directly, as no page actually renders.
 */
package com.evrivel.mobile.eossdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.support.Main;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import nativesdk.ShadowEOSOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The overlay's jobs, driven as the native host drives them: through EOSOverlay.WidgetManager,
 * with the page's events handed to the web view's clients.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	private static final String URL = "https://store.example.com/offers";
	/**
	 * The name under which the page sees the EOSOverlayJavascriptInterface; Main.getConfig returns
	 * the key as given.
	 */
	private static final String BRIDGE = Main.getConfig("243F38143B3A2D282B643C");
	/**
	 * Starts at 1000 and only grows, so each test's browser id differs from every earlier one in
	 * the run.
	 */
	private static final AtomicLong browserIds = new AtomicLong(1000);

	/**
	 * The same static manager serves every test, which is why the ids must differ.
	 */
	private final EOSOverlayWidgetManager widgets = EOSOverlay.WidgetManager;
	private Activity game;
	private EOSOverlayId id;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		EOSSDK.Init(game);
		EOSOverlay.SetValidDomains(new String[] { "example.com", ".example.org" });
		id = new EOSOverlayId(1, browserIds.incrementAndGet());
	}

	/**
	 * Looks only at the root's direct children and returns the last instance of the type, or null
	 * when none is attached; that null is how removal is asserted.
	 */
	private <T extends View> T find(Class<T> type) {
		ViewGroup root = (ViewGroup) game.findViewById(android.R.id.content).getRootView();
		T found = null;
		for(int i = 0; i < root.getChildCount(); i++) {
			if(type.isInstance(root.getChildAt(i))) {
				found = type.cast(root.getChildAt(i));
			}
		}
		return found;
	}

	private EOSOverlayWebView load(EOSOverlayWebviewDisplaySettings settings) {
		// first() is the browser's own script, evaluated when a valid page starts and before any
		// queued EvaluateJS script.
		widgets.LoadURL(id, URL, new String[] { "session=abc", "lang=en" }, "first()", settings);
		// Lets the queued load work run on the main looper before the view is searched for.
		shadowOf(Looper.getMainLooper()).idle();
		return find(EOSOverlayWebView.class);
	}

	private static WebViewClient client(WebView webView) {
		return shadowOf(webView).getWebViewClient();
	}

	private static String lastScript(WebView webView) {
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	private boolean got(String name, Object value) {
		// Matches a report by its name, this test's instance and browser ids, and one value.
		return ShadowEOSOverlay.got(name, id.InstanceId, id.BrowserId, value);
	}

	private static WebResourceRequest request(boolean mainFrame) {
		// isForMainFrame answers with the given flag, and every other method answers with the same
		// URI, which is what getUrl needs.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] { WebResourceRequest.class },
				(proxy, method, args) -> method.getName().equals("isForMainFrame") ? (Object) mainFrame : Uri.parse("https://news.example.net/"));
	}

	@Test
	public void loadUrlOpensTheBrowserAndReplacesAnEarlierOne() {
		CookieManager.getInstance().setCookie(URL, "stale=1");
		// Null settings become defaults: visible, with a darkened background
		EOSOverlayWebView webView = load(null);

		// The stale cookie is gone and both given cookies are set in order, so LoadURL clears the
		// cookies before setting them.
		assertEquals("session=abc; lang=en", CookieManager.getInstance().getCookie(URL));
		assertTrue(got("OnLoadURL", true));
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getJavascriptInterface(BRIDGE) instanceof EOSOverlayJavascriptInterface);
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.VISIBLE, find(EOSOverlayLoadingBar.class).getVisibility());
		assertEquals(View.VISIBLE, find(EOSOverlayBackground.class).getVisibility());

		EOSOverlayBrowser first = widgets.FindBrowser(id);
		// Loading again with the same id closes the first browser: CLOSED is reported, the old web
		// view is detached and FindBrowser returns a new object.
		EOSOverlayWebView second = load(new EOSOverlayWebviewDisplaySettings());
		assertTrue(got("OnBrowserStatusChange", EOSOverlay.BrowserStatus.CLOSED));
		assertNull(webView.getParent());
		assertNotSame(webView, second);
		assertNotSame(first, widgets.FindBrowser(id));
	}

	@Test
	public void endWebviewRemovesTheBrowser() {
		load(new EOSOverlayWebviewDisplaySettings());
		widgets.EndWebview(id, id.InstanceId);

		// All three views are detached rather than hidden, since find returns null for each.
		assertNull(find(EOSOverlayWebView.class));
		assertNull(find(EOSOverlayLoadingBar.class));
		assertNull(find(EOSOverlayBackground.class));
		assertTrue(got("OnBrowserStatusChange", EOSOverlay.BrowserStatus.CLOSED));
		assertNull(widgets.FindBrowser(id));
	}

	@Test
	public void evaluateJsWaitsForAPageOnAValidDomain() {
		EOSOverlayWebView webView = load(new EOSOverlayWebviewDisplaySettings());
		// Queued with callback id 5; nothing runs before a page has started.
		widgets.EvaluateJS(id, 5, "second()");
		assertNull(lastScript(webView));

		// example.net is in no entry of the domain list, so the queue stays held.
		client(webView).onPageStarted(webView, "https://example.net/", null);
		assertNull(lastScript(webView));

		// The browser's own first() goes first, so second() is the last one evaluated
		client(webView).onPageStarted(webView, URL, null);
		assertEquals("second()", lastScript(webView));
		// Answering the evaluation reports id 5 together with the page's result text.
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
		assertTrue(ShadowEOSOverlay.got("OnEvaluateJavascriptResult", id.InstanceId, id.BrowserId, 5L, "42"));
	}

	@Test
	public void validDomainsMatchTheHostOrItsParents() {
		EOSOverlayWebView webView = load(new EOSOverlayWebviewDisplaySettings());
		// Worked cases: example.com matches itself and its subdomain shop.example.com.
		// badexample.com ends with the same text but is not example.com or a subdomain of it.
		// a.example.org passes under the entry .example.org, while example.org itself does not.
		String[] hosts = { "example.com", "shop.example.com", "badexample.com", "a.example.org", "example.org" };
		boolean[] valid = { true, true, false, true, false };
		for(int i = 0; i < hosts.length; i++) {
			// Starting an invalid page first keeps each script queued until its own host starts.
			client(webView).onPageStarted(webView, "https://elsewhere.net/", null);
			widgets.EvaluateJS(id, i, hosts[i]);
			client(webView).onPageStarted(webView, "https://" + hosts[i] + "/", null);
			// The script text is the host name, so the last evaluated script shows whether that
			// host released it.
			assertEquals(hosts[i], valid[i], hosts[i].equals(lastScript(webView)));
		}
	}

	@Test
	public void thePageBridgeForwardsEachCallOnce() {
		EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface) shadowOf(load(null)).getJavascriptInterface(BRIDGE);
		// Ids are consecutive: two calls give n and then n plus one.
		long first = bridge.GetNextJavascriptCallbackId();
		long callbackId = bridge.GetNextJavascriptCallbackId();
		assertEquals(first + 1, callbackId);

		String json = "{\"call\":" + callbackId + "}";
		// The second call with the same id and JSON is not forwarded again, so exactly one
		// matching report exists.
		bridge.OnExecuteJavascriptFunction(callbackId, json);
		bridge.OnExecuteJavascriptFunction(callbackId, json);
		assertEquals(1, Collections.frequency(ShadowEOSOverlay.reports, new ShadowEOSOverlay.Report("OnExecuteJavascriptFunction", java.util.List.of(id.InstanceId, id.BrowserId, json))));
	}

	@Test
	public void invokeJavascriptCallbackAnswersThePageOnce() {
		EOSOverlayWebView webView = load(null);
		client(webView).onPageStarted(webView, URL, null);
		EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface) shadowOf(webView).getJavascriptInterface(BRIDGE);
		long callbackId = bridge.GetNextJavascriptCallbackId();
		bridge.OnExecuteJavascriptFunction(callbackId, "{}");

		widgets.InvokeJavascriptCallback("{\"receipt\":7}", id.InstanceId, callbackId, true);
		String answer = lastScript(webView);
		// The answer script must carry the callback id, true and the JSON.
		assertTrue(answer, answer.contains(":" + callbackId + ",") && answer.contains(":true") && answer.contains("{\"receipt\":7}"));

		long otherId = bridge.GetNextJavascriptCallbackId();
		bridge.OnExecuteJavascriptFunction(otherId, "{}");
		// A wrong instance id is ignored, and so is a callback id that was already answered, so
		// the last script is still the first answer.
		widgets.InvokeJavascriptCallback("other()", id.InstanceId + 1, otherId, true);
		widgets.InvokeJavascriptCallback("other()", id.InstanceId, callbackId, true);
		assertEquals(answer, lastScript(webView));
	}

	@Test
	public void displaySettingsShowHideAndOrderTheWebView() {
		EOSOverlayWebView webView = load(null);
		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.bIsVisible = false;
		settings.ZIndex = 3;
		// Returns true for a known id. Hiding makes the view INVISIBLE and disabled, and ZIndex
		// becomes the view's z.
		assertTrue(widgets.SetDisplaySettings(id, settings));
		assertEquals(View.INVISIBLE, webView.getVisibility());
		assertFalse(webView.isEnabled());
		assertEquals(3f, webView.getZ(), 0f);
		// The manager keeps the caller's settings object itself, so later edits to it, such as
		// added hit boxes, take effect.
		assertSame(settings, widgets.GetDisplaySettings(id));

		settings.bIsVisible = true;
		widgets.SetDisplaySettings(id, settings);
		assertEquals(View.VISIBLE, webView.getVisibility());

		// toString lists the additional hit boxes, so the first value 1234 shows up only after the
		// box is added.
		assertFalse(settings.toString().contains("1234"));
		settings.addAdditionalHitBoxes(1234, 0, 1, 1);
		assertTrue(settings.toString().contains("1234"));

		// An unknown id gives null from GetDisplaySettings and false from SetDisplaySettings.
		EOSOverlayId unknown = new EOSOverlayId(1, -1);
		assertNull(widgets.GetDisplaySettings(unknown));
		assertFalse(widgets.SetDisplaySettings(unknown, settings));
	}

	@Test
	public void touchesReachThePageOnlyInsideTheHitBoxes() {
		EOSOverlayWebView webView = load(null);
		// The page's renderer takes every touch that the web view hands on
		Object page = Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] { WebViewProvider.ViewDelegate.class },
				(proxy, method, args) -> method.getName().equals("onTouchEvent") ? Boolean.TRUE : null);
		// Swaps the web view's provider so touches reach a page that accepts all of them; a false
		// result can then only come from the hit-box check.
		ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] { WebViewProvider.class },
				(proxy, method, args) -> method.getName().equals("getViewDelegate") ? page : null));

		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.bHitBox = true;
		// The box at (10,10) with size 40 by 40 spans 10 to 50 on each axis, so (45,45) is inside
		// and (60,45) is outside.
		settings.setHitBox(10, 10, 40, 40);
		widgets.SetDisplaySettings(id, settings);
		assertTrue(webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 45, 45, 0)));
		assertFalse(webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 45, 0)));

		// Additional boxes add to the HitBox
		settings.addAdditionalHitBoxes(100, 100, 20, 20);
		assertTrue(webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 45, 45, 0)));
		// (110,110) lies in the added box spanning 100 to 120, while (60,45) is still in neither
		// box.
		assertTrue(webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 110, 110, 0)));
		assertFalse(webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 45, 0)));
	}

	@Test
	public void pageEventsReportTheBrowserStatus() {
		EOSOverlayWebView webView = load(null);
		WebViewClient client = client(webView);
		client.onPageStarted(webView, URL, null);
		// A page start reports BEGIN_LOAD.
		assertTrue(got("OnBrowserStatusChange", EOSOverlay.BrowserStatus.BEGIN_LOAD));

		client.onPageFinished(webView, URL);
		// The web view's own finish reports no END_LOAD and leaves the loading bar shown; only the
		// page reporting progress 100 below counts as finished.
		assertFalse(got("OnBrowserStatusChange", EOSOverlay.BrowserStatus.END_LOAD));
		assertEquals(View.VISIBLE, find(EOSOverlayLoadingBar.class).getVisibility());
		WebView renderedPage = new WebView(game) {
			@Override
			public int getProgress() {
				return 100;
			}
		};
		client.onPageFinished(renderedPage, URL);
		assertTrue(got("OnBrowserStatusChange", EOSOverlay.BrowserStatus.END_LOAD));
		assertEquals(View.GONE, find(EOSOverlayLoadingBar.class).getVisibility());

		WebResourceError error = new WebResourceError() {
			@Override
			public int getErrorCode() {
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription() {
				return "host lookup";
			}
		};
		// A subresource error is not reported; only the main frame's error gives LOAD_ERROR.
		client.onReceivedError(webView, request(false), error);
		assertFalse(got("OnBrowserStatusChange", EOSOverlay.BrowserStatus.LOAD_ERROR));
		client.onReceivedError(webView, request(true), error);
		assertTrue(got("OnBrowserStatusChange", EOSOverlay.BrowserStatus.LOAD_ERROR));

		boolean[] cancelled = { false };
		// An SSL error is answered by cancelling the load.
		client.onReceivedSslError(webView, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, URL));
		assertTrue(cancelled[0]);

		client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
			@Override
			public boolean didCrash() {
				return true;
			}

			@Override
			public int rendererPriorityAtExit() {
				return 0;
			}
		});
		// A crashed renderer reports CRASHED and removes the web view from the view tree.
		assertTrue(got("OnBrowserStatusChange", EOSOverlay.BrowserStatus.CRASHED));
		assertNull(find(EOSOverlayWebView.class));
	}

	@Test
	public void chromeClientOpensNewWindowsOutsideAndDeniesPermissions() {
		EOSOverlayWebView webView = load(null);
		// The chrome client puts the new window into this message's transport, which is read back
		// below.
		Message message = Message.obtain(new Handler(Looper.getMainLooper()));
		WebView.WebViewTransport transport = webView.new WebViewTransport();
		message.obj = transport;
		shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);

		WebView window = transport.getWebView();
		// The new window does not load the link itself: it returns true and starts an activity
		// with the request's URI as data and NEW_TASK set.
		assertTrue(client(window).shouldOverrideUrlLoading(window, request(true)));
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(Uri.parse("https://news.example.net/"), started.getData());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		boolean[] denied = { false };
		// A camera-capture request from the page's own origin is denied.
		shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
			@Override
			public Uri getOrigin() {
				return Uri.parse(URL);
			}

			@Override
			public String[] getResources() {
				return new String[] { RESOURCE_VIDEO_CAPTURE };
			}

			@Override
			public void grant(String[] resources) {
			}

			@Override
			public void deny() {
				denied[0] = true;
			}
		});
		assertTrue(denied[0]);
	}

	@Test
	public void dpiScaleIsTheWebViewDensity() {
		load(null);
		// GetDPIScale is the display density for a known id and NaN for an unknown one.
		assertEquals(game.getResources().getDisplayMetrics().density, widgets.GetDPIScale(id), 0f);
		assertTrue(Float.isNaN(widgets.GetDPIScale(new EOSOverlayId(1, -1))));
	}

	@Test
	public void safeAreaInsetsBecomeTheWebViewMargins() {
		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.bUseSafeArea = true;
		EOSOverlayWebView webView = load(settings);
		// With bUseSafeArea set, the insets left 1, top 2, right 3 and bottom 4 map one to one
		// onto the web view's layout margins.
		ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());

		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
		assertEquals(1, margins.leftMargin);
		assertEquals(2, margins.topMargin);
		assertEquals(3, margins.rightMargin);
		assertEquals(4, margins.bottomMargin);
	}
}
