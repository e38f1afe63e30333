package com.mivorio.dev442089.app508799;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(), e.g. to blink a view.
 */
public final class BlinkController {

    /**
     * The first tick comes one interval after start(), not at once.
     */
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Each run schedules the next one, so the chain only ends when stop() removes the
            // pending post.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks; a second call while running changes nothing.
     */
    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        // Clearing the flag lets a later start() post the loop again.
        running = false;
        handler.removeCallbacks(loop);
    }
}
