package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Displays an animated loading bar at the top of its parent */
public class EOSOverlayLoadingBar extends View {

    // Brush used to draw things
    private final Paint barPaint;
    
    // Time of the last drawn frame
    private long lastFrameTime = 0;
    
    // Image bounds
    private final RectF barBounds = new RectF();
    
    // Where the loader should be frame to frame
    private float barLeft = 0;
    private float barRight = 0;

    public EOSOverlayLoadingBar(final Context context, final ViewGroup parent) {
        super(context);
        
        // Blue bar color
        barPaint = new Paint();
        barPaint.setARGB(255, 0, 140, 255);
        
        // Grab a little bar @ the top
        final float displayScale = context.getResources().getDisplayMetrics().density;
        // 4dp rounded up. Example: density 2.625 gives 10.5, which becomes 11px.
        final int barHeight = (int) Math.ceil(displayScale * 4);
        parent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight));
        hideLoadingBar();
        invalidate();
    }
    
    // Restart the animation from zero
    private void resetAnimation() {
        // Hitting reset, so this is the time from which we run the anim
        lastFrameTime = SystemClock.uptimeMillis();
        
        // And it starts at zero
        barLeft = 0;
        barRight = 0;
    }

    // Advance the bar edges by the elapsed time
    private void advanceAnimation(final float deltaTime) {
        // Phase one: the right edge grows at 612 px/s to half the width. Any overshoot moves the
        // left edge by 1.5x the excess. Example: a width of 1080 takes about 540 / 612 ≈ 0.88s.
        if ( barRight < barBounds.width() / 2.0f ) {
            barRight = barRight + deltaTime * 612.0f;
            if ( barRight > barBounds.width() / 2.0f ) {
                barLeft = barLeft + ( barRight - barBounds.width() / 2.0f ) * 1.5f;
            }
            return;
        }
        // Phase two: the left edge moves at 918 px/s and the right at 612 px/s, both capped at the
        // width. The left edge catches up, and the cycle restarts from 0.
        barRight = Float.min( barBounds.width(), barRight + deltaTime * 612.0f );
        barLeft = Float.min( barBounds.width(), barLeft + deltaTime * 612.0f * 1.5f );
        // Compares within half a pixel, so float drift cannot stall the restart.
        if ( barLeft >= ( barBounds.width() - 0.5 ) ) {
            barLeft = 0;
            barRight = 0;
        }
    }

    public void destroy() {
        // Remove this view from its parent
        final ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
           parent.removeView(this);
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final long millis = SystemClock.uptimeMillis();
        // Elapsed seconds since the last frame. resetAnimation restamps lastFrameTime, so time
        // spent hidden is not counted as one big step.
        final float deltaTime = (millis - lastFrameTime) / 1000.0f;
        lastFrameTime = millis;
        advanceAnimation(deltaTime);
        canvas.drawRect(barLeft, 0, barRight, barBounds.height(), barPaint);
        invalidate();
    }
    
    // Hide the loading bar
    public void hideLoadingBar() {
        setVisibility(GONE);
    }

    @Override
    public void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) {
        // Any resize restarts the animation, because the edge positions depend on the width.
        this.barBounds.set( 0, 0, newWidth, newHeight );
        resetAnimation();
    }
    
    // Restart and show the loading bar
    public void showLoadingBar() {
        resetAnimation();
        setVisibility(VISIBLE);
    }
}
