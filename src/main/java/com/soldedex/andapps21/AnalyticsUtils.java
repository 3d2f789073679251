package com.soldedex.andapps21;

import android.content.Context;

import java.util.Arrays;

/**
 * Identifies the app's screens by their place in R.array.activity_000_classes, the screens the
 * launcher lists, and names them by their activity title.
 */
public final class AnalyticsUtils {
    private AnalyticsUtils() {
    }

    /** The id of the given screen, or -1 if it is not listed. */
    public static int getActivityId(Context context) {
        return getActivityId(context, context.getClass().getName());
    }

    /** The id of the screen with the given class name, or -1 if it is not listed. */
    public static int getActivityId(Context context, String className) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        return Arrays.asList(classNames).indexOf(className);
    }

    /**
     * The title of the screen with the given id (its &lt;class&gt;_activity_title string), or
     * the app label if there is none.
     */
    public static String getActivityName(Context context, int activityId) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        if ((activityId >= 0) && (activityId < classNames.length)) {
            String className = classNames[activityId];
            int resId = context.getResources().getIdentifier(
                    className.substring(className.lastIndexOf('.') + 1) + "_activity_title",
                    "string", context.getPackageName());

            if (resId != 0) {
                return context.getString(resId);
            }
        }

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
