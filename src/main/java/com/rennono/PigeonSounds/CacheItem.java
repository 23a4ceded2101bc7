package com.rennono.PigeonSounds;

/**
 * One entry of the audio cache: the state of a sound's download and playback, and the name of its
 * file in the cache directory.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean flagged; // the file is downloaded and kept
    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public int progress; // saved playback position

    public static CacheItem createDefault() {
        return new CacheItem();
    }
}
