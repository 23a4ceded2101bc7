package com.rennono.PigeonSounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents that differ only in extras stay
 * apart.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static int next() {
        return counter.incrementAndGet();
    }
}
