/*
 * Keeps a concurrent map of overlay browsers keyed by overlay id, and moves browser work onto the
 * activity's UI thread. The public LoadURL, EndWebview, EvaluateJS and InvokeJavascriptCallback
 * methods wrap private *OnUi methods in a FutureTask and hand it to runOnUiThread without waiting
 * for the result. Loading creates a fresh browser and first ends any browser already registered
 * under that id. JavaScript callbacks are matched once: OnExecuteJavascriptFunction stores the
 * overlay id under the callback id, and invokeCallbackOnUi removes it again.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import com.android.support.Main;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

public final class EOSOverlayWidgetManager
{
	// ============================================================
	//  PRIVATE PROPERTIES

	private final ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser> browsers = new ConcurrentHashMap<EOSOverlayId, EOSOverlayBrowser>();

	/**
	 * Starts at 0, so the first GetNextJavascriptCallbackId call returns 0, then 1, 2 and so on,
	 * each id once per manager.
	 */
	private final AtomicLong callbackIdCounter = new AtomicLong();
	/**
	 * Each entry is keyed by callback id and lives from StoreOverlayIdForCallback until
	 * RetrieveOverlayIdForCallback removes it, so it serves only one callback.
	 */
	private final ConcurrentHashMap<Long, EOSOverlayId> callbackOverlayIds = new ConcurrentHashMap<Long, EOSOverlayId>();

	// ============================================================
	//  PRIVATE METHODS
	private EOSOverlayBrowser createBrowser(EOSOverlayId overlayId, String url, String title, EOSOverlayWebviewDisplaySettings displaySettings)
	{
		// Ending and unregistering an existing browser first is needed, because RegisterBrowser
		// uses putIfAbsent and would refuse the new browser while the old one still holds the key.
		EOSOverlayBrowser prevBrowser = FindBrowser(overlayId);
		if(prevBrowser != null)
		{
			EOSLog.Overlay.Warning(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C092427092426243A2A3C026F0022223522202C376903214F2B07150D70393338262C3C3A0E383B332970292426243A2A3C0E2E3E3524312F2F693C392A20006F112B2E2322382E732C37275D3B3B292670292426243A2A3C026F07150D6A6B") + EOSLog.Redact(url));
			prevBrowser.EndWebview(false);
			UnregisterBrowser(prevBrowser);
		}

		EOSOverlayBrowser browser = new EOSOverlayBrowser(EOSSDK.GetActivity(), overlayId, title, displaySettings);
		// If registration fails, for example because another browser took the id in the meantime,
		// the failure is only logged. The new browser is still returned and loaded, but
		// FindBrowser will not return it.
		if(!RegisterBrowser(browser, overlayId))
		{
			EOSLog.Overlay.Error(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C092427092426243A2A3C026F1426283C2E326927266F2D5C2A3333247025333E730B3D21593C3735"));
		}

		return browser;
	}

	/**
	 * Returns Void so it can serve as the Callable of a FutureTask<Void>. The only result is null.
	 */
	private Void endWebviewOnUi(EOSOverlayId overlayId)
	{
		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if(browser == null)
		{
			EOSLog.Overlay.Warning(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C022F341C332B25202A39026F1C2861233E3521732B3D21593C373561332A3869312C6F28413A3C23"));
			return null;
		}

		// The browser is ended before it leaves the map. UnregisterBrowser removes it by the
		// browser's own OverlayId.
		browser.EndWebview(false);
		UnregisterBrowser(browser);

		return null;
	}

	private Boolean evaluateJsOnUi(EOSOverlayId overlayId, long callbackId, String jsFunction)
	{
		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if(browser == null)
		{
			EOSLog.Overlay.Warning(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C023731272328272C051D026F1731203C6B1C1A730F2E27422A3667233528373C202C6F20416F213222386B343B3C3E3C2B5C6F31262F7029336935263A204A63721524213E333A27002B740E") + callbackId);
			return false;
		}

		// The true argument is the wantsResult flag, so the browser is asked to report the
		// script's result under this callback id.
		return browser.EvaluateJS(callbackId, true /* wantsResult */, jsFunction);
	}

	private Boolean invokeCallbackOnUi(long callbackId, long instanceId, String jsFunction, boolean bSuccess)
	{
		// Removing the entry makes this a one-time match: a second invocation with the same
		// callback id finds null here and returns false.
		EOSOverlayId overlayId = RetrieveOverlayIdForCallback(callbackId);
		if(overlayId == null)
		{
			EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(instanceId) + Main.getConfig("041F18193F363B232F57183B2326353F1B283D28282B5C611B29373F203303323F2E3D4D3D3B3735132A3A2531282C25026F1C2861233E3521732A2E22422D33242A70283727732B2A6E48202729257C6B15283F252D2F4D241B237B70") + callbackId);
			return false;
		}

		// The entry was already removed above, so a mismatch still uses it up. For example, if it
		// was stored for instance 3, a call with instance 5 returns false, and a later call with
		// instance 3 also finds nothing.
		if(overlayId.InstanceId != instanceId)
		{
			EOSLog.Overlay.Warning(EOSOverlayId.UnknownBrowserIdString(instanceId) + Main.getConfig("041F18193F363B232F57183B2326353F1B283D28282B5C611B29373F203303323F2E3D4D3D3B3735132A3A2531282C25026F1F2E323D2A222A3B692D2B5A3837222F70382226212C2B6E67212133203E28330037692E204A6F31262D3C22382E7300213D5A2E3C2424192F7A69003D203C4B2B72083735393A282A002B740E") + overlayId + Main.getConfig("6D700837253F2B2E2D4506367D61") + callbackId);
			return false;
		}

		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if(browser == null)
		{
			EOSLog.Overlay.Warning(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C0E2F26243D2C1928392F5D2C202E31240837253F2B2E2D456372092E7038232A3B692D3C413821223370283727732B2A6E4820272925"));
			return false;
		}

		return browser.InvokeJavascriptCallback(jsFunction, callbackId, bSuccess);
	}

	private Void loadUrlOnUi(EOSOverlayId overlayId, String urlToLoad, String title, EOSOverlayWebviewDisplaySettings displaySettings, String[] cookies)
	{
		EOSOverlayBrowser browser = createBrowser(overlayId, urlToLoad, title, displaySettings);
		browser.LoadURL(urlToLoad, cookies, displaySettings);
		return null;
	}

	// ============================================================
	//  PUBLIC APIS
	public void EndWebview(EOSOverlayId overlayId, long instanceId)
	{
		// runOnUiThread runs the task at once when called on the UI thread and otherwise posts it.
		// The task is never awaited, and instanceId is not used.
		FutureTask<Void> task = new FutureTask<Void>(() -> endWebviewOnUi(overlayId));
		EOSSDK.GetActivity().runOnUiThread(task);
	}

	public void EvaluateJS(EOSOverlayId overlayId, long callbackId, String jsFunction)
	{
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> evaluateJsOnUi(overlayId, callbackId, jsFunction));
		// The Boolean result of evaluateJsOnUi stays inside the task, because nothing calls get on
		// it.
		EOSSDK.GetActivity().runOnUiThread(task);
	}

	public EOSOverlayBrowser FindBrowser(EOSOverlayId overlayId)
	{
		return browsers.get(overlayId);
	}

	public float GetDPIScale(EOSOverlayId overlayId)
	{
		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if(browser != null)
		{
			return browser.GetDPIScale();
		}

		EOSLog.Overlay.Error(Main.getConfig("0731223A2C37693B210E28373361141B1F69202A2E224B6F34283370") + overlayId);
		// NaN marks an unknown overlay. Callers need Float.isNaN to detect it, because NaN never
		// compares equal, even to itself.
		return Float.NaN;
	}

	public EOSOverlayWebviewDisplaySettings GetDisplaySettings(EOSOverlayId overlayId)
	{
		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if(browser == null)
		{
			EOSLog.Overlay.Warning(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C0024240F3F3A23252E377D2A2633283E2C25657307206E5D3A312F613239393E202C3D6E4D2E3C6723356B302626272B"));
			return null;
		}

		return browser.GetDisplaySettings();
	}

	public long GetNextJavascriptCallbackId()
	{
		// getAndIncrement on the AtomicLong gives distinct ids even when several threads call it.
		return callbackIdCounter.getAndIncrement();
	}

	public void InvokeJavascriptCallback(String jsFunction, long instanceId, long callbackId, boolean bSuccess)
	{
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> invokeCallbackOnUi(callbackId, instanceId, jsFunction, bSuccess));
		EOSSDK.GetActivity().runOnUiThread(task);
	}

	public void LoadURL(EOSOverlayId overlayId, String urlToLoad, String[] cookies, String title, EOSOverlayWebviewDisplaySettings displaySettings)
	{
		if(displaySettings == null)
		{
			EOSLog.Overlay.Warning(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C0B2E312F031B1F736F20416F162E3220273730002C3B3A472135346D7028242C323D2620496F362227313E3A3D7326212B5D6F3B2932242E372D"));
		}
		// Null settings become defaults here, so the lambda below captures a local that is never
		// reassigned.
		EOSOverlayWebviewDisplaySettings displaySettingsLocal = displaySettings != null ? displaySettings : new EOSOverlayWebviewDisplaySettings();

		FutureTask<Void> task = new FutureTask<Void>(() -> loadUrlOnUi(overlayId, urlToLoad, title, displaySettingsLocal, cookies));
		EOSSDK.GetActivity().runOnUiThread(task);
	}

	public void OnExecuteJavascriptFunction(EOSOverlayId overlayId, long callbackId, String response)
	{
		// A second response for a callback id that is still pending is rejected. It is logged with
		// the caller's stack trace and never forwarded.
		boolean inserted = StoreOverlayIdForCallback(overlayId, callbackId);
		if(!inserted)
		{
			EOSLog.Overlay.Error(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C082F1533332A263D2A044F393334222222263D153C212D5A263D296D70182226212C00384B3D3E2638192F1026210A2E22422D33242A702D37203F2C2B620E0C332B2D322A35221A2D756E") + callbackId + Main.getConfig("6D7041") + Log.getStackTraceString(new Exception()));
			return;
		}
		// Forwards the response using the instance and browser ids taken from overlayId.
		EOSOverlay.OnExecuteJavascriptFunction(overlayId.InstanceId, overlayId.BrowserId, response);
	}

	public boolean RegisterBrowser(EOSOverlayBrowser browser, EOSOverlayId overlayId)
	{
		// putIfAbsent returns null only when no browser held the id. On a duplicate it returns
		// false and keeps the existing browser.
		return browsers.putIfAbsent(overlayId, browser) == null;
	}

	public EOSOverlayId RetrieveOverlayIdForCallback(long callbackId)
	{
		// remove returns null when no entry is pending for this callback id.
		return callbackOverlayIds.remove(callbackId);
	}

	public boolean SetDisplaySettings(EOSOverlayId overlayId, EOSOverlayWebviewDisplaySettings displaySettings)
	{
		// do not allow null value
		if(displaySettings == null)
		{
			EOSLog.Overlay.Warning(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C1424240F3F3A23252E377D2A2633283E2C25737327206E6A2621372D3132052C273D2620493C7E6722222E373D3A27286E4A2A3426343C3F76263D2C3C6E4721213324312F"));
			// A null value is replaced with a default-constructed settings object instead of being
			// rejected. Unlike the other setters, this one runs on the caller's thread and is not
			// posted to the UI thread.
			displaySettings = new EOSOverlayWebviewDisplaySettings();
		}

		EOSOverlayBrowser browser = FindBrowser(overlayId);
		if(browser == null)
		{
			EOSLog.Overlay.Warning(overlayId + Main.getConfig("6115040506252C3D224F36052E25372E220432272E294B3D7C1424240F3F3A23252E377D2A2633283E2C25657307206E5D3A312F613239393E202C3D6E4D2E3C6723356B302626272B"));
			return false;
		}

		browser.SetDisplaySettings(displaySettings);

		return true;
	}

	public boolean StoreOverlayIdForCallback(EOSOverlayId overlayId, long callbackId)
	{
		// Returns false when this callback id is already pending, and the stored overlay id stays
		// unchanged.
		return callbackOverlayIds.putIfAbsent(callbackId, overlayId) == null;
	}

	public boolean UnregisterBrowser(EOSOverlayBrowser browser)
	{
		// Removes whatever browser is stored under browser.OverlayId. Returns true only if
		// something was removed.
		return browsers.remove(browser.OverlayId) != null;
	}
}
