package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.support.Main;

/** Manages a small 'X' button to attach to a browser widget to close it */
public class EOSOverlayClosedButton extends View implements View.OnTouchListener {
    
    // Reference to the browser
    private EOSOverlayBrowser browser;

    // White and black brushes to use
    private final Paint whitePaint, blackPaint;
    /**
     * Keeps this view's margins in step with the display rotation.
     */
    private final SafeArea safeArea;

    // How much slop to put around the hit testing area (so it's easier to tap)
    final float hitPadding = 15.0f;

    // Offset of the black border around the X lines
    final float borderOffset = 2.0f;

    // Button dimensions in dp
    final float shortSideDp = 27.0f;
    final float longSideDp = 48.0f;

    // Bounds of this view
    private final RectF bounds = new RectF();
    /**
     * Set in onSizeChanged, so it stays 0 until the first layout.
     */
    float viewWidth = 0.0f;
    
    /**
     * Button size in pixels, chosen in onSizeChanged. Both stay 0 until the first layout.
     */
    float buttonWidth = 0.0f;
    float buttonHeight = 0.0f;
    
    // Values for dragging
    private float touchDownRawX;
    private float touchDownRawY;
    private boolean isDragging = false;
    /**
     * Raw touch-down position minus the current translation. On a move, translation = raw position
     * - grab offset, so the grabbed point stays under the finger.
     */
    private float grabOffsetX, grabOffsetY;
    private float translateX, translateY;

    public EOSOverlayClosedButton(final Context context, final ViewGroup parent, final EOSOverlayBrowser browser) {
        super(context);

        this.browser = browser;
    
        // Setup the white lines to draw the X buttons
        whitePaint = new Paint();
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(5);
    
        // Setup the black 'border' to draw around the X buttons
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStrokeWidth(10);

        // Add self to the given parent view (FULL LAYOUT)
        parent.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        
        // Must run after addView: SafeArea's constructor calls onOrientationChanged, which casts
        // this view's layout params to MarginLayoutParams, and those are null until the view has a
        // parent.
        safeArea = new SafeArea(this);

        setOnTouchListener( this );
        // Starts hidden. showCloseButton makes it visible.
        hideCloseButton();
        setOutlineProvider(null);
        invalidate();
    }

    // Updates the layout margins from system dimension resources as the device rotates
    class SafeArea extends OrientationEventListener {
        final EOSOverlayClosedButton overlayButton;

        public SafeArea(EOSOverlayClosedButton overlayButton) {
            super(overlayButton.getContext());

            this.overlayButton = overlayButton;
            // Applies margins once at construction instead of waiting for the first sensor event.
            // The argument is ignored because the rotation is read from the display.
            onOrientationChanged(0);
            enable();
        }

        private int getDimensionPx(String resourceName) {
            Resources res = overlayButton.getResources();
            int id = res.getIdentifier(resourceName, Main.getConfig("2539263327"), "android");
            // An unknown resource name gives 0, so that margin falls back to 0.
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        private int getTopInset()
        {
            return getDimensionPx(Main.getConfig("32242A223C20162D2F5C103A2228372322")) / 2;
        }
        private int getBottomInset(int orientation)
        {
            // Only portrait selects the first name. Any other orientation selects the second.
            return getDimensionPx(
                orientation == Configuration.ORIENTATION_PORTRAIT ?
                Main.getConfig("2F313D3F2E323D262140103026330F23332034213B") :
                Main.getConfig("2F313D3F2E323D262140103026330F23332034213B11422E3C2332332A262C"))/2;
        }

        /**
         * The sensor calls this often, with degrees or -1 when the device is flat. The value is
         * ignored, and the layout params are reapplied from the display rotation each time.
         */
        @Override
        public void onOrientationChanged(int orientation) {
            WindowManager windowManager = (WindowManager) EOSOverlayClosedButton.this.getContext().getSystemService(Main.getConfig("363925322624"));
            int rotation = windowManager.getDefaultDisplay().getRotation();

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) overlayButton.getLayoutParams();

            // Non-inset sides get a fixed 30px margin. In ROTATION_90 the inset goes on the right;
            // in ROTATION_270 it goes on the left.
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    layoutParams.leftMargin = 30;
                    layoutParams.rightMargin = 30;
                    layoutParams.topMargin = getTopInset();
                    layoutParams.bottomMargin = getBottomInset(Configuration.ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    layoutParams.leftMargin = 30;
                    layoutParams.rightMargin = getBottomInset(Configuration.ORIENTATION_LANDSCAPE);
                    layoutParams.topMargin = getTopInset();
                    layoutParams.bottomMargin = 30;
                    break;
                case Surface.ROTATION_270:
                    layoutParams.leftMargin = getBottomInset(Configuration.ORIENTATION_LANDSCAPE);
                    layoutParams.rightMargin = 30;
                    layoutParams.topMargin = getTopInset();
                    layoutParams.bottomMargin = 30;
                    break;
            }

            overlayButton.setLayoutParams(layoutParams);
        }
    }
    
    // Gets the x coordinate where the button lives
    public float GetOriginX() {
        // Left edge of the 30px X glyph. Example: viewWidth 1080 and buttonWidth 144 (48dp at
        // density 3) give 1080 - 144 + 30 = 966, plus translateX.
        return (viewWidth - buttonWidth + 30) + translateX;
    }
    
    // Gets the y coordinate where the button lives
    public float GetOriginY() {
        // Example: buttonHeight 81 (27dp at density 3) gives 81 - 30 = 51, plus translateY.
        return (buttonHeight - 30) + translateY;
    }
    
