package com.rennono.PigeonSounds;

/**
 * A cancellation token that is a flag, safe to set from another thread.
 */
public class BasicCancellationToken implements CancellationToken {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
