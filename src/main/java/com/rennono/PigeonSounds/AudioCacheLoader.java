/*
 * Loads an audio cache map from a named file on an IntentService worker thread and registers it
 * with AudioCacheService under that filename. The result is announced as a local broadcast
 * (LOADED, CANCELLED, FILE_NOT_FOUND or ERROR), which copies the request's extras so receivers can
 * match it to their request. A CANCEL intent, handled in onStartCommand, cancels the token of the
 * running load.
 */
package com.rennono.PigeonSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Token of the load in progress. It is volatile because it is read and cancelled on the main
	 * thread.
	 */
	private volatile CancellationToken activeTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if(activeTask != null) {
			activeTask.cancel();
			activeTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// cancelling is handled in onStartCommand
		if("com.sampleapps.PigeonSounds.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.sampleapps.PigeonSounds.extra.FILENAME");
		// A null or empty filename skips the load and ends in the ERROR broadcast.
		if(filename != null && filename.length() > 0) {
			// Each load gets a new token, and it is published before loading starts so a cancel
			// can reach it.
			final CancellationToken task = activeTask = new BasicCancellationToken();
			try {
				AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				cacheMap.load(this, filename, task);
				// A cancelled map is dropped unregistered. The broadcast adds the filename on top
				// of the copied extras.
				if(task.isCancelled()) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.CANCELLED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					if(intent != null) {
						broadcast.putExtras(intent.getExtras());
					}
					
					broadcast.putExtra("com.sampleapps.PigeonSounds.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					return;
				}
				
				// Only a load that finishes without being cancelled is registered.
				AudioCacheService.registerCacheMap(filename, cacheMap);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				if(intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (FileNotFoundException e) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
				broadcast.addCategory("android.intent.category.DEFAULT");
				if(intent != null) {
					broadcast.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				// Read errors other than a missing file fall through to the ERROR broadcast below.
				e.printStackTrace();
			}
		}

		Intent broadcast = new Intent();
		broadcast.setAction("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		if(intent != null) {
			broadcast.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(broadcast);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(action != null) {
				// Handled here because onHandleIntent is busy with the load. Cancelling the token
				// stops it; loads queued behind it still run.
				if(action.equals("com.sampleapps.PigeonSounds.AudioCacheLoader.action.CANCEL")) {
					if(activeTask != null) {
						activeTask.cancel();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
