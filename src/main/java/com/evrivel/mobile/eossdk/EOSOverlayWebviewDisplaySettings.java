package com.evrivel.mobile.eossdk;

import android.graphics.Rect;

import com.android.support.Main;

import java.util.ArrayList;
import java.util.List;

/**
 * The Webview overlay display settings.
 */
public class EOSOverlayWebviewDisplaySettings
{
	/**
	 * The layer index for z-ordering between different overlays.
	 */
	public int ZIndex = 0;
	/**
	 * Whether the webview should render a close button.
	 */
	public boolean bHasCloseButton = true;
	/**
	 * Whether the webview should render a darkened background.
	 */
	public boolean bHasDarkenedBackground = true;
	/**
	 * Whether the webview is visible or not
	 */
	public boolean bIsVisible = true;
	/**
	 * Whether the webview captures all inputs
	 */
	public boolean bEnableExclusiveInputMode = true;
	/**
	 * Whether the webview should use its hitbox(es) to determine interactive element bounds.
	 */
	public boolean bHitBox = false;
	/**
	 * The hitbox of the webview which determines its interactive element bounds.
	 */
	public Rect HitBox = null;
	/**
	 * Additional hitboxes of the webview which determine its interactive element bounds.
	 */
	public List<Rect> AdditionalHitBoxes = null;
	/**
	 * Whether the webview should consider the device's safe area for display settings.
	 */
	public boolean bUseSafeArea = false;

	/**
	 * Called only when AdditionalHitBoxes is non-null; the loop needs the list to exist.
	 */
	private String hitBoxesToString()
	{
		StringBuilder sb = new StringBuilder();
		for (Rect box : AdditionalHitBoxes)
		{
			sb.append(Main.getConfig("00342F3F3D3A26212F42073B33033F337632")).append(Main.getConfig("09393F14262B1172"))
					.append(box.left).append(Main.getConfig("6D70033F3D1126371713")).append(box.top)
					.append(Main.getConfig("6D70033F3D11263719472B262F7C")).append(box.right)
					.append(Main.getConfig("6D70033F3D112637064B26352F356D")).append(box.bottom).append(Main.getConfig("3C"));
		}

		return sb.toString();
	}

	/**
	 * The list is created on first use, and duplicate boxes are kept. right and bottom are stored
	 * as given; hit testing reads them as width and height.
	 */
	public void addAdditionalHitBoxes(int left, int top, int right, int bottom)
	{
		if (AdditionalHitBoxes == null)
		{
			AdditionalHitBoxes = new ArrayList<Rect>();
		}
		AdditionalHitBoxes.add(new Rect(left, top, right, bottom));
	}

	/**
	 * An existing Rect is updated in place, so anyone already holding HitBox sees the new values.
	 */
	public void setHitBox(int left, int top, int right, int bottom)
	{
		if (HitBox == null)
		{
			HitBox = new Rect();
		}
		HitBox.set(left, top, right, bottom);
	}

	/**
	 * Returns a text description of these settings.
	 * @return - the settings as a string.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(Main.getConfig("041F18193F363B232F5718372537392E210D3A3A3F224F360122352422382E2032")).
				append(Main.getConfig("1B1925322C2B74")).append(ZIndex).append(Main.getConfig("6D70291E28200A23215D2A10323524243874")).append(bHasCloseButton).
				append(Main.getConfig("6D70291E28200D2E3C452A3C2225122A3522343B203B402B6F")).append(bHasDarkenedBackground).
				append(Main.getConfig("6D70291F3A05203C274C23377A")).append(bIsVisible).
				append(Main.getConfig("6D70291327322B232B6B37312B342322202C1A273F3B5A023D23246D")).append(bEnableExclusiveInputMode).
				append(Main.getConfig("6D70291E20270B203613")).append(bHitBox);

		// Hit box fields are printed only once a box has been set, so default settings omit them.
		if(HitBox != null)
		{
			sb.append(Main.getConfig("6D70033F3D1126371613")).append(HitBox.left)
					.append(Main.getConfig("6D70033F3D1126371713")).append(HitBox.top)
					.append(Main.getConfig("6D70033F3D11263719472B262F7C")).append(HitBox.right)
					.append(Main.getConfig("6D70033F3D112637064B26352F356D")).append(HitBox.bottom);
		}

		if(AdditionalHitBoxes != null)
		{
			sb.append(hitBoxesToString());
		}

		return sb.append(Main.getConfig("6D7029033A361A2E284B0E2022206D")).append(bUseSafeArea).append('}').toString();
	}
}
