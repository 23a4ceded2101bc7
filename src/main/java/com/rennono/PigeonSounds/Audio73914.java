package com.rennono.PigeonSounds;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click listener for the control buttons and as both the track-click and
 * track-context listener of PlaylistAdapter, which is why refreshPlaylistView passes this instance
 * three times when it creates the adapter.
 */
public class Audio73914 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.TrackClickListener,
               PlaylistAdapter.TrackContextListener {

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     * Preparing the wait dialog starts the metadata lookup, and the lookup's result removes it and
     * shows the info dialog, so the two ids must stay distinct.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Request code for the system write-settings screen opened from requestWriteSettings;
     * onActivityResult matches it to resume a pending sound setting. It differs from the
     * runtime-permission codes 1 to 3, which are the context-menu group numbers.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms is 24 hours. onCreate and onRestart pass it as the maximum age to
     * loadPlaylist; onCreate passes 0 instead while a track-info dialog or lookup is being
     * restored.
     */
    private static final long ARCHIVE_REFRESH_MILLISECS = 86400000L;

    // color used until the toolbar colors are known
    private static final int DEFAULT_CONTROL_COLOR = -536870913;

    // static fields
    private static boolean firstUse = true;
    /**
     * Static, so a single lookup object is shared by all instances of this activity;
     * isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

    // instance fields
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance bundle, and several paths compare it with the no_track string to decide whether
     * a real title is showing.
     */
    private String statusText;
    /**
     * Bound playback service, set in onServiceConnected and cleared only in onDestroy.
     * onServiceDisconnected leaves it set, so serviceBound, not this field, tells whether the
     * binding is live.
     */
    private AudioService audioService;
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null test in
     * onStart keeps the receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds bindService's return value from onStart and is set again on connection; onStop unbinds
     * the cache connection only when it is true, and onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    /**
     * Cache service reference from cacheConnection; the context-menu download and delete actions
     * fall back to starting the service with an intent when this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receivers for the ringtone service and the playlist manager, following the same onStart
     * register, onStop unregister-and-null pattern as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched once in onCreate; all three receivers are registered with LocalBroadcastManager, so
     * they only see intents sent through it inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The task started on each cache-service connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for the info dialog and replaced each time that dialog is
     * recreated; onSaveInstanceState reads its scroll view while the dialog is showing.
     */
    private View trackInfoView; // invalid outside onPrepareDialog()
    int trackInfoScrollY; // valid outside onPrepareDialog()
    String trackInfoTitle; // saved for orientation change
    String trackInfoAlbum; // saved for orientation change
    String trackInfoArtist; // saved for orientation change
    String trackInfoYear; // saved for orientation change
    String trackInfoShoutcast; // saved for orientation change
    String trackInfoDescription; // saved for orientation change
    /**
     * Track whose info is being looked up. The context menu sets it before showing the wait
     * dialog, and that dialog's onPrepareDialog reads it; a non-null saved value makes onCreate
     * treat the launch as a restore.
     */
    AudioItem pendingItem; // saved for orientation change
    /**
     * Metadata task now running; cancelling the wait dialog and onDestroy both cancel it with
     * interruption.
     */
    MetadataTask currentTask; // cancelled for orientation change
    /**
     * Read by isNewBadUrl: a live-stream lookup starts only for a uri different from this one.
     * volatile makes a write from one thread visible to reads on others; it is saved under the
     * bundle key "LastBad7Html".
     */
    volatile String lastBadUrl; // invalid outside Dialog event
    /**
     * True when Playlist.hasSavedPlaylist found a saved list; it enables saving in onStop and the
     * reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and refreshPlaylistView and onServiceConnected clear it after acting.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh menu item while the options menu holds it, null otherwise; showRefreshItem and
     * hideRefreshItem act on it directly when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh action made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; set when a saved playlist
     * exists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up; showTrackInfo sets it, the OK button and
     * cancel clear it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. After onServiceConnected it may be the very object the service
     * plays, so changes to it, such as shuffle order or current index, are then seen by the
     * service as well.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private ItemInfoLoader currentInfoLoader;
    /**
     * Views cached by lazy findViewById lookups in setCurrentTime, setTotalTime, setTrackTitle,
     * resetPosition and refreshControls; onStop clears titleView and seekBar so the next use looks
     * them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Play and pause buttons found in onCreate or on first use; updatePlayPauseButtons sets one
     * VISIBLE and the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this class in the activity_000_classes array, found once in onCreate; -1 when not
     * listed. Share text falls back to the name ActivityNames gives for it.
     */
    int activityIndex = -1;
    /**
     * Pending sound request: the context-menu group (1 ringtone, 2 notification, 3 alarm) and the
     * track position, kept while a permission dialog or the settings screen is open; -1 in either
     * means nothing pending, and each exit path of the flow resets both.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingRingtonePosition = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlaybackSourceType streamType = PlaybackSourceType.STREAM;
    /**
     * One Toast reused by showToast, so a new status text replaces the one already on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Accent for the play controls and text, and the adjusted color for the shuffle and repeat
     * indicators; both start at DEFAULT_CONTROL_COLOR until applyToolbarColors resolves them.
     */
    private int accentColor = DEFAULT_CONTROL_COLOR;
    private int iconColor = DEFAULT_CONTROL_COLOR;
    /**
     * serviceBinding is set just before bindService and serviceBound when the connection arrives;
     * onStart binds only when both are false, and onStop unbinds when either is true, so a binding
     * still pending is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu actions; each is checked both when the menu is built and when
     * an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether onCreateOptionsMenu keeps the share item and pins it to the action bar.
     */
    private boolean shareVisible = true;
    /**
     * Current blink phase of the time label; flipped by titleBlinker's runnable.
     */
    private boolean timeHidden = false;
    /**
     * A no-argument Handler uses the looper of the thread that creates the activity, the main
     * thread, so metadata callbacks post their dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation captured in onCreate.
     */
    private int displayRotation = -1; // for detecting orientation change
    /**
     * Track requested through the AutoPlayTrack intent extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView finds both playlist and service first consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // connect to the playback service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when AudioService binds. Controls are refreshed first against the activity's own
        // playlist, then the two playlists are reconciled, then any requested auto-play is
        // started, and finally the mode indicators are redrawn.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // get service reference
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // The service comes from the binder's serviceRef, whose get() may yield null, which is
            // why each following step checks audioService again.
            serviceBound = true;

            // refresh everything
            refreshControls();

            // blink the position while paused
            if (audioService != null && isPlayingThisList()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Opening the screen on a paused track starts the time label blinking, as a Paused
                // broadcast would.
                startBlinking();
            }

            // hand the playlist to the service
            if (playlist != null && audioService != null) {
                // A service already holding a non-empty list keeps it; the activity adopts the
                // service's object only when it is the same list, so both share one current index
                // and order. A service with no list, or an empty one, receives the activity's
                // playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoStart false are set together each time this class
                        // hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // start any requested track
                if (autoPlayTrack >= 0) {
                    // A specific requested track wins over autoPlayFirst; both requests are
                    // cleared here so refreshPlaylistView won't start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Redraws the shuffle and repeat indicators from the effective modes now that the
            // service can serve as their fallback source.
            updateModeButtons();
        }

        // Only the flag changes; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // signal that service has been unbound
            serviceBound = false;
        }
    };

    // connect to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when AudioCacheService binds: points the service at the shared cache file, starts a
        // background merge of this activity's own cache file into it, then starts CacheSyncTask.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // get service reference
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // switch to the shared cache file
            AudioCacheService cache = audioCacheService;
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // Three cases: no map loaded yet switches directly; a map loaded from another
                // named file is registered under that name and saved before switching; a map with
                // no file name switches with the second argument true.
                if (cache.cacheMap != null) {
                    // Already on the shared file means nothing to do.
                    if (!filename.equals(cache.currentFile)) {
                        // No current file means nothing to save; the in-memory map is merged
                        // into the shared one only if that is already registered.
                        if (cache.currentFile == null || cache.currentFile.length() <= 0) {
                            cache.switchCache(filename, true);
                        } else {
                            AudioCacheService.registerCacheMap(cache.currentFile, cache.cacheMap);
                            cache.saveCache(cache.currentFile);
                            cache.switchCache(filename, false);
                        }
                    }
                } else {
                    cache.switchCache(filename, false);
                }
            }

            // merge this activity's own cache file into the shared one
            cache = audioCacheService;
            // The merge runs only when the cache service hasn't marked this file as not found and
            // it isn't already the current file; AudioCacheLoader is started with extras asking it
            // to merge this file and then delete it.
            filename = "Audio73914_cache.dat";
            if (filename.length() > 0 && !AudioCacheService.isNotFound(cache, filename)
                    && !filename.equals(cache.currentFile)) {
                Intent intent = new Intent(cache, AudioCacheLoader.class);
                intent.putExtra("com.sampleapps.PigeonSounds.extra.FILENAME", filename);
                intent.putExtra("com.sampleapps.PigeonSounds.extra.MERGE_AND_DELETE", true);
                cache.startService(intent);
            }

            // reconcile the list's items with the cache
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, since doInBackground reads the playlist and both
            // services through it on a worker thread.
            cacheSyncTask.owner = Audio73914.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // signal that service has been unbound
            cacheBound = false;
            // Dropped together with the binding it came from.
            currentInfoLoader = null;
        }
    };

    // toggles the current time display while paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Called by BlinkController on each tick; each call flips the label between VISIBLE and
        // INVISIBLE. INVISIBLE keeps the label's space in the layout, so the row doesn't shift
        // while it blinks.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips only when the label was found.
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Updates the seek bar and time label once and reposts itself every 1000 ms while the service
     * reports playing; once playback stops the chain ends until refreshControls, directly or
     * through a Playing broadcast, posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    // get current position, handling initialization state
                    int position = audioService.getPositionMs();
                    // getPositionMs returns -1 before the player has a position; the label then
                    // shows "0:00", and ProgressBar clamps the -1 progress into its range.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // enqueue next update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title with a bracketed list of whichever of artist,
     * album and year are non-empty, then the uri when hasShareableUri allows, or the bare uri when
     * there is no title. Example: title "Coo", artist "Flock", no album, year "1999" gives "Coo
     * (Flock, 1999)". The result is wrapped in the listening_to string; a null item gives
     * listening_to around an empty string.
     */
    private String describeTrack(AudioItem trackInfo) {
        String text = "";

        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {

                // use item title, artist, album and year, if available
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only non-empty parts join, separated by ", ", so no stray comma or empty
                // brackets appear.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // add item link if shareable
                if (trackInfo.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += trackInfo.uri;
                }
                text = title;
            }

            // otherwise use item link, if available
            else if ((trackInfo.uri != null) && (trackInfo.uri.length() > 0)) {
                // Without a title the uri alone is used, whether or not hasShareableUri allows it.
                text = trackInfo.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Here ringtoneType is the context-menu group (1, 2 or 3), not a RingtoneManager type. The
     * pending fields are stored first so the rationale dialog and onRequestPermissionsResult can
     * finish the request. Without storage permission it asks, directly or after a rationale, with
     * the group as request code and returns; with it, the group is mapped to RingtoneManager's
     * type and the ringtone service is started at once.
     */
    private void startSoundSetting(int ringtoneType, int position) {
        pendingRingtoneRequest = ringtoneType;
        pendingRingtonePosition = position;

        // check storage permission
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            // check if we need to show the rationale first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The positive button requests the permission with the stored group as request
                // code and leaves the pending fields for onRequestPermissionsResult; negative, any
                // other button and cancel clear them.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneRequest = -1;
                                pendingRingtonePosition = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio73914.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneRequest);
                                return;
                            default:
                                pendingRingtoneRequest = -1;
                                pendingRingtonePosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneRequest = -1;
                        pendingRingtonePosition = -1;
                    }
                });
                return;
            }

            // ask for permission directly
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            // Returns with the pending fields still set; onRequestPermissionsResult reads the
            // position and clears both.
            return;
        }

        // permission granted, set the sound as the RingtoneManager type of its group
        switch (ringtoneType) {
            case 1:
                startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            // Group 3 becomes TYPE_ALARM, value 4, the only alarm value getSoundTypeName accepts.
            case 3:
                startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            // Any other group does nothing and still clears the pending fields below.
            default:
                break;
        }

        // clear fields after request completes
        pendingRingtoneRequest = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Asks Audio73914_PlaylistManager to LOAD the saved JSON playlist with the given maximum age;
     * nothing returns here, and the result arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.example.PigeonSounds.Audio73914.PlaylistManager.action.LOAD", null, this,
                Audio73914_PlaylistManager.class);
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.FILENAME", "Audio73914_playlist.json");
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the fields read by onPrepareDialog. A status counts as known only when it is not the
     * very object returned by ShoutcastStatus.unknown(), since the test compares references. With
     * a known status the title gains two line separators and the stream title when that title is
     * non-empty, and the stream section lists online state, current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem infoItem, ShoutcastStatus shoutcastInfo) {
        String shoutcastString;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastStatus.unknown()) {

            // read current system line separator
            String newline = System.getProperty("line.separator");

            // set title, including shoutcast title if it exists
            trackInfoTitle = shoutcastInfo.getTitle().length() > 0
                    ? infoItem.title + newline + newline + shoutcastInfo.getTitle() : infoItem.title;
            shoutcastString = new StringBuilder()
                    .append(getString(shoutcastInfo.online != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            // With no status the stream section is empty, so onPrepareDialog hides it.
            trackInfoTitle = infoItem.title;
            shoutcastString = "";
        }
        trackInfoShoutcast = shoutcastString;
        // Artist, album and year are set empty here, so a dialog filled by this method shows none
        // of those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // May be null; onPrepareDialog hides the description row for null or empty text.
        trackInfoDescription = infoItem.description;
    }

    /**
     * Called when a metadata lookup finishes, possibly off the main thread. The pending state is
     * cleared at once, while the dialog swap is posted to the main thread: remove the wait dialog,
     * fill the fields, reset the scroll, set showingTrackInfo, then showDialog, which makes
     * onPrepareDialog copy the fields into the view.
     */
    private void showTrackInfo(final AudioItem infoItem, final ShoutcastStatus shoutcastInfo) {

        // discard pending item
        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                    fillTrackInfo(infoItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before this call, or onPrepareDialog leaves
                    // the view unfilled.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(infoItem.uri);
                }
            });
        }
    }

    // entry points for StreamStatusListener, FileTagsListener and ShowUntaggedTrackInfo
    static void showTrackInfo(Audio73914 activity, AudioItem infoItem, ShoutcastStatus shoutcastInfo) {
        activity.showTrackInfo(infoItem, shoutcastInfo);
    }

    // the lookup is over: no task, no pending item
    static void dismissLoadingState(Audio73914 activity) {
        activity.currentTask = null;
        activity.pendingItem = null;
    }

    // newly set fields open at the top
    static void bindTrackInfo(Audio73914 activity) {
        activity.trackInfoScrollY = 0;
    }

    // showDialog creates the info dialog afresh
    static void prepareTrackInfoDialog(Audio73914 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Chooses icon and tint from the mode: SEQUENTIAL sets the plain shuffle icon with iconColor,
     * SHUFFLE keeps the current icon and tints it with accentColor, and any other value resets
     * icon and tint and returns early.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's, redraws the button,
     * stores the mode name in the settings prefs and toasts ttsStatus when it is non-empty.
     * Switching to SHUFFLE reshuffles; switching to SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String ttsStatus) {

        // save to assigned playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // save on AudioService if available
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // reuse the current order when the track lists match
                boolean copied = false;
                // The activity's order is reused when the service's list has no tracks or as many
                // tracks as that order has entries. Example: an order of 10 entries and a service
                // list of 10 tracks are copied, so both lists play the same shuffled sequence; 10
                // against 12 makes the service shuffle itself.
                if (playlist != null && playlist.order != null
                        && (servicePlaylist.tracks == null || servicePlaylist.tracks.size() == 0
                        || playlist.order.size() == servicePlaylist.tracks.size())) {
                    // A fresh ArrayList, so the two playlists don't share one order object.
                    servicePlaylist.order = new ArrayList<>(playlist.order);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update button state
        updateShuffleButton(mode);

        // save mode to prefs
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name; readSavedShuffleMode parses it with valueOf, so
                // renaming a constant makes an already stored value throw
                // IllegalArgumentException.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to storage before returning.
                editor.commit();
            }
        }

        // show status
        if (ttsStatus != null && ttsStatus.length() > 0) {
            showToast(ttsStatus);
        }
    }

    /**
     * Picks icon and final tint: OFF uses the plain repeat icon with iconColor, ONE_TRACK the
     * repeat-one icon with accentColor, ALL_TRACKS the plain icon with accentColor; any other
     * value resets to the plain icon with iconColor.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist separately, since they may be
     * different objects, then redraws, saves the mode name under REPEAT_MODE and toasts the status
     * when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String ttsStatus) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update button state
        updateRepeatButton(mode);

        // save mode to prefs
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // show status
        if (ttsStatus != null && ttsStatus.length() > 0) {
            showToast(ttsStatus);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener. Used by both permission flows.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playback runs and the service is playing this activity's
     * list; otherwise the play button shows. Views are looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisList();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadUrl, so while lastBadUrl is null every
     * non-null url counts as new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks for write-settings access before a sound can be set. On OK the system screen for this
     * package opens and onActivityResult resumes with the pending fields; any other answer or
     * cancel clears them.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        pendingRingtoneRequest = ringtoneType;
        pendingRingtonePosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneRequest = -1;
                        pendingRingtonePosition = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data uri makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        pendingRingtoneRequest = -1;
                        pendingRingtonePosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneRequest = -1;
                pendingRingtonePosition = -1;
            }
        });
    }

    // brings a freshly loaded playlist in line with the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the track it is playing when a new copy of the playlist arrives. If
        // the activity's list differs from the service's in any field and the new list is not the
        // same archive as the service's, the service keeps its list untouched. Otherwise the new
        // list's current index is moved to the service's current track, and the new list, carrying
        // the service's playback state, replaces the service's; a service with no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // reset playlist string cache ids
                Playlist.clearCache();

                // only if playlists have diverged
                Playlist current = playlist;
                boolean sameList = true;
                // Identical objects count as the same list without comparing fields.
                if (current != servicePlaylist) {
                    // A null activity playlist fails instanceof and counts as different.
                    if (current instanceof Playlist) {
                        // Fields are compared with NullSafeEquals, so two nulls are equal; any
                        // difference, including the track list or shuffle order, marks the lists
                        // as diverged.
                        if (!NullSafeEquals.areEqual(servicePlaylist.origin, current.origin)
                                || !NullSafeEquals.areEqual(servicePlaylist.id, current.id)
                                || !NullSafeEquals.areEqual(servicePlaylist.title, current.title)
                                || !NullSafeEquals.areEqual(servicePlaylist.folder, current.folder)
                                || !NullSafeEquals.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !NullSafeEquals.areEqual(servicePlaylist.description, current.description)
                                || !NullSafeEquals.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !NullSafeEquals.areEqual(servicePlaylist.sourceClass, current.sourceClass)
                                || !NullSafeEquals.areEqual(servicePlaylist.tracks, current.tracks)
                                || !NullSafeEquals.areEqual(servicePlaylist.order, current.order)) {
                            sameList = false;
                        }
                    } else {
                        sameList = false;
                    }
                }

                if (!sameList) {

                    // process only if from same archive
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    // find the service's current track in the new playlist
                    int index = servicePlaylist.currentIndex();
                    // The service's list index is trusted only when it isn't -1 and its item is
                    // the same track as the service's current item; otherwise the track is
                    // searched for in the new list.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {

                            // search for exact item match first
                            if (newPlaylist.tracks != null) {
                                int count = newPlaylist.tracks.size();
                                for (int i = 0; i < count; i++) {
                                    // First pass: the first track equal to the service's current
                                    // item.
                                    if (item.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            // next search by URL only
                            if (index == -1) {
                                // Second pass: the first track whose uri matches ignoring case;
                                // for example a current uri "Coo.MP3" matches a track with
                                // "coo.mp3".
                                String url = item.uri;
                                if (newPlaylist.tracks != null && url != null) {
                                    int count = newPlaylist.tracks.size();
                                    for (int i = 0; i < count; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is applied only when isValidIndex accepts it, so a failed search
                    // leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whether or not the lists diverged, so the new list reports the service's
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // switch audio service to new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast created on first use.
     */
    private void showToast(String ttsStatus) {
        if (ttsStatus != null && ttsStatus.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(ttsStatus);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied: the primary color of the toolbar_theme attribute is
     * used, and accentColor keeps its value when that attribute resolves to 0. iconColor is
     * accentColor adjusted against the same theme, or accentColor itself without one. The two
     * colors then tint the transport buttons, title, times and mode indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {

            // use the primary color of the toolbar theme, if any
            int toolbarTheme = ThemeAttributes.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeAttributes.primaryColorOf(ThemeAttributes.themeFor(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // the mode indicators use an adjusted color
        iconColor = accentColor;
        int toolbarTheme = ThemeAttributes.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeAttributes.adjustColor(ThemeAttributes.themeFor(this, toolbarTheme), accentColor);
        }

        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(accentColor);
        }
        TextView currentTimeLabel = findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * ringtoneType is a RingtoneManager type (1 = ringtone, 2 = notification, 4 = alarm). Checks
     * run in order: storage mounted, playlist present, item exists, item not live, then the phone
     * check for ringtones only.
     */
    private void startRingtoneService(int position, int ringtoneType) {
        // Checks run in the order the doc comment gives; each failure shows its own long toast and
        // returns without starting the service.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                // An invalid position gives a null item and the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {

                    // live streams can't be used as sounds
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's folder and the RingtoneManager
                    // type; it reports back with the RINGTONE_SET or ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.PigeonSounds.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.PigeonSounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.PigeonSounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Storage isn't mounted; the type name comes from getSoundTypeName, which accepts the
        // RingtoneManager type passed to this method.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes index current in the activity's playlist, then, only when the adapter has an item
     * there and the service reference exists, hands the playlist to the service and sends a play
     * intent through startService with the index as TRACK_INDEX. Example: onTrackSelected(3) sets
     * current index 3 and sends TRACK_INDEX 3.
     */
    private void playTrack(int index) {

        // update current item in playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // Without the service nothing plays, but the playlist's current index has already moved.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {

            // update audio service's current playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // send play command
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.PigeonSounds.extra.TRACK_INDEX", index);
            // startService makes AudioService a started service, so it keeps running after this
            // activity unbinds in onStop.
            startService(intent);

            // clear cached title
            titleView = null;

            // bind if not bound yet, otherwise update UI directly
            if (!serviceBound) {
                // A reference left from an earlier connection can exist while unbound, so this
                // path binds again with the same play intent and lets onServiceConnected refresh
                // the controls.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound: the controls refresh at once, and because titleView was just cleared
            // refreshControls takes the title from the service.
            refreshControls();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the RingtoneManager types 1, 2 and 4. Any other value throws
     * IllegalArgumentException, including the menu group 3 for alarms. Callers must map 3 to 4
     * before calling.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view can't be found, so the last title still reaches
        // onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to EXPAND the built-in track listing. The playlist header (name,
     * origin, effective modes, class name) goes through the manager's static setter before the
     * intent starts, while the intent carries the ids of the four track resource arrays, the JSON
     * file name and a flag to save after expanding. The refresh action stays shown until a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.PigeonSounds.Audio73914.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73914_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio73914/playlist_0";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.className = getClass().getName();

        // hand the playlist to the manager directly instead of through the intent
        Audio73914_PlaylistManager.setCurrentPlaylist(builder.build());

        // set built-in track listing
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73914_track_files);
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73914_track_titles);
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73914_track_descriptions);
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73914_track_types);
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.FILENAME", "Audio73914_playlist.json");
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // show refresh action
        showRefreshItem();
    }

    /**
     * Attaches the playlist to the list view, creating the adapter once and afterwards only
     * swapping its playlist, restores the saved scroll position, and then handles a pending
     * auto-play when the service is available.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }

        // reset/initialize adapter with current playlist
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore current scroll position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameList(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is idle, or paused
                // on another list. Example: with the service paused on this list and autoPlayTrack
                // 2, nothing plays, yet the request is still cleared so it can't fire later.
                if (audioService.isIdle() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // No request, so nothing more to do.
                    return;
                }
                boolean isSameList = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isIdle() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Private prefs file holding the shuffle and repeat modes, separate from the activity-private
     * prefs from getPreferences that hold the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.example.PigeonSounds.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved mode first. readSavedRepeatMode returns null only when the prefs object is null, since
     * a missing key reads as OFF; only then do the playlist, the service, and finally OFF serve as
     * fallbacks.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as the repeat mode: the saved value, which reads as SEQUENTIAL when absent, then
     * playlist, service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        // Enum.valueOf throws IllegalArgumentException if the stored text matches no constant.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            // Default 0 scrolls to the top when nothing has been saved yet.
            int listIndex = state.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (listLayoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example a single row taller
            // than the list; 0 is stored then.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Playback state name and current index are written next to the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar on first use and zeroes both it and the time label.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isPlayingThisList() {
        // False when either side has no playlist; otherwise Playlist.isSameList decides.
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    private boolean canWriteSystemSettings() {
        // Before Android 6.0 (API 23) there is no runtime write-settings check, so the answer is
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean canSetRingtone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as able; only a device reporting PHONE_TYPE_NONE,
        // which has no phone radio, is refused.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            BlinkController blinker = titleBlinker;
            // The running flag keeps a second call from starting another post chain; the first
            // toggle comes after delayMillis.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only storage fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view now if the menu exists, otherwise records the request
     * in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshItem() {
        // Collapses the action view if present and drops any recorded request either way.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Re-syncs the controls with the service. While the service plays this list it enables the
     * seek bar, sets its maximum to the track duration, fills both times, posts the once-a-second
     * update when playing and installs the seek listener; otherwise it disables and zeroes
     * everything and shows the no_track title.
     */
    private void refreshControls() {
        // Looked up on every call because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisList()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDurationMs());
                    // The service's title replaces the current one only when no title view is
                    // cached, nothing was shown yet, or the placeholder is showing, so a
                    // now-playing text set by broadcast isn't overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // set position
                    int position = audioService.getPositionMs();
                    String elapsedText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        elapsedText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        elapsedText = "0:00";
                    }
                    setCurrentTime(elapsedText);
                    int duration = audioService.getDurationMs();
                    // -1 from getDurationMs shows as "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // enqueue position update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // seek when the user drags the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the updater don't echo
                        // back to the service; the label follows the drag even when another list
                        // is playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisList()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // nothing from this list is playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows redraw so they reflect that nothing from this list plays.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to SAVE to
     * the JSON file; the PLAYLIST_SAVED broadcast that follows needs no action.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.example.PigeonSounds.Audio73914.PlaylistManager.action.SAVE", null, this,
                Audio73914_PlaylistManager.class);
        intent.putExtra("com.example.PigeonSounds.PlaylistManager.extra.FILENAME", "Audio73914_playlist.json");
        Audio73914_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeButtons() {
        updateShuffleButton(getEffectiveShuffleMode());
        updateRepeatButton(getEffectiveRepeatMode());
    }

    private void stopBlinking() {
        // Acts only when the label exists; the label is forced VISIBLE so a blink stopped in its
        // hidden phase doesn't leave the time invisible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {

        // ignore separators
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each item's id is the track position and its group is the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected reads both back. An
        // invalid position adds no items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackInfo = playlist.getItem(position);
            if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);
                // The info item appears only when the playlist has an item at this position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs a phone radio, as checked by canSetRingtone.
            if (ringtoneEnabled && canSetRingtone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio73914_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Same array onCreate scans to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if access was granted and a request is pending,
     * startSoundSetting runs again and may still need the storage permission; if not granted, the
     * request is dropped. Every request code still goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check if returning from the write settings screen
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingRingtoneRequest != -1 && pendingRingtonePosition != -1) {
                    startSoundSetting(pendingRingtoneRequest, pendingRingtonePosition);
                }
            } else {
                pendingRingtoneRequest = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id: play, pause and stop send commands to the service; previous and
        // next go to the service when it plays this list, else only move the local current index;
        // shuffle toggles and repeat cycles.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's list is handed over first, and the play command names its
                    // current index as TRACK_INDEX, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("com.example.PigeonSounds.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.example.PigeonSounds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While another list plays, prev only moves this playlist's current index and
                // redraws the rows; no playback starts.
                if (isPlayingThisList()) {
                    startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisList()) {
                    startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Two states: SEQUENTIAL becomes SHUFFLE, anything else becomes SEQUENTIAL.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 marks an item with no position and goes to
        // super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // track info
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackInfo = playlist.getItem(position);
                if (trackInfo != null) {
                    // pendingItem must be set before showDialog, because the wait dialog's
                    // onPrepareDialog reads it to choose and start the lookup.
                    pendingItem = trackInfo;
                    showDialog(DIALOG_TRACK_INFO_WAIT);
                }
            }
            // Returns true even when no item was found.
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Write-settings access is checked before storage permission: without it the
                    // flow goes through requestWriteSettings, the settings screen and
                    // onActivityResult before reaching startSoundSetting.
                    if (canWriteSystemSettings()) {
                        startSoundSetting(1, position);
                        break;
                    }
                    requestWriteSettings(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        startSoundSetting(2, position);
                        break;
                    }
                    requestWriteSettings(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        startSoundSetting(3, position);
                        break;
                    }
                    requestWriteSettings(3, position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(position);
                        if (trackInfo != null) {
                            String text = describeTrack(trackInfo);
                            if (text.length() == 0) {
                                // Falls back to the activity's name when the track text comes out
                                // empty.
                                text = getString(R.string.listening_to, ActivityNames.nameFor(this, activityIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // download and play
            case 11:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator
                        // so PendingIntent.getService doesn't match it to an existing one with an
                        // equal intent and hand that back.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist downloadPlaylist = playlist;
                        String downloadTitle = downloadItem.title;

                        // play command sent once the download completes
                        Intent playIntent = new Intent("com.example.PigeonSounds.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play command is delivered to AudioService when the download
                        // completes; it names the track index, player type, playlist id, manager
                        // prefs name and title, so the service can find the list without this
                        // activity.
                        playIntent.putExtra("com.example.PigeonSounds.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.example.PigeonSounds.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            playIntent.putExtra("com.example.PigeonSounds.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        playIntent.putExtra("com.example.PigeonSounds.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73914_PlaylistManager.getPrefsName());
                        if (downloadTitle != null && !downloadTitle.isEmpty()) {
                            playIntent.putExtra("com.example.PigeonSounds.extra.TITLE", downloadTitle);
                        }

                        // lets the service reload the playlist if this activity is gone
                        Intent loadIntent = Audio73914_PlaylistManager.createLoadIntent(this, "Audio73914_playlist.json");
                        playIntent.putExtra("com.example.PigeonSounds.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the download isn't started and an error toast
                        // shows.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // Bound: the cache service is called directly; otherwise it is
                                // started with a DOWNLOAD intent carrying the same uri, AUTOPLAY
                                // true and the play PendingIntent.
                                audioCacheService.downloadItem(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.sampleapps.PigeonSounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.sampleapps.PigeonSounds.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.sampleapps.PigeonSounds.extra.AUTOPLAY", true);
                                intent.putExtra("com.sampleapps.PigeonSounds.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // download
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLive()) {
                        // Download only; the intent path sends AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.sampleapps.PigeonSounds.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampleapps.PigeonSounds.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.sampleapps.PigeonSounds.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                        audioCacheService.downloadItemDefault(downloadItem.uri);
                    }
                }
                break;

            // cancel download
            case 13:
                // Cancelling needs the bound cache service, since it reads the item's state from
                // the in-memory cache map.
                if (playlist != null && audioCacheService != null) {
                    AudioItem removeItem = playlist.getItem(position);
                    if (removeItem != null) {
                        AudioCacheService service = audioCacheService;
                        String uri = removeItem.uri;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheState state = service.cacheMap.getState(uri);
                            // Only a QUEUED or DOWNLOADING item is cancelled; the cancel goes to
                            // FileDownloader with the uri, the current time and the current cache
                            // file name.
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.sampleapps.PigeonSounds.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.sampleapps.PigeonSounds.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.sampleapps.PigeonSounds.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.sampleapps.PigeonSounds.extra.AUDIO_CACHE_FILENAME",
                                        service.currentFile);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;

            // play
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // pause
            case 16:
                // Pause and stop act only when the service plays this list and the position is
                // available; the intent carries no position, so the chosen row only gates the
                // command.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isAvailable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
                break;

            // stop
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isAvailable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                break;

            // restart
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the playing list the service seeks to 0 and the saved progress is reset;
                    // on another list only the saved progress is reset, which needs the cache
                    // service. Rows redraw only after one of these changes.
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isAvailable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // delete download
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        // Unbound: a DELETE intent starts the cache service; bound: the service
                        // deletes directly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.sampleapps.PigeonSounds.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sampleapps.PigeonSounds.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                            break;
                        }
                        audioCacheService.deleteItem(deleteItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group reports true, including those that found nothing to do.
        return true;
    }

    /**
     * Setup order: super, then inflate the controls stub, wire the buttons and the list, find
     * activityIndex, restore saved fields, read the launch intent, start or skip the playlist
     * load, then volume, ads and colors. The list and its layout manager must exist before
     * refreshPlaylistView runs further down.
     */
    @Override
    public void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio73914_activity_title);

        // include music controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it rather than
            // assigning a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // register click handlers
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up the track list
        trackList = findViewById(R.id.recycler);
        // Declares that adapter changes don't change the RecyclerView's own size, letting it skip
        // a full layout on updates.
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // find this activity's index
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String classPrefix = getPackageName() + ".";
            int initialIndex = -1;
            for (int classIndex = 0; classIndex < activityClasses.length; classIndex++) {
                // The class is matched as package name + "." + array entry. Example:
                // "com.rennono.PigeonSounds" + "." + "Audio73914".
                if (className.equals(classPrefix + activityClasses[classIndex])) {
                    initialIndex = classIndex;
                    break;
                }
            }
            activityIndex = initialIndex;
        }

        // restore saved state
        boolean restoreInProgress = false;
        if (savedInstState != null) {
            // A dialog that was showing, or a lookup that was pending, marks this as a restore;
            // the playlist load then uses max age 0.
            restoreInProgress = savedInstState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreInProgress;
            lastBadUrl = savedInstState.getString("LastBad7Html");
            pendingItem = savedInstState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreInProgress = true;
            }
            trackInfoTitle = savedInstState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstState.getString("TrackInfoArtist");
            trackInfoYear = savedInstState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstState.getBoolean("PlaylistIsExpandable");
        }

        // get extras from Intent
        Intent creator = getIntent();
        if (creator != null) {
            // Track to auto-play, -1 for none; consumed by onServiceConnected or
            // refreshPlaylistView.
            autoPlayTrack = creator.getIntExtra("AutoPlayTrack", -1);
            creator.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading, no second load starts and its broadcast reaches the
        // receiver registered in onStart. A fresh launch then only recomputes the flags, and the
        // refresh action shows if an expansion is under way.
        if (!Audio73914_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with a saved list asks for max age 86,400,000 ms;
                // recreation with the info dialog open asks for 0.
                loadPlaylist(!showingTrackInfo && !restoreInProgress ? ARCHIVE_REFRESH_MILLISECS : 0L);
            } else {

                // build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio73914/playlist_0";
                builder.source = Playlist.PlaylistBuilder.BuilderSource.RESOURCES;
                Resources resources = getResources();
                // The same four resource arrays that expandPlaylist sends to the manager by id.
                builder.setTracks(resources.getStringArray(R.array.Audio73914_track_files),
                        resources.getStringArray(R.array.Audio73914_track_titles),
                        resources.getStringArray(R.array.Audio73914_track_descriptions),
                        resources.getStringArray(R.array.Audio73914_track_types));
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // Built synchronously, so the list shows at once; audioService is still null in a
                // new instance, so no auto-play starts here.
                refreshPlaylistView();
            }
        } else {
            if (savedInstState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            if (Audio73914_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize ads
        AdHelper.load(this, findViewById(R.id.contentAdLayout));

        // remember current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A fresh view per created dialog; removeDialog forces this path again, so
                // trackInfoView belongs to the dialog most recently created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // OK and cancel both clear showingTrackInfo, so a later
                        // onSaveInstanceState no longer records the dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        // cancel the task
                        if (currentTask != null) {
                            // Only a running task is cancelled with interruption, and the wait
                            // dialog is then removed so the next showDialog starts a fresh lookup.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // check if share item is visible
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Shown as an always-visible action with the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // check if refresh action is visible
        if (needRefreshAction) {
            // The item reference is kept for showRefreshItem and hideRefreshItem, and a request
            // made before the menu existed is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            // Without a saved playlist there is nothing to refresh, so the item is removed and the
            // reference dropped.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the service reference dropped; unbinding already
        // happened in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position is saved before expanding, so the reloaded list can return to it
                // through restoreListPosition.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices apply only with a playlist; without one the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers what the service holds now, its title unless empty or the
                // no_track placeholder, plus its item's shareable uri; then this playlist's
                // current track; then the activity's name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    text = describeTrack(playlist.currentItem());
                }

                // fall back to the activity name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityNames.nameFor(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent to the service, whatever list it plays.
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the activity leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    /**
     * For the info dialog it copies the saved fields into the view, showing each section's
     * heading, divider line and text only when the text is non-empty. For the wait dialog it
     * starts the lookup chosen by the pending item's type, whose result arrives through
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title text.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; ScrollView
                            // clamps scrollTo to its current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            final AudioItem infoItem = pendingItem;
            if (infoItem != null) {

                // live streams
                if (infoItem.type.isLive()) {
                    // A live stream is queried only when its uri isn't the last bad one; otherwise
                    // the dialog opens at once with an unknown status.
                    if (isNewBadUrl(infoItem.uri)) {
                        pendingItem = infoItem;
                        MetadataTaskCallback callback = new MetadataTaskCallback() {
                            @Override
                            public void onMetadataTaskResult(ShoutcastStatus shoutcastInfo) {
                                showTrackInfo(infoItem, shoutcastInfo);
                            }
                        };
                        StreamUrlTask task = new StreamUrlTask(callback);
                        currentTask = task;
                        // currentTask is set before execute so cancelling the wait dialog can stop
                        // it.
                        task.listener = new StreamStatusListener(this, infoItem);
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, ShoutcastStatus.unknown());
                    return;
                }

                pendingItem = infoItem;
                MetadataTaskCallback callback = new MetadataTaskCallback() {
                    @Override
                    public void onMetadataTaskResult(ShoutcastStatus shoutcastInfo) {
                        showTrackInfo(infoItem, shoutcastInfo);
                    }
                };

                // bundled assets
                if (infoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    currentTask = task;
                    task.listener = new FileTagsListener(this, infoItem);
                    try {
                        String assetUri = infoItem.uri;
                        String folder = playlist.folder;
                        // Example: folder "sounds" and uri "coo.mp3" open asset "sounds/coo.mp3";
                        // an empty or null folder opens "coo.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exc) {
                        // The fallback shows the dialog with the item's own title and description
                        // and no stream status, posting the same steps showTrackInfo posts.
                        exc.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_WAIT);
                                    fillTrackInfo(infoItem, ShoutcastStatus.unknown());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // other files
                UrlMetadataTask task = new UrlMetadataTask(callback);
                task.listener = new FileTagsListener(this, infoItem);
                currentTask = task;
                // Other items are looked up by uri.
                task.execute(new String[]{infoItem.uri});
                return;
            }

            // nothing to look up, dismiss dialog
            if (uiHandler != null) {
                // No pending item: the wait dialog is removed in a posted runnable rather than
                // while it is still being prepared.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_WAIT);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // check shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu entry matching the effective mode each time the menu is about
                // to show.
                MenuItem subItem = shuffleMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // check repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group from startSoundSetting; a grant starts the matching
        // RingtoneManager type with the pending position, a denial does nothing more.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Both pending fields are cleared whatever the outcome, including codes handled by super.
        pendingRingtoneRequest = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a list backed by a saved file is checked: EXPANDED re-runs the expansion, SAVED
        // reloads with the 24-hour max age, and other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // check PlaylistManager status
            PlaylistStatus loadStatus = Audio73914_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ARCHIVE_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // save pending data
        if (pendingItem != null) {
            // Saved so onCreate can tell a lookup was pending and restore the item.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save track info fields
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view only while the dialog is showing;
                // otherwise the key is absent and onCreate reads 0.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // save status fields
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on each start so a preference change made elsewhere takes effect.
        streamType = PodcastPreferences.getStreamType(this);

        // bind to the playback service if not already bound
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // arrives doesn't bind again.
            serviceBinding = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it isn't
            // running.
            Intent intent = new Intent("com.example.PigeonSounds.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.PigeonSounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the cache service
        if (!cacheBound) {
            // bindService returns false when the service can't be bound, leaving cacheBound false
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // register playback receiver
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.PigeonSounds.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.example.PigeonSounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.example.PigeonSounds.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.example.PigeonSounds.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.example.PigeonSounds.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        // register ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.PigeonSounds.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.example.PigeonSounds.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        // register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // refresh seek bar, play button, and info
        refreshControls();
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart: the playlist is saved, the sync task cancelled, both services
        // unbound, the three receivers unregistered and nulled, cached views cleared and the
        // refresh action collapsed.
        super.onStop();

        // save active playlist, if it can be refreshed
        if (playlistExpandable && !Audio73914_PlaylistManager.isSaving(this)) {
            // Saved only for file-backed lists, and not while the manager is already saving.
            savePlaylistFile();
        }

        // cancel caching task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // release the service
        if (serviceBound || serviceBinding) {
            // A binding still in progress is released as well.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear views
        titleView = null;
        seekBar = null;

        // clear refresh button
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background color; the controls bar is recolored only for a real one. The
        // foreground goes to applyToolbarColors, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for RINGTONE_SET and ERROR from the ringtone service; neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // get action
            String action = intent.getAction();
            if ("com.example.PigeonSounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to report once the sound is set
            } else if ("com.example.PigeonSounds.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported here
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED triggers an expansion, SAVED is ignored, and an ERROR with status ERROR_EXPANDING
     * hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // get action
            String action = intent.getAction();

            // check for playlist loaded
            if ("com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // hand the list to the service only if it plays nothing else
                boolean attachToService = true;
                // Decided before the playlist is replaced: the new list goes to the service only
                // when the service is bound and has no list or the same list as the current one,
                // so a service playing another list keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    attachToService = false;
                }

                // get modes before replacing playlist
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // Modes are read before the replacement and written onto the loaded list, so the
                // saved preferences win over whatever the file held.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loaded = Audio73914_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the view refresh so the new list's current
                    // index already points at the service's track.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    // The loaded list is written back to the JSON file.
                    savePlaylistFile();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // A list loaded while the service sits paused on it starts the blinking time
                    // label.
                    if (audioService != null && isPlayingThisList()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // otherwise check if playlist not loaded
            if ("com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the built-in listing is expanded instead.
                expandPlaylist();
                return;
            }

            // otherwise check if playlist expanded
            if ("com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    attachToService = false;
                }
                // Same steps as LOADED without saving here, since the expand request already asked
                // the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist expanded = Audio73914_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // hide refresh action
                hideRefreshItem();
                return;
            }

            // otherwise check if error
            if (!"com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.PigeonSounds.Audio73914.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.example.PigeonSounds.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // valueOf throws IllegalArgumentException for a status text with no matching
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service is playing
     * this activity's list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // get action
            String action = intent.getAction();

            // only react while this list is playing
            if (!isPlayingThisList()) {
                return;
            }

            // check for playback state change
            if ("com.example.PigeonSounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.PigeonSounds.extra.STATE");
                intent.getIntExtra("com.example.PigeonSounds.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf(null) throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and a zero position with the service's
                    // title; Stopped resets the position and clears a real title; Playing
                    // refreshes every control, which posts the position updates again; Paused
                    // shows the play button and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // refresh visible rows
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Rows redraw after each state change so the list reflects the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // otherwise check for playback position change
            if ("com.example.PigeonSounds.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int seekPosition = intent.getIntExtra("com.example.PigeonSounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // otherwise check for text change
            if ("com.example.PigeonSounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.PigeonSounds.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder; a text arriving while
                // stopped with a real title showing clears the title instead.
                if (text != null && text.length() != 0) {

                    // clear the text while stopped and showing a status
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // otherwise check for playback error
            if (!"com.example.PigeonSounds.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.PigeonSounds.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; TRACK_CHANGED needs no action here.
                String error = intent.getStringExtra("com.example.PigeonSounds.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's item records with the files on storage and with the service's
     * playback, one playlist item at a time on a worker thread, stopping early when cancelled. It
     * returns true when it changed any record, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set before execute; every read of playlist and services goes through it.
         */
        Audio73914 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (ownerPlaylist != null && owner.audioCacheService != null) {

                // check if external storage is mounted
                String state = Environment.getExternalStorageState();
                // Read-only storage counts as mounted here; the checks below only test that cached
                // files exist.
                boolean mounted = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // get auto-download setting
                boolean autoDownload = DownloadPolicy.allowsAutoDownload();

                // With the playback service bound, playback states are reconciled as well as
                // files; without it only files and flags are.
                if (owner.audioService != null) {
                    boolean playingThis = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // When another list plays, currentItem is AudioItem.empty(); the match
                        // result then has no effect, because each use also requires playingThis.
                        currentItem = AudioItem.empty();
                    }
                    int playlistSize = owner.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem playlistItem = owner.playlist.getItem(index);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;

                            // check if current item
                            boolean isCurrentItem;
                            if (currentItem != null && playlistItem.uri != null && currentItem.uri != null) {
                                // The current-item match compares AudioItem.fileNameOf of both
                                // uris, ignoring case.
                                isCurrentItem = AudioItem.fileNameOf(playlistItem.uri)
                                        .equalsIgnoreCase(AudioItem.fileNameOf(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }

                            if (owner.audioCacheService.isItemLoaded(playlistUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(playlistUrl);
                                // A flagged record loses its flag when storage is unmounted or the
                                // file is gone. An unflagged DOWNLOADED record gains the flag when
                                // the file exists, or drops back to NONE when it doesn't.
                                if (cacheItem.flagged) {
                                    if (!(mounted && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(playlistUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(playlistUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download allowed, a QUEUED remote, non-live item is
                                // handed to the downloader.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLive()) {
                                        owner.audioCacheService.downloadItemDefault(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrentItem)) {
                                    // A PLAYING or STREAMING record that isn't the service's
                                    // current track on this list is marked STOPPED.
                                    owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // update current item state
                            if (playingThis && isCurrentItem) {
                                CacheItem.CacheState newState;
                                // The current track's record mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; any other state
                                // leaves the record and result as they are.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(playlistUrl, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    int playlistSize = owner.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem playlistItem = owner.playlist.getItem(index);
                        if (playlistItem != null) {
                            String playlistUrl = playlistItem.uri;
                            if (owner.audioCacheService.isItemLoaded(playlistUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(playlistUrl);
                                if (cacheItem.flagged) {
                                    if (mounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A flagged record with its file present needs no change
                                        // and doesn't count as one.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(playlistUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Unflagged records not in DOWNLOADED are left alone.
                                        continue;
                                    }
                                    if (mounted && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(playlistUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(playlistUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or status write.
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changedResult) {
            // Runs on the main thread; redraws only when not cancelled, something changed and the
            // list view exists.
            if (!isCancelled() && changedResult && owner.trackList != null) {
                RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
