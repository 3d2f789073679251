package com.soldedex.andapps21;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable repeatedly on the UI thread, e.g. to blink a view, from start until stop.
 */
public final class BlinkTimer {
    /** Time between two runs, in milliseconds. */
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starts running the runnable; a running timer keeps its pace. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    /** Stops running the runnable. */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
