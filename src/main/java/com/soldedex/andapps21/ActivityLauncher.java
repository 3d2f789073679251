package com.soldedex.andapps21;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity from the given one when run, e.g. after an interstitial.
 */
public final class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
