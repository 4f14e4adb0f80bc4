/*
 * Repeats an action on the main thread: each run of runnable calls the action, then posts itself
 * again after delayMillis for as long as running is still set.
 */
package com.lanrelio.newappbebvoo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again, every delayMillis, while running is set: the caller posts
 * runnable to handler and sets running to start, and removes it and clears running to stop.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500L;
    public boolean running;
    public final Runnable runnable;

    public Blinker(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                // The action runs before running is checked, so a run already posted when running
                // is cleared still calls it once; removing runnable from handler prevents that.
                action.run();
                if (running) {
                    // delayMillis is read at every repost, so a change takes effect from the next
                    // run.
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
