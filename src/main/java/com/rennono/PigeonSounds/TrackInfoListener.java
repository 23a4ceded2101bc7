package com.rennono.PigeonSounds;

/**
 * Receives the tags read from a sound file on the main thread; info is null when none could be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
