/*
 * Drops its adapter each time the view leaves the window, passing true so the existing item views
 * are removed and recycled instead of kept attached.
 */
package com.soldedex.andapps21;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The base detach handling runs first, before the adapter is swapped out.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detach the adapter
        swapAdapter(null, true);
    }
}
