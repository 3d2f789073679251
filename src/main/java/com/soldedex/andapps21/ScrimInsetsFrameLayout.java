/*
 * FrameLayout that records the system window insets it receives and, after drawing itself and its
 * children, paints the insetForeground drawable over the four inset bands. readAttributes loads
 * the drawable and turns drawing off. fitSystemWindows stores the insets and turns drawing back on
 * only when a drawable exists. draw combines the two and skips the scrim until both are present.
 * Attaching and detaching set the drawable's callback to this view, so an animated drawable can
 * invalidate it.
 */
package com.soldedex.andapps21;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a scrim drawable over the areas covered by the
 * system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    public static interface OnInsetsCallback {
    }

    private Drawable scrim;
    /**
     * Null until the first fitSystemWindows call.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect(); // avoid re-alloc on each draw
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        readAttributes(context, attrs, style);
    }

    /**
     * Reads insetForeground from the layout attributes and the style, then recycles the TypedArray
     * as its contract requires.
     */
    private void readAttributes(Context context, AttributeSet attrs, int style) {
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, style, 0);
        if (array == null) return;
        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Drawing stays off until fitSystemWindows supplies insets and finds a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Translating by the scroll offset keeps the bands fixed to the visible edges while
            // the content scrolls; restoreToCount undoes the translation.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: a 1080x1920 view with top 63, bottom 126 and no side insets gives a top
            // band of (0,0,1080,63) and a bottom band of (0,1794,1080,1920). The side bands run
            // from 63 to 1794, so corners are not painted twice, and they are empty when the side
            // insets are 0.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
