/*
 * LinearLayout with the same scrim drawing as the frame variant: it reads insetForeground from the
 * ScrimInsetsFrameLayout styleable, stores the insets from fitSystemWindows, and paints the top,
 * bottom, left and right bands after the children. Drawing starts off and comes back on only when
 * insets arrive and a drawable exists. The drawable's callback is bound to this view only while
 * the view is attached.
 */
package com.soldedex.andapps21;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    public static interface OnInsetsCallback {
    }

    private Drawable scrim;
    /**
     * Stays null until fitSystemWindows runs; until then draw paints no scrim.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect(); // avoid re-alloc on each draw
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        readAttributes(context, attrs, style);
    }

    /**
     * Reuses the attribute set declared for ScrimInsetsFrameLayout, so all three layouts are
     * styled by the same attributes.
     */
    private void readAttributes(Context context, AttributeSet attrs, int style) {
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, style, 0);
        if (array == null) return;
        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Keeps onDraw skipped until fitSystemWindows finds both insets and a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // The scroll offset is added so the bands track the view's edges rather than the
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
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
        // A private copy keeps the stored insets independent of the caller's Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable request redraws of this view only while the view is attached.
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
