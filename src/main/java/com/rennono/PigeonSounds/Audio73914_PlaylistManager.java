/*
 * Loads, expands and saves playlists as an IntentService, so requests run one at a time on a
 * worker thread. Each step records a PlaylistStatus in shared preferences under "STATUS", which
 * the static getStatus, isLoading, isSaving and isExpanding read from any component. Each step
 * also reports its outcome through local broadcasts. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE read. Without a prior LOAD or setCurrentPlaylist,
 * those actions end in ERROR_EXPANDING or ERROR_SAVING. CANCEL intents are acted on in
 * onStartCommand on the main thread: they flag the running loader and builder and stop the
 * service.
 */
package com.rennono.PigeonSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73914_PlaylistManager extends IntentService {
	public static String getPrefsName() {
		return "com.example.PigeonSounds.Audio73914.PlaylistManager.";
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist skip the freshness check, so any stored playlist that
	 * reads successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio73914_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy and onStartCommand.
	 * Error broadcasts also send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so that a cancel arriving on the main thread can mark the load or save in
	 * progress as CANCELLED.
	 */
	private volatile Playlist.Storage loader;
	/**
	 * Set only by a CANCEL intent and never reset in this class. From then on it makes later LOAD
	 * and EXPAND requests in this instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives a single service instance. It can be read or replaced from other
	 * classes through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PREFS_NAME = "com.example.PigeonSounds.Audio73914.PlaylistManager";
	private static final String ACTION_LOAD = "com.example.PigeonSounds.Audio73914.PlaylistManager.action.LOAD";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.PigeonSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.PigeonSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String ACTION_EXPAND = "com.example.PigeonSounds.Audio73914.PlaylistManager.action.EXPAND";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.PigeonSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String ACTION_SAVE = "com.example.PigeonSounds.Audio73914.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.PigeonSounds.Audio73914.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.example.PigeonSounds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.example.PigeonSounds.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.PigeonSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.example.PigeonSounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.PigeonSounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = "com.example.PigeonSounds.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public Audio73914_PlaylistManager() {
		super("Audio73914_PlaylistManager");
	}

	/**
	 * Returns null when the playlist is stale, not found, failed to load or cancelled. On cancel
	 * the status stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.Storage();
		if(loader != null) {
			try {
				long start = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
					long modified = loader.timestamp;
					// The timestamp must be no later than the start of the load and no more than
					// maxAgeMillis older. Example: with one day allowed, a file written two hours
					// earlier is FRESH, while a timestamp in the future makes the difference
					// negative and the playlist STALE.
					if(maxAgeMillis <= 0 || (start - modified) >= 0 && (start - modified) <= maxAgeMillis) {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService gets the playlist here, before the caller stores it as
						// current and broadcasts.
						AudioService.playlistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before the wider IOException, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field and the preference are updated together. Code in this service reads the field,
		// while static callers read the preference.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory("android.intent.category.DEFAULT");
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored text
	 * names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
		// an error broadcast, as does an IOException during the save.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.Storage(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory("android.intent.category.DEFAULT");
		// Sends the status set just before the call, so receivers can tell which step failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		// EXPANDING counts as both loading and saving, because an expand may end with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = (prefs != null ? prefs.edit() : null);
		if(editor != null) {
			editor.putString(key, status.name());
			// commit writes synchronously, so a status read straight after this call already sees
			// the new value.
			editor.commit();
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered in this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a pending or running load is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING)) {
			loader.state = Playlist.Storage.State.CANCELLED;
		}
		
		if(expander != null && (expander.state == Playlist.PlaylistBuilder.BuilderSource.PENDING || expander.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING)) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String intentAction = intent.getAction(); 
			if(ACTION_LOAD.equals(intentAction)) {
				// LOADING is recorded before the filename is checked, so an empty name still
				// passes briefly through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86,400,000 ms) when the extra is absent, while
				// createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Any one of the cancel signals wins over a playlist that may have been
					// returned.
					if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory("android.intent.category.DEFAULT");
								
								// Stored before the broadcast, so receivers can already fetch it
								// with getCurrentPlaylist.
								currentPlaylist = playlist;
								
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The status here is the one loadPlaylist left behind: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				
				if(current != null) {
					String oldId = current.id;
					Playlist playlist = null;
					// Missing extras give resource id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is skipped for an empty filename. A null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else {
						Resources resources = getResources();
						if(resources != null) {
							// Kept in the field while addTracks and build run, so onStartCommand
							// and onDestroy can cancel it.
							expander = new Playlist.PlaylistBuilder(current.id, current.name);
							if(expander != null) {
								String files[] = resources.getStringArray(filesId);
								String titles[] = resources.getStringArray(titlesId);
								String descs[] = resources.getStringArray(descsId);
								String types[] = resources.getStringArray(typesId);
								Playlist.PlaylistBuilder builder = expander;
								// The expanded playlist keeps the current id, name, settings,
								// extras, attributes and metadata, and only tracks are added.
								builder.settings = current.settings;
								builder.extras = current.extras;
								builder.attributes = current.attributes;
								builder.metadata = current.metadata;
								playlist = builder.addTracks(files, titles, descs, types).build();
							}
						}
					}
					
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// oldId was captured before any work, so the error names the playlist that
						// was being expanded.
						broadcastError(null, oldId);
					}
					else {
						if(playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the expanded playlist. currentPlaylist is
							// replaced just after.
							AudioService.playlistExpanded(playlist);
							
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory("android.intent.category.DEFAULT");
								
								currentPlaylist = playlist;
								
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcaster.sendBroadcast(broadcast);
							}
							
							// Runs after the EXPANDED broadcast, so the status goes on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(intentAction)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, while onHandleIntent may be busy on the
		// worker. The CANCEL intent is still passed to super and queued, and onHandleIntent
		// ignores it.
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.Storage.State.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
