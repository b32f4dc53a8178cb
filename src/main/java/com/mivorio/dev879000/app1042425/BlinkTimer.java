package com.mivorio.dev879000.app1042425;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduled after the task runs, so the period is 500 ms plus the task's time; an
            // exception in the task ends the loop.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start does not add a second loop.
        handler.removeCallbacks(tick);
        // The first run comes half a second after start, not at once.
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
