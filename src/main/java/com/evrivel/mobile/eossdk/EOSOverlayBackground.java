/*
 * A full-size, half-transparent black view that adds itself hidden to the given parent when built.
 * showBackground makes it visible, and destroy detaches it.
 */
package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Darkens its whole parent behind the overlay browser */
public class EOSOverlayBackground extends View {

    public EOSOverlayBackground(final Activity activity, final ViewGroup parent) {
        super(activity);

        // Half-transparent black
        setBackgroundColor(Color.argb(128, 0, 0, 0));

        parent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Starts as GONE, so it darkens nothing until showBackground runs.
        setVisibility(GONE);
    }

    public void destroy() {
        // Remove this view from its parent
        final ViewGroup parent = (ViewGroup)getParent();
        // destroy may run after the view is already detached; with no parent there is nothing to
        // remove.
        if (parent != null) {
           parent.removeView(this);
        }
    }

    // Show the darkened background
    public void showBackground() {
        setVisibility(VISIBLE);
    }
}
