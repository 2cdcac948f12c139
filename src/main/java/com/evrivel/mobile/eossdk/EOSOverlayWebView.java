package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.support.Main;

/**
 * WebView implementation that overrides standard touch events to account for interactable HTML elements in the overlay.
 * Touch events are only passed along to the web view's content when they land inside the configured hit boxes.
 */
public class EOSOverlayWebView extends WebView
{
	// ============================================================
	//  PUBLIC PROPERTIES
	final EOSOverlayId overlayId;

	// ============================================================
	//  PRIVATE PROPERTIES

	// display density value for converting points to CSS pixels, format is dpi / 160.
	private final float density;

	// display settings such as visibility and location used for converting screen space to CSS pixels
	private EOSOverlayWebviewDisplaySettings displaySettings;

	// ============================================================
	//  PRIVATE METHODS
	private boolean isInHitBox(float x, float y)
	{
		// Without display settings no touch reaches the page, so a freshly created view ignores
		// input until SetDisplaySettings is called.
		if(displaySettings == null)
		{
			return false;
		}

		// With hit boxes turned off, the whole view is interactive.
		if(displaySettings.bHitBox == false)
		{
			return true;
		}

		// The single HitBox is tested first, then any additional boxes. With additional boxes,
		// HitBox may be left unset.
		if(displaySettings.AdditionalHitBoxes == null)
		{
			return containsPoint(x, y, displaySettings.HitBox);
		}

		if(displaySettings.HitBox != null && containsPoint(x, y, displaySettings.HitBox))
		{
			return true;
		}

		for(Rect box : displaySettings.AdditionalHitBoxes)
		{
			if(containsPoint(x, y, box))
			{
				return true;
			}
		}
		return false;
	}

	// the box's right and bottom are treated as width and height
	static private boolean containsPoint(float x, float y, Rect box)
	{
		// Edges are inclusive. For example, box (10, 20, 100, 50) accepts x in 10..110 and y in
		// 20..70.
		return (x >= box.left && x <= box.left + box.right && y >= box.top && y <= box.top + box.bottom);
	}
	// ============================================================
	//  PUBLIC METHODS
	public EOSOverlayWebView(Context context, EOSOverlayId id)
	{
		super(context);
		overlayId = id;
		// The density is read once here. A later change to the display's density is not picked up
		// by this view.
		density = context.getResources().getDisplayMetrics().density;
	}

	public float GetDensity()
	{
		return density;
	}

	/**
	 * Sets the display settings of the overlay.
	 *
	 * @param displaySettings the display settings used for hit testing
	 * @return always true
	 */
	public boolean SetDisplaySettings(EOSOverlayWebviewDisplaySettings displaySettings)
	{
		this.displaySettings = displaySettings;
		return true;
	}

	/**
	 * Overrides WebView.destroy in order to ensure that the WebView is removed from its parent view.
	 */
	@Override
	public void destroy()
	{
		super.destroy();

		// A view that was never attached, or was already removed, has no parent. This cast assumes
		// any parent is a ViewGroup.
		if(getParent() != null)
		{
			((ViewGroup)getParent()).removeView(this);
		}
	}

	/**
	 * Converts the touch position to CSS pixels and only passes the event on when it lands inside a hit box
	 * and the view is enabled and clickable.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent)
	{
		// Converts screen pixels to CSS pixels, rounded to the nearest whole pixel for
		// non-negative positions. For example, getX 301 at density 2.0 gives 150.5 + 0.5 = 151.
		float x = (int) (motionEvent.getX() / density + 0.5f);
		float y = (int) (motionEvent.getY() / density + 0.5f);

		boolean bCanTouch = isInHitBox(x, y);
		EOSLog.OverlayInternal.VeryVerbose(overlayId + Main.getConfig("613F250226262A270B582A3C336D7022251E3A3D272740073B33033F336C69") + bCanTouch +
				Main.getConfig("6D7022250C3D282D224B2B6867") + isEnabled() +
				Main.getConfig("6D7022250A3F202C254F2D3E227B70") + isClickable() +
				Main.getConfig("6D70136C69") + x + Main.getConfig("6D70126C69") + y + Main.getConfig("6D700F332720203B37146F") + density);

		// Short-circuiting means the WebView only sees the event when all three checks pass.
		// Otherwise false is returned, so the touch is not consumed and can reach views
		// underneath.
		return (isEnabled() && isClickable() && bCanTouch) && super.onTouchEvent(motionEvent);
	}

	/**
	 * Overrides View.performClick in order to log the click and only perform it when the view is enabled and clickable.
	 */
	@Override
	public boolean performClick()
	{
		EOSLog.OverlayInternal.VeryVerbose(overlayId + Main.getConfig("61202E242F3C3B220D4226312C6D7022250C3D282D224B2B6867") + isEnabled() +
				Main.getConfig("6D7022250A3F202C254F2D3E227B70") + isClickable());

		// A disabled or non-clickable view reports the click as unhandled without performing it.
		return (isEnabled() && isClickable()) && super.performClick();
	}
}
