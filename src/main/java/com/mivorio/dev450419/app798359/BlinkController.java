/*
 * Runs a task on the main looper every TICK_MILLIS while started. start posts the
 * self-rescheduling tick once, and the running flag keeps a second chain from starting. Each tick
 * runs the task and then posts itself again. stop clears the flag and removes any pending tick.
 */
package com.mivorio.dev450419.app798359;

import android.os.Handler;
import android.os.Looper;

/**
 * While started, runs its Runnable on the main thread at a steady tick.
 */
public class BlinkController {

    /**
     * The gap is counted from when the task returns, so a slow task stretches the period past 500
     * ms.
     */
    static final long TICK_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /**
     * Starts ticking, the first run right away; a second start while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
