package com.soldedex.andapps21;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colors from the app theme, e.g. the toolbar theme's text color.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to, or 0 if it refers to none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /** The context themed with the given style. */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The primary text color of the context's theme. */
    public static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});

        try {
            return a.getColor(0, 0xDFFFFFFF);
        } finally {
            a.recycle();
        }
    }
}
