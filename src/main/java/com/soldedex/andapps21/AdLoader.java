package com.soldedex.andapps21;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service: the app has no ad service behind it. Content ads show nothing
 * and an activity that would start after an interstitial is started at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /**
     * Loads the content ad into the given layout. With no ad service there is no ad, so the
     * layout stays empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Runs the launcher after any interstitial. No interstitial is shown, so it runs at once.
     */
    public static void runAfterInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    /**
     * Called when a screen restarts, where the ad session would be renewed. No ad service, so
     * there is nothing to renew.
     */
    public static void onActivityRestart() {
    }
}
