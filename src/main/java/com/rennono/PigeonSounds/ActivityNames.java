package com.rennono.PigeonSounds;

import android.content.Context;

/**
 * Display names of the app's screens, by their index in the activity_000_classes array.
 */
public final class ActivityNames {

    /**
     * The title string (CLASS_activity_title) of the screen at index; the app's name for -1.
     */
    public static String nameFor(Context context, int index) {
        if (index == -1) {
            return context.getString(R.string.app_name);
        }
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[index];
        int titleId = context.getResources().getIdentifier(className + "_activity_title", "string",
                context.getPackageName());
        return context.getString(titleId);
    }
}
