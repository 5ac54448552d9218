package com.ralsator.souratalkahfnasseralqatami;

import android.os.Handler;
import android.os.Looper;

//*****************************************************************************
//
// Runs a task on the main thread about twice a second between start() and
// stop().
//
//*****************************************************************************

public class BlinkTimer {

    /**
     * Each tick is scheduled this long after the previous task finished, so the task's own run
     * time adds to the gap.
     */
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting from inside the tick keeps it going until stop() removes it.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    // A second start() while running schedules nothing more.

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start(), not at once.
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        // Clearing the flag lets a later start() schedule again.
        running = false;
        handler.removeCallbacks(tick);
    }
}
