package com.rennono.PigeonSounds;

/**
 * Told by an AudioCacheMap each time the state of one of its items changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
