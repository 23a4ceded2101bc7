package com.rennono.PigeonSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCache: instance of service for managing and executing all AudioCache
 * commands
 */
public class AudioCacheService extends Service implements ItemInfoLoader
{
	private static Map<String,AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	LocalBroadcastManager broadcastManager;
	String currentFile = "";
	private String queuedFile = "";
	private String pendingSaveFile;
	private String pendingLoadFile;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private Set<String> pendingDownloads;
	private long lastChangeTime, lastSaveTime;
	private int activeDownloads;
	private StatusListener statusListener;
	
	/**
	 * Reports files deleted by the map itself; success and failure become DELETED or ERROR
	 * broadcasts.
	 */
	private AudioCacheMap.FileDeleteCallback fileDeleteCallback = new AudioCacheMap.FileDeleteCallback()
	{
		@Override
		public final void onFileDeleted(String from,
			String to,
			boolean success)
		{
			if (success)
			{
				broadcastDeleted(from,to);
			} else
			{
				broadcastErrorMessage(from,getString(R.string.unable_to_delete_file,to));
			}
		}
	};
	
	AudioCacheMap cacheMap = new AudioCacheMap(1024,fileDeleteCallback);
	
	/**
	 * Every status change is treated as unsaved, which is what makes hasPendingChanges return
	 * true.
	 */
	private StatusListener statusCallback = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key,
			CacheItem.CacheState status)
		{
			// Recorded before broadcasting, so a save triggered by a listener sees the change.
			lastChangeTime = System.currentTimeMillis();
			
			Intent statusChanged = new Intent();
			statusChanged.setAction(ACTION_STATUS_CHANGE);
			statusChanged.addCategory(Intent.CATEGORY_DEFAULT);
			statusChanged.putExtra(Extras.STATUS,status.name());
			statusChanged.putExtra(Extras.FILE,key);
			broadcastManager.sendBroadcast(statusChanged);
			
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key,status);
			}
		}
	};
	
	/**
	 * Extras exchanged with this service and its helper services
	 */
	private interface Extras
	{
		/**
		 * These key strings are shared with the helper services and broadcast receivers, so they
		 * must stay identical on both sides.
		 */
		String KEY = "com.sampleapps.PigeonSounds.extra.KEY",
			FROM_URI = "com.sampleapps.PigeonSounds.extra.FROM_URI",
			TO_PATH = "com.sampleapps.PigeonSounds.extra.TO_PATH",
			FILENAME = "com.sampleapps.PigeonSounds.extra.FILENAME",
			PATH = "com.sampleapps.PigeonSounds.extra.PATH",
			AUTOPLAY = "com.sampleapps.PigeonSounds.extra.AUTOPLAY",
			AUTOPLAY_INTENT = "com.sampleapps.PigeonSounds.extra.AUTOPLAY_INTENT",
			OVERWRITE = "com.sampleapps.PigeonSounds.extra.OVERWRITE",
			ONLY_IF_CHANGED = "com.sampleapps.PigeonSounds.extra.ONLY_IF_CHANGED",
			MERGE_AND_DELETE = "com.sampleapps.PigeonSounds.extra.MERGE_AND_DELETE",
			AUDIO_CACHE_FILENAME = "com.sampleapps.PigeonSounds.extra.AUDIO_CACHE_FILENAME",
			STATUS = "com.sampleapps.PigeonSounds.extra.STATUS",
			TIMESTAMP = "com.sampleapps.PigeonSounds.extra.TIMESTAMP",
			PROGRESS_BYTES = "com.sampleapps.PigeonSounds.extra.PROGRESS_BYTES",
			TOTAL_BYTES = "com.sampleapps.PigeonSounds.extra.TOTAL_BYTES",
			ERROR_MESSAGE = "com.sampleapps.PigeonSounds.extra.ERROR_MESSAGE",
			FILE = "com.sampleapps.PigeonSounds.extra.FILE",
			ACCEPT_HEADER = "com.sampleapps.PigeonSounds.extra.ACCEPT_HEADER",
			UNACCEPTABLE_MIME_TYPES = "com.sampleapps.PigeonSounds.extra.UNACCEPTABLE_MIME_TYPES";
	}
	
	/**
	 * NOT_FOUND_KEY_PREFIX names SharedPreferences keys; the ACTION values are the commands
	 * accepted by onStartCommand.
	 */
	private static final String
		NOT_FOUND_KEY_PREFIX = "notfound_",
		ACTION_START = "com.sampleapps.PigeonSounds.AudioCache.action.START",
		ACTION_SAVE_CACHE = "com.sampleapps.PigeonSounds.AudioCache.action.SAVE_CACHE",
		ACTION_LOAD_CACHE = "com.sampleapps.PigeonSounds.AudioCache.action.LOAD_CACHE",
		ACTION_SET_ITEM = "com.sampleapps.PigeonSounds.AudioCache.action.SET_ITEM",
		ACTION_DOWNLOAD = "com.sampleapps.PigeonSounds.AudioCache.action.DOWNLOAD",
		ACTION_DELETE = "com.sampleapps.PigeonSounds.AudioCache.action.DELETE",
		ACTION_STATUS_CHANGE = "com.sampleapps.PigeonSounds.AudioCache.broadcast.STATUS_CHANGE";
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * Receives broadcasts from {@link AudioCacheLoader}, signaling that
		 * loading was completed, encountered an error, or was cancelled
		 * 
		 * @param context Context
		 * @param intent Intent, from {@link AudioCacheLoader}
		 */
		@Override
		public void onReceive(Context context,
			Intent intent)
		{
			String action = intent.getAction();
			if ("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(Extras.FILENAME);
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra(Extras.MERGE_AND_DELETE,false))
					{
						// Merging into the current cache is skipped when filename is the current file
						// itself, since there would be nothing to merge from.
						if (!filename.equals(currentFile))
						{
							AudioCacheMap map = getCacheMap(filename);
							if (map != null)
							{
								map.deleteCallback = fileDeleteCallback;
								map.statusListener = statusCallback;
								// Entries from the map that was current are folded into the loaded
								// map before it replaces the current one, so in-memory state is
								// not lost.
								if (map != cacheMap && cacheMap != null)
								{
									map.merge(cacheMap);
								}
								cacheMap = map;
								// The merged map is registered under the current file name, not
								// under filename, so later saves of the current file write the merged
								// contents.
								registerCacheMap(currentFile,cacheMap);
	
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback(){
										@Override
										public final void onComplete(boolean success)
										{
											// Nothing to do once the merged file is deleted
										}
									});
									deleteTask.execute(path);
								}
	
								// After the merge the source file is deleted and recorded as not
								// found, so later checks through isNotFound report it as gone.
								markNotFound(AudioCacheService.this,filename);
								if (cacheMaps != null)
								{
									// The source map is dropped from the registry so getCacheMap
									// no longer returns the map that has just become current.
									cacheMaps.remove(filename);
								}
	
								// This counts as an unsaved change, so the next saveCurrentCache
								// writes the merged map.
								lastChangeTime = System.currentTimeMillis();
	
								broadcastLoaded(filename);
							}
						}
					} else
					{
						// A LOADED broadcast for a file that is no longer current is ignored; only
						// the file last chosen by switchCache is applied.
						if (filename.equals(currentFile))
						{
							// Passing true merges the map that was current into the loaded one,
							// which keeps entries added while loading was still in progress.
							switchCache(filename,true);
	
							if (filename.equals(queuedFile))
							{
								queuedFile = "";
							}
	
							lastChangeTime = System.currentTimeMillis();
	
							broadcastLoaded(filename);
	
							pendingLoadFile = "";
						}
					}
				}
			} else if ("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(Extras.FILENAME);
				// Cancellations for any file other than the pending load are stale and are
				// ignored.
				if (key != null && key.equals(pendingLoadFile))
				{
					broadcastCancelled(key);
					pendingLoadFile = "";
				}
			} else if ("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String key = intent.getStringExtra(Extras.FILENAME);
				// When merging, a missing source file is only recorded as not found; no error is
				// broadcast to clients.
				if (intent.getBooleanExtra(Extras.MERGE_AND_DELETE,false))
				{
					markNotFound(AudioCacheService.this,key);
				} else
				{
					if (key != null && key.equals(pendingLoadFile))
					{
						broadcastError();
						pendingLoadFile = "";
					}
				}
			} else if ("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Errors from a merge load are not reported to clients.
				if (!intent.getBooleanExtra(Extras.MERGE_AND_DELETE,false))
				{
					String key = intent.getStringExtra(Extras.FILENAME);
					if (key != null && key.equals(pendingLoadFile))
					{
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Receives broadcasts from {@link AudioCacheSaver}, signaling that
		 * saving was completed, encountered an error, or was cancelled
		 * 
		 * @param context Context
		 * @param intent Intent, from {@link AudioCacheSaver}
		 */
		@Override
		public void onReceive(Context context,
			Intent intent)
		{
			String action = intent.getAction();
			if ("com.sampleapps.PigeonSounds.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(Extras.FILENAME);
				if (key != null && key.equals(pendingSaveFile))
				{
					lastSaveTime = System.currentTimeMillis();
	
					Intent saved = new Intent();
					saved.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(Extras.FILENAME,key);
					broadcastManager.sendBroadcast(saved);
	
					pendingSaveFile = "";
	
					// Whatever the outcome of the save, a load queued behind it is started once
					// the save is no longer pending.
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.sampleapps.PigeonSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(Extras.FILENAME);
				if (key != null && key.equals(pendingSaveFile))
				{
					broadcastCancelled(key);
	
					pendingSaveFile = "";
	
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.sampleapps.PigeonSounds.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(Extras.FILENAME);
				if (key != null && key.equals(pendingSaveFile))
				{
					broadcastError();
					pendingSaveFile = "";
	
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
			Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra(Extras.AUDIO_CACHE_FILENAME);
			// The downloader echoes back the cache file name it was started with, so this tells
			// apart downloads requested for the current cache from those of an earlier one.
			final boolean fileIsCurrent = filename != null && filename.equals(currentFile);
	
			if ("com.sampleapps.PigeonSounds.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Events are applied to the current map only when it owns the download or
					// already holds the key; other events are ignored here.
					if (fileIsCurrent || cacheMap.hasItem(fromUri))
					{
						String path = intent.getStringExtra(Extras.TO_PATH);
						cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);
	
						Intent downloading = new Intent();
						downloading.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra(Extras.FROM_URI,fromUri);
						downloading.putExtra(Extras.TO_PATH,path);
						broadcastManager.sendBroadcast(downloading);
					}
				}
			}
			
			if ("com.sampleapps.PigeonSounds.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fileIsCurrent || cacheMap.hasItem(fromUri))
					{
						String path = intent.getStringExtra(Extras.TO_PATH);
						cacheMap.setDownloaded(fromUri,true);
						cacheMap.setStatus(fromUri,CacheItem.CacheState.DOWNLOADED);
	
						if (intent.getBooleanExtra(Extras.AUTOPLAY,false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						
						// If the file is a current, or there's an explicit request to download it, then clear it from the pending queue
						boolean counted = fileIsCurrent || isPendingDownload(fromUri);
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						broadcastDownloaded(fromUri,path);
						
						// The counter is decremented only for downloads this service counted, that
						// is for the current file or for keys still pending, so that events from
						// other caches do not skew it.
						if (counted)
						{
							// Update cache stats
							// The counter never goes below zero. When the last counted download
							// ends, the cache is saved and the foreground notification is removed.
							// For example, with 2 active downloads the first completion leaves 1
							// and the second reaches 0, which triggers the save.
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
	
					// The download belongs to another cache file: let the updater record it there
					if (!fileIsCurrent)
					{
						String path = intent.getStringExtra(Extras.TO_PATH);
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty())
						{
							Intent updateCache = new Intent("com.sampleapps.PigeonSounds.AudioCacheUpdater.action.SET_DOWNLOADED",null,AudioCacheService.this.getApplicationContext(),AudioCacheUpdater.class);
							if (intent != null)
							{
								// The original extras are copied first, so the autoplay flags
								// reach the updater, and the explicit keys below then override
								// them.
								updateCache.putExtras(intent.getExtras());
							}
							updateCache.putExtra(Extras.AUDIO_CACHE_FILENAME,filename);
							updateCache.putExtra(Extras.KEY,fromUri);
							updateCache.putExtra(Extras.PATH,path);
							ContextCompat.startForegroundService(AudioCacheService.this,updateCache);
						}
					}
				}
			} else if ("com.sampleapps.PigeonSounds.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fileIsCurrent || cacheMap.hasItem(fromUri))
					{
						long progress = intent.getLongExtra(Extras.PROGRESS_BYTES,0L);
						long max = intent.getLongExtra(Extras.TOTAL_BYTES,0L);
						String file = "";
						String path = intent.getStringExtra(Extras.TO_PATH);
						if (path != null)
						{
							// Only the file name is shown in the notification. "/a/b/c.mp3"
							// becomes "c.mp3"; a backslash is used only when no slash is present,
							// and a path with neither separator is shown whole.
							int separator = path.lastIndexOf('/');
							if (separator < 0)
							{
								separator = path.lastIndexOf('\\');
							}
							if (separator >= 0)
							{
								file = path.substring(separator + 1);
							} else
							{
								file = path;
							}
						}
						// Byte counts are narrowed to int for the progress bar, so sizes above
						// Integer.MAX_VALUE do not fit.
						Notification notification = getNotificationBuilder().setContentText(file).setProgress((int)max,(int)progress,false).build();
						notificationManager.notify(R.id.audio_download_notification,notification);
					}
				}
			} else if ("com.sampleapps.PigeonSounds.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fileIsCurrent || cacheMap.hasItem(fromUri))
					{
						cacheMap.setStatus(fromUri,CacheItem.CacheState.CANCELLED);
	
						// If the file is a current, or there's an explicit request to download it, then clear it from the pending queue
						boolean counted = fileIsCurrent || isPendingDownload(fromUri);
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						if (counted)
						{
							// Update cache stats
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.sampleapps.PigeonSounds.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fileIsCurrent || cacheMap.hasItem(fromUri))
					{
						cacheMap.setStatus(fromUri,CacheItem.CacheState.ERROR);
	
						String message = intent.getStringExtra(Extras.ERROR_MESSAGE);
						if (message != null && message.length() > 0)
						{
							Intent error = new Intent();
							error.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra(Extras.ERROR_MESSAGE,message);
							broadcastManager.sendBroadcast(error);
						} else
						{
							broadcastError();
						}
	
						// If the file is a current, or there's an explicit request to download it, then clear it from the pending queue
						boolean counted = fileIsCurrent || isPendingDownload(fromUri);
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						if (counted)
						{
							// Update cache stats
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Receives broadcasts from {@link AudioCacheUpdater}, signaling that an
	 * operation to update a cache for a file other than the current one was
	 * completed, encountered an error, or was cancelled
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
			Intent intent)
		{
			String action = intent.getAction();
			if ("com.sampleapps.PigeonSounds.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(Extras.KEY);
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(Extras.PATH);
	
					if (intent.getBooleanExtra(Extras.AUTOPLAY,false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					
					// Completion is always broadcast, but the download counter is only changed for
					// keys this service recorded as pending.
					if (isPendingDownload(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
	
						broadcastDownloaded(key,path);
	
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else
					{
						broadcastDownloaded(key,path);
					}
				}
			} else if ("com.sampleapps.PigeonSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(Extras.KEY);
				// Cancellations and errors for keys that are not pending are dropped without
				// broadcasting anything.
				if (key != null && key.length() > 0 && isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
	
					if (--activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.sampleapps.PigeonSounds.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(Extras.KEY);
				if (key != null && key.length() > 0 && isPendingDownload(key))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}
					}
	
					if (--activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Helper method: start the service with a foreground notification
	 * 
	 * @param notification Notification to show
	 */
	private void startForegroundNotification(Notification notification)
	{
		// Update cache stats
		activeDownloads++;

		// Show a notification so the system knows we're doing important work
		startForeground(R.id.audio_download_notification,notification);
	}
	
	/**
	 * Cache a map for future reference
	 * 
	 * @param filename Name of file used to store and retrieve the map
	 * @param cache Map to cache, or null to decache the entry
	 */
	public static void registerCacheMap(String filename,
		AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
	
			if (cacheMaps != null)
			{
				if (cache != null)
				{
					cacheMaps.put(filename,cache);
				} else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Default maximum size for the audio cache
	 * 
	 * @return Default size for cache
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}
	
	/**
	 * Check whether a file had previously been marked as not found
	 * 
	 * @param context Context
	 * @param filename Name of file
	 * @return <code>true</code> if file is marked as not found, or
	 *         <code>false</code> otherwise (e.g. file is found, or not cached)
	 */
	static boolean isNotFound(Context context,
		String filename)
	{
		boolean notFound = false;
	
		// Unlike markNotFound, this method requires a non-null file name.
		if (filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
			if (settings != null)
			{
				// Entries are stored as the prefix plus the file name, for example
				// "notfound_songs" for a file named "songs".
				notFound = settings.getBoolean(NOT_FOUND_KEY_PREFIX + filename,false);
			}
		}
	
		return notFound;
	}

	/**
	 * Helper method: Start a new task to save a map to disk
	 * 
	 * @param filename Filename for storage
	 * @param cacheMap map to save
	 */
	private void startSaver(String filename,
		AudioCacheMap cacheMap)
	{
		if (filename != null && filename.length() > 0 && cacheMap != null)
		{
			if (!filename.equals(pendingSaveFile))
			{
				Intent saverIntent = new Intent(this,AudioCacheSaver.class);
				// The saver intent carries only the file name, so the map has to be registered
				// under that name before the saver starts.
				registerCacheMap(filename,cacheMap);
				saverIntent.putExtra(Extras.FILENAME,filename);
	
				pendingSaveFile = filename;
				// Here the saver is started as a foreground service, while the loader and
				// downloader use plain startService.
				ContextCompat.startForegroundService(this,saverIntent);
			}
		}
	}
	
	/**
	 * Return a previously cached map
	 * 
	 * @param filename Name of file used to store map
	 * @return Matching map object, or null if none is found
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap cache = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			cache = cacheMaps.get(filename);
		}
		return cache;
	}
	
	/**
	 * Helper method: mark a file as not found
	 * 
	 * @param context Context
	 * @param filename Name of file
	 */
	private static void markNotFound(Context context,
		String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);
	
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putBoolean(NOT_FOUND_KEY_PREFIX + filename,true);
					// apply() writes asynchronously; an isNotFound call made right afterwards
					// still reads the new value from memory.
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Update the map on disk if there are any unsaved changes
	 */
	private void saveCurrentCache()
	{
		if (hasPendingChanges())
		{
			startSaver(currentFile,cacheMap);
		}
	}
	
	/**
	 * Broadcast response that the file is already in the cache
	 * 
	 * @param fromUri Address file was downloaded from
	 * @param toPath Destination path of downloaded file
	 */
	private void broadcastAlreadyInCache(String fromUri,
		String toPath)
	{
		Intent alreadyInCache = new Intent();
		alreadyInCache.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
		alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
		alreadyInCache.putExtra(Extras.FROM_URI,fromUri);
		alreadyInCache.putExtra(Extras.TO_PATH,toPath);
		broadcastManager.sendBroadcast(alreadyInCache);
	}

	/**
	 * Return whether the cache file is out of sync with changes on memory
	 * 
	 * @return <code>true</code> if there are pending changes since the last
	 *         save, or <code>false</code> if the file is already up to date
	 */
	private boolean hasPendingChanges()
	{
		// Both values are wall-clock milliseconds. lastChangeTime is set by status changes and
		// merges, lastSaveTime only by a confirmed save. For example, a change at 1000 followed by
		// a save at 1200 means nothing is pending until the next change.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Return the notification builder instance, allocating it if needed
	 * 
	 * @return Notification builder, properly initialized
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is created once and reused, so progress updates change the same
		// notification.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Add a key to the collection of downloads that are queued or in progress
	 * 
	 * @param key Key to add
	 */
	private void addPendingDownload(String key)
	{
		// The set is created lazily, and receivers set it back to null once it becomes empty.
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Force saving the cache regardless of changes
	 * @param filename 
	 */
	final void saveCache(String filename)
	{
		startSaver(filename,cacheMap);
	}

	public final void setItemProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key,progress);
		}
	}

	public final void setItemProgressState(String key, int progress, CacheItem.CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgressStatus(key,progress,status);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key,status);
		}
	}
	
	/**
	 * Broadcast a response indicating that the file was downloaded
	 * 
	 * @param fromUri Address to file that was downloaded
	 * @param toPath Destination where file was saved
	 */
	final void broadcastDownloaded(String fromUri,
		String toPath)
	{
		Intent downloaded = new Intent();
		downloaded.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(Extras.FROM_URI,fromUri);
		downloaded.putExtra(Extras.TO_PATH,toPath);
		broadcastManager.sendBroadcast(downloaded);
	}

	/**
	 * Make the map stored under a file name the current one, loading it if
	 * it isn't registered yet
	 */
	final void switchCache(String filename, boolean mergeCurrent)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(),fileDeleteCallback);
			cacheMap.statusListener = statusCallback;
			registerCacheMap(filename,cacheMap);
			startLoader(filename);
		} else
		{
			map.deleteCallback = fileDeleteCallback;
			map.statusListener = statusCallback;
			if (mergeCurrent)
			{
				if (cacheMap != null && map != cacheMap)
				{
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
		}
		// currentFile is set last, and AudioCacheLoaderReceiver compares against it to decide
		// whether a finished load still applies.
		currentFile = filename;
	}

	/**
	 * Returns true when the key is already pending, when the file is already cached on disk, or
	 * when a download was dispatched. Returns false when policy forbids downloading or when the
	 * key or map is missing.
	 */
	public final boolean downloadItem(String fromUri,
		boolean overwrite,
		boolean autoplay,
		PendingIntent autoplayIntent)
	{
		// A download for this key is already queued or in progress
		if (isPendingDownload(fromUri))
		{
			return true;
		}
		
		boolean started = false;
	
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// A cached entry whose file no longer exists on disk falls through and is downloaded
			// again.
			if (!overwrite && cacheMap.isCached(fromUri))
			{
				String toPath = cacheMap.getPath(fromUri);
				File file = new File(toPath);
				if (file.exists())
				{
					cacheMap.setStatus(fromUri,CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri,toPath);
					started = true;
				}
			}
	
			// Check if the download policy allows dispatching a new connection
			if (!started && DownloadPolicy.allowsDownload())
			{
				cacheMap.setStatus(fromUri,CacheItem.CacheState.QUEUED);
	
				File file = new File(cacheMap.getDirectory());
				// The cache directory must exist before the downloader writes into it.
				file.mkdirs();
				
				// Allocate a new path for the file
				String toPath = cacheMap.createPath(fromUri);
				cacheMap.setPath(fromUri,toPath);
	
				Intent fileDownloader = new Intent(this,FileDownloader.class);
				fileDownloader.putExtra(Extras.FROM_URI,fromUri);
				fileDownloader.putExtra(Extras.TO_PATH,cacheMap.getPath(fromUri));
				fileDownloader.putExtra(Extras.ACCEPT_HEADER,"audio/*");
				fileDownloader.putExtra(Extras.AUTOPLAY,autoplay);
				// The current file name is sent so that completion events can be matched back to
				// this cache in FileDownloaderReceiver.
				fileDownloader.putExtra(Extras.AUDIO_CACHE_FILENAME,currentFile);
				fileDownloader.putExtra(Extras.TIMESTAMP,System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					fileDownloader.putExtra(Extras.AUTOPLAY_INTENT,autoplayIntent);
				}
				fileDownloader.putExtra(Extras.OVERWRITE,false);
				ArrayList<String> mimeFilter = new ArrayList<String>();
				// Responses of type text/html are refused, so that an HTML page returned in place
				// of audio is not stored as a cached file.
				mimeFilter.add("text/html");
				fileDownloader.putStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES,mimeFilter);
	
				startService(fileDownloader);
				// Counted only for a dispatched download, since only its end is counted down
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
	
				addPendingDownload(fromUri);
	
				started = true;
			}
		}
		return started;
	}
	
	/**
	 * Return the directory used by the current cache
	 * 
	 * @return Directory path, which can be empty if it's not available
	 * 
	 */
	public final String getCacheDirectory()
	{
		String path = "";
		if (cacheMap != null)
		{
			path = cacheMap.getDirectory();
		}
		return path;
	}

	/**
	 * Start a new task to load a map from disk, unless that file is already
	 * being loaded
	 */
	final void startLoader(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			// Repeated loads of the file already being loaded are ignored. Starting a load also
			// clears that file from the queue so it is not loaded a second time.
			if (!filename.equals(pendingLoadFile))
			{
				Intent loaderIntent = new Intent(this,AudioCacheLoader.class);
				loaderIntent.putExtra(Extras.FILENAME,filename);
	
				pendingLoadFile = filename;
				startService(loaderIntent);
	
				if (filename.equals(queuedFile))
				{
					queuedFile = "";
				}
			}
		}
	}
	
	/**
	 * Broadcast a response that a cached file was deleted
	 * 
	 * @param fromUri Key of the file that was deleted
	 * @param path Path of the file that was deleted
	 */
	final void broadcastDeleted(String fromUri,
		String path)
	{
		Intent deleted = new Intent();
		deleted.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra(Extras.FROM_URI,fromUri);
		deleted.putExtra(Extras.TO_PATH,path);
		broadcastManager.sendBroadcast(deleted);
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(key,flag);
		}
	}

	/**
	 * Broadcast a generic error response
	 */
	final void broadcastError()
	{
		Intent error = new Intent();
		error.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(Extras.FILE,"");
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Broadcast response when an error was encountered
	 * 
	 * @param message Error that occurred
	 */
	final void broadcastErrorMessage(String key,
		String message)
	{
		Intent error = new Intent();
		error.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(Extras.ERROR_MESSAGE,message);
		error.putExtra(Extras.FILE,key);
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * Return whether a key is in the collection of downloads that are queued or
	 * in progress
	 * 
	 * @param key Key to test
	 * @return <code>true</code> if the key is in the collection,
	 *         <code>false</code> otherwise
	 */
	final boolean isPendingDownload(String key)
	{
		// A null set or a null key both mean the key is not pending.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	public final boolean downloadItemDefault(String uri)
	{
		return downloadItem(uri,false,false,null);
	}
	
	/**
	 * Delete the cached file and reset its entry in the cache
	 */
	public final boolean deleteItem(final String key)
	{
		boolean success = false;
	
		if (cacheMap != null)
		{
			if (key != null && key.length() > 0)
			{
				// Only when the download policy allows it and the item is cached
				if (DownloadPolicy.allowsDownload() && cacheMap.isCached(key))
				{
					final String path = cacheMap.getPath(key);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						if (file.exists())
						{
							FileDeleteTask deleteTask = new FileDeleteTask(
								new FileDeleteTask.Callback()
								{
									@Override
									public final void onComplete(boolean success)
									{
										if (success)
										{
											cacheMap.setDownloaded(key,false);
											cacheMap.setStatus(key,CacheItem.CacheState.READY);
	
											broadcastDeleted(key,path);
										} else
										{
											broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
										}
									}
								});
							deleteTask.execute(path);
						} else
						{
							cacheMap.setDownloaded(key,false);
							cacheMap.setStatus(key,CacheItem.CacheState.READY);
						}
					}
					success = true;
				}
			}
		}
	
		return success;
	}

	public final CacheItem getItem(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(key);
		}
		// Without a map, callers get CacheItem.createDefault() instead of a lookup result.
		return CacheItem.createDefault();
	}

	public final boolean isItemLoaded(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasItem(key);
		}
		return false;
	}

	public final boolean isItemCached(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final String getItemPath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(key);
		}
		// An empty string stands for no path when there is no map.
		return "";
	}

	public final String getItemFileName(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFileName(key);
		}
		return "";
	}
	/**
	 * Broadcast a message that the cache was loaded into memory
	 * 
	 * @param filename
	 */
	final void broadcastLoaded(String filename)
	{
		Intent loaded = new Intent();
		loaded.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra(Extras.FILENAME,filename);
		broadcastManager.sendBroadcast(loaded);
	}

	/**
	 * Broadcast a response that an operation was cancelled
	 * 
	 * @param filename Filename for cache
	 */
	final void broadcastCancelled(String filename)
	{
		Intent cancelled = new Intent();
		cancelled.setAction("com.sampleapps.PigeonSounds.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra(Extras.FILENAME,filename);
		broadcastManager.sendBroadcast(cancelled);
	}

	/****/
	/* Service implementation */
	/****/
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding gives clients direct access to this service instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
	
			// The channel id must match the one given to NotificationCompat.Builder. Channels
			// exist only on API 26 and later, so older versions skip this step.
			NotificationChannel channel = new NotificationChannel("audio_cache",name,importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A map that already exists is kept; only a missing or EMPTY map is replaced.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(defaultCacheSize(),fileDeleteCallback);
		}
		cacheMap.statusListener = statusCallback;
	
		// Each receiver is registered at most once, guarded by its field being null, and onDestroy
		// unregisters it and resets that field.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.sampleapps.PigeonSounds.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.sampleapps.PigeonSounds.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.sampleapps.PigeonSounds.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.sampleapps.PigeonSounds.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.sampleapps.PigeonSounds.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver,downloaderFilter);
			}
		}
	
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.sampleapps.PigeonSounds.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.sampleapps.PigeonSounds.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.sampleapps.PigeonSounds.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			saverReceiver = new AudioCacheSaverReceiver();
	
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver,saverFilter);
			}
	
			// Pending markers start empty so that the first save or load for any file is not
			// skipped as a duplicate.
			pendingSaveFile = "";
		}
	
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.sampleapps.PigeonSounds.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			loaderReceiver = new AudioCacheLoaderReceiver();
	
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver,loaderFilter);
			}
	
			pendingLoadFile = "";
		}
	
		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.sampleapps.PigeonSounds.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.sampleapps.PigeonSounds.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.sampleapps.PigeonSounds.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			updaterReceiver = new AudioCacheUpdaterReceiver();
	
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver,updaterFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so no helper broadcast arrives after the map has been
		// detached below.
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadFile = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
	
		// Any unsaved changes are handed to a saver before the map is released.
		saveCurrentCache();
	
		if (cacheMap != null)
		{
			// The map may remain in the static registry, so its callbacks are detached to stop it
			// from calling into this destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
	
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent,
		int flags,
		int startId)
	{
		String action = intent.getAction();
	
		if (action.equals(ACTION_START))
		{
			// Starting the service is all this action does
		} else if (action.equals(ACTION_SAVE_CACHE))
		{
			String file = intent.getStringExtra(Extras.FILENAME);
			// An empty or missing file name falls back to the current file.
			if ((file == null || file.length() == 0) && (currentFile != null && currentFile.length() > 0))
			{
				file = currentFile;
			}
	
			// With ONLY_IF_CHANGED the save happens only when changes are pending; otherwise it is
			// always forced.
			if (!intent.getBooleanExtra(Extras.ONLY_IF_CHANGED,false) || hasPendingChanges())
			{
				saveCache(file);
			}
		} else if (action.equals(ACTION_LOAD_CACHE))
		{
			String file = intent.getStringExtra(Extras.FILENAME);
			if ((file == null || file.length() == 0) && (currentFile != null && currentFile.length() > 0))
			{
				file = currentFile;
			}
	
			startLoader(file);
		} else if (action.equals(ACTION_SET_ITEM))
		{
			// Not handled
		} else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra(Extras.FROM_URI);
			boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE,false);
			boolean autoplay = intent.getBooleanExtra(Extras.AUTOPLAY,false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
			
			downloadItem(fromUri,overwrite,autoplay,autoplayIntent);
		} else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(Extras.FROM_URI);
	
			deleteItem(fromUri);
		}
	
		// The system does not restart this service by itself after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
}
