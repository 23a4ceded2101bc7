/*
 * Plays a Playlist, building a fresh MediaPlayer for each track. Commands arrive through
 * onStartCommand actions, through the binder's public methods, and through the static handOver
 * path. Over handOver, the playlist manager delivers a list that the service asked for with a
 * PLAYLIST_LOAD_INTENT. play releases the old player, opens the item and prepares it
 * asynchronously. onPrepared starts playback only while the state is still Preparing, so a pause
 * during preparation holds. setState copies each state into the playlist and broadcasts it.
 * onCompletion either plays the track the playlist advanced to or stops the service.
 */
package com.rennono.PigeonSounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started and bound service that plays its Playlist with the framework MediaPlayer: assets from
 * the list's folder, remote items streamed by URL. Each change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Idle lasts only until the first setState; setState is never called with Idle, and stop and
     * fail end in Stopped.
     */
    public enum PlaybackState { Idle, Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.example.PigeonSounds.audio.action.";
    private static final String BROADCAST = "com.example.PigeonSounds.broadcast.";
    private static final String EXTRA = "com.example.PigeonSounds.extra.";

    // the running service, told by the playlist manager about lists it loads
    private static AudioService instance;

    /**
     * Track index to play once a list arrives, while autoStart is set.
     */
    public int startIndex;
    /**
     * Set when a play command arrives before any list exists. handOver clears it once it takes a
     * list, and a failed load clears it too.
     */
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True from onPrepared until the next release; every call needing a prepared player (start,
     * pause, position, duration, seek) checks it first.
     */
    private boolean prepared;
    private AudioItem currentItem; // the item the player holds
    /**
     * The index last passed to play; a play command resumes a paused track only when it names this
     * same index.
     */
    private int playingIndex = -1;
    private PlaybackState state = PlaybackState.Idle;
    private final IBinder binder = new ServiceBinder<>(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points here, so it never clears a newer
        // instance.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (playAction().equals(action)) {
            // Without a TRACK_INDEX extra, the list's current index is used, or 0 when there is no
            // list.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (playlist == null && load != null) {
                // no list yet: have the manager load it, and play once playlistLoaded hands it over
                startIndex = index;
                autoStart = true;
                try {
                    // The manager loads the list and calls playlistLoaded. If the PendingIntent is
                    // cancelled, no list will come, so autoStart is dropped.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    autoStart = false;
                }
            } else if (state == PlaybackState.Paused && index == playingIndex) {
                // resume; a player still preparing starts once prepared
                if (prepared) {
                    player.start();
                }
                setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
            } else {
                play(index);
            }
        } else if (pauseAction().equals(action)) {
            // Pausing while Preparing only changes state; onPrepared then does not start playback,
            // and a later resume finds prepared set and starts it.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                if (prepared) {
                    player.pause();
                }
                setState(PlaybackState.Paused);
            }
        } else if (stopAction().equals(action)) {
            stop();
        } else if (previousAction().equals(action) || nextAction().equals(action)) {
            if (playlist != null) {
                // moved is false when the playlist cannot move in that direction; then only
                // TRACK_CHANGED is sent.
                boolean moved = previousAction().equals(action) ? playlist.previous()
                        : playlist.advance(Playlist.AdvanceMode.MANUAL);
                // while playing the new track plays; otherwise only the cursor moves
                if (moved && (state == PlaybackState.Playing || state == PlaybackState.Preparing)) {
                    play(playlist.currentIndex());
                } else {
                    broadcast(BROADCAST + "TRACK_CHANGED", null, null);
                }
            }
        }
        // The service is not recreated on its own after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player before the static instance is cleared.
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String playAction() {
        return ACTION + "PLAY";
    }

    public String pauseAction() {
        return ACTION + "PAUSE";
    }

    public String stopAction() {
        return ACTION + "STOP";
    }

    public String previousAction() {
        return ACTION + "PREVIOUS";
    }

    public String nextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * Nothing playing or paused: never started, or stopped.
     */
    public boolean isIdle() {
        return state == PlaybackState.Idle || state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the URI when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public int getPositionMs() {
        // -1 before onPrepared, including while streaming is still buffering its start.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDurationMs() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int positionMs) {
        if (prepared) {
            player.seekTo(positionMs);
            // A seek before onPrepared is dropped without a broadcast.
            broadcast(BROADCAST + "POSITION_CHANGED", "SEEK_POSITION", positionMs);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The playlist manager has loaded a list; a service waiting for its list takes it and plays.
     */
    public static void playlistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The playlist manager expands a list (handed over once expanded).
     */
    public static void playlistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // called on the manager's worker thread
    private static void handOver(final Playlist list) {
        // Posting to the main looper runs the check and play on the same thread as onStartCommand
        // and the player callbacks, so autoStart and playlist are not read mid-change.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a service that asked for a list and still has none takes it. An index
                // outside the list leaves autoStart set and the list unused.
                if (service != null && service.autoStart && service.playlist == null
                        && list != null && list.isValidIndex(service.startIndex)) {
                    service.autoStart = false;
                    service.playlist = list;
                    service.play(service.startIndex);
                }
            }
        });
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Releasing first keeps a single player and resets prepared, so callbacks check against
        // the new player.
        release();
        // The playlist's cursor follows the track actually played, so previous and next move from
        // here.
        playlist.setCurrentIndex(index);
        playingIndex = index;
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "sounds" and uri "coo.mp3" open "sounds/coo.mp3"; a null or
                // empty folder opens "coo.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // State becomes Preparing before prepareAsync, so onPrepared finds it and starts
            // playback.
            setState(PlaybackState.Preparing);
            broadcast(BROADCAST + "TRACK_CHANGED", null, null);
            broadcast(BROADCAST + "NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getTitle());
            player.prepareAsync();
        } catch (IOException e) {
            // Some IOExceptions carry no message, so the exception's own text is sent instead.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void stop() {
        release();
        // Stopping before anything played keeps Idle and sends no state broadcast, but the service
        // still stops itself.
        if (state != PlaybackState.Idle) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        release();
        // Unlike stop, this sets Stopped even from Idle and leaves the service running.
        setState(PlaybackState.Stopped);
        broadcast(BROADCAST + "ERROR", "ERROR_MESSAGE", message);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Holders of the list can read the state without binding to the service.
            playlist.playbackState = newState;
        }
        broadcast(BROADCAST + "STATE_CHANGED", "STATE", newState.name());
    }

    private void broadcast(String action, String extra, Object value) {
        Intent intent = new Intent(action);
        // Callers pass only an Integer, a String or null. null adds no extra, as for
        // TRACK_CHANGED.
        if (value instanceof Integer) {
            intent.putExtra(EXTRA + extra, (Integer) value);
        } else if (value != null) {
            intent.putExtra(EXTRA + extra, (String) value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A player paused during preparation stays prepared but silent until a play command
        // resumes it.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK stays on the track, OFF ends at the list's end, ALL_TRACKS wraps
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.COMPLETION)) {
            // advance has already moved the cursor, so this plays the next track, or the same one
            // again under ONE_TRACK.
            play(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }
}
