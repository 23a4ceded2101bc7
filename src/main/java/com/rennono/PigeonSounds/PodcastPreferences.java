package com.rennono.PigeonSounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_STREAM_TYPE = "stream_type";

    /**
     * How remote sounds are played; STREAM unless the setting names another type.
     */
    public static PlaybackSourceType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, PlaybackSourceType.STREAM.name());
        return PlaybackSourceType.valueOf(name);
    }
}
