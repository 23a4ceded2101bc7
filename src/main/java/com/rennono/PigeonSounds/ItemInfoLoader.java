package com.rennono.PigeonSounds;

/**
 * Looks up what the audio cache knows about a sound, by its URI.
 */
public interface ItemInfoLoader {
    CacheItem getItem(String key);

    boolean isItemLoaded(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);
}
