package com.rennono.PigeonSounds;

import android.os.Handler;

/**
 * Runs a toggle action every delayMillis on the main thread while running. The caller starts it by
 * posting runnable and setting running; stop() ends it.
 */
public class BlinkController {
    public final Handler handler = new Handler();
    public final long delayMillis = 500L;
    public boolean running;
    public final Runnable runnable;

    public BlinkController(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
