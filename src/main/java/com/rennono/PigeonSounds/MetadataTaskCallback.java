package com.rennono.PigeonSounds;

/**
 * Receives the result of a track info lookup (a MetadataTask) on the main thread.
 */
interface MetadataTaskCallback {
    void onMetadataTaskResult(ShoutcastStatus status);
}
