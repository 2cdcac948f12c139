/*
 * Handles browser-level events for an overlay web view. Console messages are logged at a level
 * matching their severity. A request to open a new window gets a throwaway web view, whose first
 * navigation is handed to an external activity, or copied to the clipboard if no activity starts.
 * Geolocation, JavaScript dialogs, permission and file chooser requests are logged as errors.
 * Permission requests are denied, and the dialog and chooser handlers return false, leaving them
 * to the web view's default handling.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.PersistableBundle;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.support.Main;

// Chrome client for overlay web views; logs and declines unsupported browser features
public final class EOSOverlayWebChromeClient extends WebChromeClient {
	public final EOSOverlayId OverlayId;
	private final Activity activity;
	/**
	 * Keeps the last toast so a new one can cancel it instead of queueing behind it.
	 */
	private Toast toast = null;

	public EOSOverlayWebChromeClient(Activity activity, EOSOverlayId overlayId) {
		OverlayId = overlayId;
		this.activity = activity;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		String logMessage = OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727656F154D203C342E3C2E0B69") + EOSLog.Redact(consoleMessage.message()) + Main.getConfig("61313F76") + consoleMessage.lineNumber() + Main.getConfig("7B70") + consoleMessage.sourceId();

		switch (consoleMessage.messageLevel()) {
			case DEBUG:
				EOSLog.OverlayInternal.Verbose(logMessage);
				break;
			case ERROR:
				EOSLog.OverlayInternal.Error(logMessage);
				break;
			case WARNING:
				EOSLog.OverlayInternal.Warning(logMessage);
				break;
			case LOG:
			case TIP:
				EOSLog.OverlayInternal.Log(logMessage);
				break;
		}
		// Returning true marks the message as handled, so the web view does not also write its own
		// console log entry.
		return true;
	}

	@Override
	public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// This view is never added to a layout. It exists only to catch the URL the popup would
		// load.
		WebView newWebView = new WebView(view.getContext());
		newWebView.setWebViewClient(new WebViewClient() {
			// Runs for the popup's first navigation, so the page's window.open target is sent
			// outside the overlay rather than shown inside it.
			@Override
			public boolean shouldOverrideUrlLoading(WebView windowView, WebResourceRequest request) {
				// The new-task and multiple-task flags let the activity start from the overlay's
				// context in a task of its own.
				Intent intent = new Intent()
					.setAction(Main.getConfig("203E2F24263A2D6127403B3729357E2A353D3A26216078061710"))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
					.addCategory(Main.getConfig("203E2F24263A2D6127403B3729357E28373D362E203C576110150E0718170B1F0C"))
					.setData(request.getUrl());

				// The outer finally destroys the throwaway view on both paths: after a successful
				// launch and after the clipboard fallback.
				try {
					try {
						// Returning true cancels the load in the throwaway view, since the
						// external activity now shows the page.
						activity.startActivity(intent);
						return true;
					} catch (Exception exc) {
						// If no activity can be started, the URL is copied to the clipboard so the
						// user can still open it.
						EOSLog.Eos.Error(Main.getConfig("143E2A342536693B210E293B2925702A353D3A3F263A576F3428337027373C3D2A272740287212131C6576") + exc.getMessage());
						String url = request.getUrl().toString();
						ClipboardManager clipboard = (ClipboardManager) windowView.getContext().getSystemService(Main.getConfig("223C22262B3C283D2A"));
						// With no clipboard service the copy is skipped, but the toast below still
						// shows the URL.
						if (clipboard != null) {
							ClipData clip = ClipData.newPlainText(Main.getConfig("2420223516263B23"), url);
	
							PersistableBundle extras = new PersistableBundle();
							extras.putBoolean(Main.getConfig("203E2F24263A2D612D412126222F24653331273B2E60671C0D14041E181F1D1A1F0A"), false);
							clip.getDescription().setExtras(extras);
	
							clipboard.setPrimaryClip(clip);
						}
	
						// Show the copied URL in a toast on API 32 and below
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
							// Cancels the previous toast, so repeated failures show only the
							// newest URL.
							if (toast != null) {
								toast.cancel();
							}
							toast = Toast.makeText(windowView.getContext(), url, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				} finally {
					windowView.destroy();
				}
				// Reached only when the launch failed and the fallback ran.
				return false;
			}
		});

		// The message object carries the transport supplied by the web view. Setting the new view
		// on it and sending the message completes creation of the popup, and returning true
		// confirms a window was made.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newWebView);
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C27082B41233D242024223927032C3D23473C212E2E3E381E20372C1F3C41222233"));
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// The callback is never invoked, so no geolocation access is granted to the origin.
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C27082B41233D242024223927032C3D23473C212E2E3E3805213C3E1F3C41222233"));
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C27053D6F23373535"));
		// Returning false leaves the alert to the web view's default handling after logging.
		return false;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C27053D6C2A342833351E38253C282B"));
		return false;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C27053D6D203C21282226"));
		return false;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C27053D7E3D3D2A3124"));
		return false;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C271F2B5C223B34323924381B36383A2B5D3B"));
		// Denies every resource in the request, not just some of them.
		request.deny();
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C271F2B5C223B34323924381B36383A2B5D3B11262F332E3A2C37"));
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Progress is only logged here; the value runs from 0 to 100 as WebView reports it.
		EOSLog.OverlayInternal.VeryVerbose(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C223327276920207E3D3D20333538250A3B2821294B2B6867") + newProgress + Main.getConfig("64"));
	}

	@Override
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		EOSLog.Overlay.Error(OverlayId + Main.getConfig("611504051E362B0C265C203F22023C22332727693A204B37222222242E32693C271C264138142E2D35083E263C3A2A3C"));
		// Returning false means filePathCallback is never called, so the page's file input gets no
		// files.
		return false;
	}
}
