/*
 * RelativeLayout version of the scrim layout: fitSystemWindows stores the window insets, and draw
 * paints the insetForeground drawable over each inset band after the normal drawing. The drawable
 * is read from the ScrimInsetsFrameLayout styleable. Drawing is enabled only once a drawable and
 * insets are both known. The drawable is bound to the view as its callback between attach and
 * detach.
 */
package com.soldedex.andapps21;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    public static interface OnInsetsCallback {
    }

    private Drawable scrim;
    /**
     * Holds the latest insets; null means no scrim is drawn yet.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect(); // avoid re-alloc on each draw
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        readAttributes(context, attrs, style);
    }

    /**
     * The TypedArray is recycled right after the drawable is read from it.
     */
    private void readAttributes(Context context, AttributeSet attrs, int style) {
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, style, 0);
        if (array == null) return;
        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        // Drawing is re-enabled by fitSystemWindows when a scrim is present.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // The translation cancels the scroll, so the bands stay on the view's visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // The top band spans the full width down to insets.top; the left and right bands cover
            // only the height between the top and bottom bands.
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
        // Copying the Rect keeps later changes by the caller out of the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // true tells the framework that the insets are consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The drawable is unbound again on detach.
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
