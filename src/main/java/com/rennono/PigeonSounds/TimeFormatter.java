package com.rennono.PigeonSounds;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the player: m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {}

    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
