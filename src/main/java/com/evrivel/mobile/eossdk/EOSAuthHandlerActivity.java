/*
 * Handles an incoming redirect URI by checking its scheme against ClientId, storing the whole URI
 * in the static LoginData, relaunching the app's launch intent and then finishing this task. The
 * static fields are shared with other code: LaunchActivity picks which activity the relaunch
 * targets and is cleared after each relaunch, and ResetData clears LoginData and its timestamp.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.support.Main;

import java.util.Date;

public class EOSAuthHandlerActivity extends Activity {
	public static String LaunchActivity;
	public static String ClientId = "";
	public static String LoginData = "";
	public static long LoginDataTimestamp;

	public EOSAuthHandlerActivity() {
		// The timestamp is set each time the system creates an instance, which happens before
		// onCreate stores LoginData.
		LoginDataTimestamp = new Date().getTime();
	}

	public static void ResetData()
	{
		LoginData = Main.getConfig("");
		LoginDataTimestamp = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(this.getPackageName());
		if(launchIntent == null) {
			EOSLog.Eos.Error(Main.getConfig("0731223A2C37693B210E28373361313B26253A2A2E3A47203C67283E3F332727"));
			return;
		}

		Uri uri = getIntent().getData();

		if(uri == null) {
			EOSLog.Eos.Error(Main.getConfig("083E2839243A27286E472126222F246B21202721203B5A6F36263531"));
		}
		else {
			String uriScheme = uri.getScheme();
			// A URI without a scheme skips the ClientId check, and its data is still stored.
			if(uriScheme != null) {
				// Only the text after the first occurrence of the configured separator is kept; if
				// the separator is absent, indexOf gives -1, so the start is 0 and the whole
				// scheme is compared.
				uriScheme = uriScheme.substring(uriScheme.indexOf(Main.getConfig("6F"))+1);
				// Only ClientId is lowercased, so a scheme that contains uppercase letters fails
				// the comparison.
				String clientId = ClientId.toLowerCase();

				if(!uriScheme.equals(clientId)) {
					EOSLog.Eos.Error(Main.getConfig("05313F3769202A272B432A72232E353876273C3D6F234F3B312F6133273F2C3D3D6F274A61721422382E3B2C6969") + uriScheme + Main.getConfig("617D6B15253A2C213A672B6867") + clientId);
					finishAndRemoveTask();
					return;
				}
			}

			LoginData = uri.toString();

			String packageName = launchIntent.getPackage();
			if(packageName == null) {
				EOSLog.Eos.Error(Main.getConfig("0731223A2C37693B210E28373361313B26253A2A2E3A47203C673131283D28342C6F204F2237"));
			}
			else {
				// Without a LaunchActivity, the launch intent keeps its default component.
				if(LaunchActivity != null && !LaunchActivity.isEmpty()) {
					EOSLog.Eos.Verbose(Main.getConfig("0D313E382A3B2021290E0E313328262222306969") + LaunchActivity + Main.getConfig("617D6B303B3C246F3E4F2C392626357176") + packageName);
					launchIntent.setClassName(packageName, LaunchActivity);
				}
				else {
					EOSLog.Eos.Warning(Main.getConfig("143E2A342536693B210E2B37332422263F273669232F5B21312F613128222025203B37006F1E26343E283E203D2E6F3E4F2C392626357176") + packageName);
				}

				// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity
				// forward instead of stacking a new one above it.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				startActivity(launchIntent);
				// Clearing this means the next redirect uses the default launch activity unless
				// LaunchActivity is set again.
				LaunchActivity = null;

				finishAndRemoveTask();
			}
		}
	}
}