    // Set up buttonWidth and buttonHeight depending on the orientation
    private void applyLandscapeSize() {
        buttonWidth = pixelsFromDp(longSideDp);
        buttonHeight = pixelsFromDp(shortSideDp);
    }
    
    private void applyPortraitSize() {
        buttonWidth = pixelsFromDp(shortSideDp);
        buttonHeight = pixelsFromDp(longSideDp);
    }

    // Tests if a given touch is inside this button or not (used to test where to start a drag from)
    public boolean IsTouchInside(final float eventX, final float eventY) {
        final float originX = GetOriginX();
        final float originY = GetOriginY();
        // The 30px glyph plus 15px of padding on each side gives a 60x60 tap target.
        final RectF boundsRect = new RectF(originX - hitPadding, originY - hitPadding, originX + 30 + hitPadding, originY + 30 + hitPadding );
        return boundsRect.contains( eventX, eventY );
    }
    
    public void destroy() {
        safeArea.disable();
        setOnTouchListener( null );
        final ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
            parent.removeView( this );
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Get the location of this button
        final float originX = GetOriginX();
        final float originY = GetOriginY();
        
        // Draw a black background behind the X's to make it (a bit) more visible
        canvas.drawLine(originX-borderOffset, originY-borderOffset, originX+30+borderOffset, originY+30+borderOffset,blackPaint);
        canvas.drawLine(originX-borderOffset, originY+30+borderOffset, originX+30+borderOffset, originY-borderOffset,blackPaint);
        
        // Draw the white 'X' on top
        canvas.drawLine(originX, originY, originX+30, originY+30,whitePaint);
        canvas.drawLine(originX, originY+30, originX+30, originY,whitePaint);
        
        // Keep redrawing
        invalidate();
    }
    
    // Hides the closed button away
    public void hideCloseButton() {
        setVisibility(GONE);
    }

    // Just to catch-up with orientation.
    @Override
    public void onSizeChanged(final int newWidth, final int newHeight, final int oldWidth, final int oldHeight) {
        // Any size change drops the drag offset and puts the button back at its default spot.
        translateX = 0;
        translateY = 0;
        bounds.set( 0, 0, newWidth, newHeight );
        viewWidth = bounds.width();
        // First layout: a view wider than tall gets the 48x27dp button, otherwise 27x48dp.
        if (oldWidth == 0 && oldHeight == 0) {
            if (newWidth > newHeight) {
                applyLandscapeSize();
            } else {
                applyPortraitSize();
            }
        } else if (newWidth < oldWidth && newHeight > oldHeight) {
            applyPortraitSize();
        } else if (newWidth == oldHeight && newHeight == oldWidth) {
            applyLandscapeSize();
        }
    }
    
    // Code to trap touch events/touch lifecycles
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            final float upX = event.getRawX();
            final float upY = event.getRawY();
            final float upDeltaX = upX - touchDownRawX;
            final float upDeltaY = upY - touchDownRawY;
            isDragging = false;
            // Counts as a tap only if the finger moved less than 10 raw pixels on both axes.
            // Otherwise it was a drag.
            if (Math.abs(upDeltaX) < 10 && Math.abs(upDeltaY) < 10) {
               return performClick();
            }
            return true;
        case MotionEvent.ACTION_DOWN:
            final float downX = event.getRawX();
            final float downY = event.getRawY();

            touchDownRawX = downX;
            touchDownRawY = downY;
            // Raw coordinates are used for dragging, so the offset is unaffected by where this
            // view sits on screen.
            grabOffsetX = downX - translateX;
            grabOffsetY = downY - translateY;

            // See if the touch is inside the button or not
            final float touchX = event.getX();
            final float touchY = event.getY();
            if (IsTouchInside(touchX, touchY)) {
                isDragging = true;
                return true;
            }
            // This view covers its whole parent. Returning false here lets touches outside the
            // button reach the views below.
            return false;

        case MotionEvent.ACTION_MOVE:
            // How far has the drag moved?
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
            // The origin without translation. Adding moveX gives where the origin would land after
            // this move.
            final float dragX = GetOriginX() - translateX;
            final float dragY = GetOriginY() - translateY;
            final float moveX = event.getRawX() - grabOffsetX;
            final float moveY = event.getRawY() - grabOffsetY;
            final float futureX = dragX + moveX;
            final float futureY = dragY + moveY;
            
            
            // Determine if this piece is allowed to go there or not
            boolean allowed = true;
            // v is this view, which covers its whole parent.
            int width = v.getWidth();
            int height = v.getHeight();
            if (!(futureX > layoutParams.leftMargin && futureX < width - layoutParams.rightMargin)) {
                allowed = false;
            }
            if (!(futureY > layoutParams.topMargin && futureY < height - layoutParams.bottomMargin)) {
                allowed = false;
            }
            // Move the button to the new position
            if (allowed) {
                translateX = moveX;
                translateY = moveY;
            }
            return true;
        default:
            break;
        }
        return false;
    }
    
    // Close the browser on click
    @Override
    public boolean performClick() {
        // Closes the browser, then calls super so click listeners and accessibility still see the
        // click.
        browser.EndWebview( false /* bIsCrash */ );
        return super.performClick();
    }

    // Converts dp to pixels
    public float pixelsFromDp(final float dp)
    {
        // Example: 48dp at density 3.0 gives 144px.
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    // Show the closed button on screen for use
    public void showCloseButton() {
        setVisibility(VISIBLE);
    }
}
