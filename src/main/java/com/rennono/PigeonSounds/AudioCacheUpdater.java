package com.rennono.PigeonSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache file that is not the current one (AUDIO_CACHE_FILENAME) that the sound KEY
 * was downloaded to PATH (action SET_DOWNLOADED). It updates the map registered under that name,
 * or the one stored in the file, and saves it. It broadcasts SAVED, CANCELLED or ERROR, each
 * carrying the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.sampleapps.PigeonSounds.";
    private LocalBroadcastManager broadcaster;
    private volatile CancellationToken activeTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        CancellationToken task = activeTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        CancellationToken task = new BasicCancellationToken();
        activeTask = task;
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.load(this, filename, task);
                } catch (FileNotFoundException e) {
                    // no such file yet: it is created with this item
                }
            }
            if (!task.isCancelled()) {
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename, task);
            }
            event = task.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        activeTask = null;
        broadcaster.sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
