/*
 * Drives the overlay end to end the way a native host would, under Robolectric, and prints what
 * each step produced. The overlay test first hands an activity to the SDK and sets the allowed
 * domains. It then loads a page through the widget manager and finds the web view among the root
 * view's children. After that it replays the page's start and finish, a script evaluation, a call
 * from the page through its bridge and the host's answer, and finally ends the web view. The
 * second test prints what TypeFactory returns for plain, named and handle adapters and for an
 * object's interface name.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bridge.factory.ClassAdapter;
import app.bridge.factory.TypeFactory;
import app.bridge.factory.TypedObject;

import com.android.support.Main;
import com.evrivel.mobile.eossdk.EOSOverlay;
import com.evrivel.mobile.eossdk.EOSOverlayId;
import com.evrivel.mobile.eossdk.EOSOverlayJavascriptInterface;
import com.evrivel.mobile.eossdk.EOSOverlayWebView;
import com.evrivel.mobile.eossdk.EOSOverlayWebviewDisplaySettings;
import com.evrivel.mobile.eossdk.EOSSDK;

import java.util.function.Supplier;

import nativesdk.ShadowEOSOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game's native host driving the overlay, under Robolectric, and prints what
 * came back. Run it with: mvn test -Dtest=OverlayExample
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayExample {

	@Test
	public void overlay() {
		// The game's activity, handed to the SDK once
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// EOSSDK keeps this activity in a static field, and the web view is looked for below under
		// this same activity's root view.
		EOSSDK.Init(game);
		// Scripts run only on pages from these hosts; OverlayTest shows that a subdomain such as
		// store.example.com also qualifies.
		EOSOverlay.SetValidDomains(new String[] { "example.com" });

		// The same id names the browser in every later widget-manager call, and EndWebview and
		// InvokeJavascriptCallback also take its InstanceId.
		EOSOverlayId overlayId = new EOSOverlayId(1, 7);
		EOSOverlayWebviewDisplaySettings settings = new EOSOverlayWebviewDisplaySettings();
		settings.ZIndex = 2;
		String url = "https://store.example.com/offers";
		// The two strings are cookies set for the URL before it loads, and the fourth argument is
		// a script that the browser evaluates itself once a valid page starts.
		EOSOverlay.WidgetManager.LoadURL(overlayId, url, new String[] { "session=abc", "lang=en" }, "document.title", settings);
		// Runs the work queued on the main looper, which the load needs before its web view can be
		// found below.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup root = (ViewGroup) game.findViewById(android.R.id.content).getRootView();
		EOSOverlayWebView webView = null;
		// Looks only at the root's direct children and keeps the last match, so webView stays null
		// if none is attached there.
		for(int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if(child instanceof EOSOverlayWebView) {
				webView = (EOSOverlayWebView) child;
			}
		}
		System.out.println("web view loaded " + shadowOf(webView).getLastLoadedUrl());

		// Robolectric has no renderer: the host hands the page's start and finish to the client
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A page reporting progress 100 is what onPageFinished needs to count the load as
		// finished; OverlayTest shows that the real web view's call reports no END_LOAD.
		WebView renderedPage = new WebView(game) {
			@Override
			public int getProgress() {
				return 100;
			}
		};
		// A page start on a valid domain runs the start-up script, which is what gets printed
		// next.
		client.onPageStarted(webView, url, null);
		System.out.println("page started, web view evaluated " + shadowOf(webView).getLastEvaluatedJavascript());
		client.onPageFinished(renderedPage, url);

		// A script whose result the game wants, answered by the page
		EOSOverlay.WidgetManager.EvaluateJS(overlayId, 42, "document.cookie.length");
		System.out.println("web view evaluated " + shadowOf(webView).getLastEvaluatedJavascript());
		// Answers the evaluation as the page would, so the native side gets "21" under callback id
		// 42.
		shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("21");

		// The page calls the game through its bridge, and the game answers
		EOSOverlayJavascriptInterface bridge = (EOSOverlayJavascriptInterface) shadowOf(webView).getJavascriptInterface(Main.getConfig("243F38143B3A2D282B643C"));
		// The bridge hands out callback ids that grow by one per call.
		long callbackId = bridge.GetNextJavascriptCallbackId();
		bridge.OnExecuteJavascriptFunction(callbackId, "{\"function\":\"purchase\",\"offer\":3}");
		// The script that answers the page carries this callback id, the true flag and the JSON
		// given here.
		EOSOverlay.WidgetManager.InvokeJavascriptCallback("{\"receipt\":\"r-1\"}", overlayId.InstanceId, callbackId, true);
		System.out.println("web view evaluated " + shadowOf(webView).getLastEvaluatedJavascript());

		EOSOverlay.WidgetManager.EndWebview(overlayId, overlayId.InstanceId);
		// ShadowEOSOverlay.reports holds every call that reached the native methods during the
		// run.
		System.out.println("the native SDK got " + ShadowEOSOverlay.reports.size() + " reports");
	}

	/**
	 * Supplier<String> is its first declared interface, so it is what getInterfaceName reports.
	 */
	static class Title implements Supplier<String>, TypedObject {
		@Override
		public String get() {
			return "title";
		}
	}

	@Test
	public void typeFactory() {
		TypeFactory factory = new TypeFactory();
		System.out.println("adapter of " + factory.newAdapter(String.class).getType());
		System.out.println("named adapter " + factory.newNamedAdapter(Integer.class, "count").getName());
		ClassAdapter adapter = new ClassAdapter(Title.class);
		// Prints true because asHandle returns an AdapterHandle it is given as the same object.
		System.out.println("handle is the adapter itself: " + (factory.asHandle(adapter) == adapter));
		System.out.println("interface " + factory.getInterfaceName(new Title()));
	}
}
