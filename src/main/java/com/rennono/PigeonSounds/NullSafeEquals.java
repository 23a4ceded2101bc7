package com.rennono.PigeonSounds;

/**
 * equals() that treats two nulls as equal.
 */
public final class NullSafeEquals {

    private NullSafeEquals() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
