package com.rennono.PigeonSounds;

/**
 * Lets a caller stop a long-running load, save or download; the worker polls isCancelled().
 */
public interface CancellationToken {
    void cancel();

    boolean isCancelled();
}
