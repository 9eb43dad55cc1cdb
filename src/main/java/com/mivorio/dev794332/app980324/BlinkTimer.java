/*
 * Repeats a task on the main looper by wrapping it in a runnable that posts itself again after
 * each run; start and stop add and remove that one runnable.
 */
package com.mivorio.dev794332.app980324;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start until stop. */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Removing first means a second start restarts the chain instead of running two, and the
        // first tick comes a full interval after start.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
