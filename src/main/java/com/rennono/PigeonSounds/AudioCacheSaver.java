/*
 * Saves one registered audio cache map to its file on the service's worker thread and reports how
 * the save ended. onCreate puts the service in the foreground with the shared notification.
 * onHandleIntent looks the map up through AudioCacheService.getCacheMap, saves it under a fresh
 * cancellation token kept in activeTask, and broadcasts the outcome. onDestroy cancels a save
 * still running through that token.
 */
package com.rennono.PigeonSounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered under FILENAME to that file. It broadcasts SAVED, CANCELLED
 * or ERROR, each carrying the request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater shows the same notification under this id.
     */
    static final int NOTIFICATION_ID = 0x5A7E;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onHandleIntent sets it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile CancellationToken activeTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the quiet notification the cache's foreground helper services show, on AudioCacheService's channel
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        startForeground(NOTIFICATION_ID, notification(this));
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
        String filename = intent.getStringExtra("com.sampleapps.PigeonSounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under the name or the save throws.
        String event = "ERROR";
        if (map != null) {
            CancellationToken task = new BasicCancellationToken();
            activeTask = task;
            try {
                map.save(this, filename, task);
                // AudioCacheMap.save deletes its temporary file when cancelled, so CANCELLED means
                // the stored file is unchanged.
                event = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            activeTask = null;
        }
        // The request's extras, FILENAME among them, are copied so receivers can tell which save
        // finished.
        broadcaster.sendBroadcast(new Intent("com.sampleapps.PigeonSounds.AudioCacheSaver.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
