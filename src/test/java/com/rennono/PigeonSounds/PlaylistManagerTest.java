/*
 * Drives Audio73914_PlaylistManager directly and through the Audio73914 screen under Robolectric,
 * and checks which broadcasts each action sends and what the manager's current playlist becomes.
 * The @Before step gives each test a new LocalBroadcastManager with one receiver that collects the
 * manager's five broadcast actions into a list. The run helper feeds intents to a new manager and
 * drains the main looper, then turns the collected broadcasts into one string and empties the
 * list. The current playlist is static on the manager and outlives each manager built by run, so
 * tests set or read it between calls. Screen tests bind real playback and cache services first,
 * then pull the screen's requests with sentToManager.
 */
package com.rennono.PigeonSounds;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The sound list and the playlist manager: save, load, expand and cancel, as the screen drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts; run cuts A plus the ten characters of
     * "broadcast." from each action, so a broadcast ending in "broadcast.PLAYLIST_SAVED" reads as
     * "PLAYLIST_SAVED".
     */
    private static final String A = "com.example.PigeonSounds.Audio73914.PlaylistManager.";
    /**
     * Prefix of the intent extras: FILENAME, MAX_AGE_MILLISECS, and the STATUS that NOT_LOADED and
     * ERROR broadcasts carry.
     */
    private static final String X = "com.example.PigeonSounds.PlaylistManager.extra.";
    /**
     * Every intent built here and saveAged name this same file in the app's files directory, so
     * saves and loads meet.
     */
    private static final String FILE = "Audio73914_playlist.json";
    /**
     * One day in milliseconds: used as a LOAD's max age, while 2 * DAY dates a saved list past
     * that age.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen and emptied by run after each batch.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        // a fresh LocalBroadcastManager, so screens of earlier tests hear nothing
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The singleton field is private, so it must be made accessible before it can be nulled;
        // getInstance then builds a new manager.
        instance.setAccessible(true);
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        // The filter carries the default category so that broadcasts tagged with CATEGORY_DEFAULT
        // also match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(A + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the intents on one manager as the app does (CANCEL in onStartCommand); returns its broadcasts. */
    private String run(Intent... intents) {
        // A new manager per call, yet the current playlist it reads and sets is static, so results
        // carry over from one run to the next.
        Audio73914_PlaylistManager manager = Robolectric.buildService(Audio73914_PlaylistManager.class).create().get();
        for (Intent intent : intents) {
            // Other actions go through onHandleIntent directly, so they run synchronously on the
            // test thread in the given order. CANCEL goes through onStartCommand, which lets it
            // take effect before the intents after it are handled; cancelStopsALoadOrAnExpand
            // depends on this.
            if (intent.getAction().endsWith("CANCEL")) {
                manager.onStartCommand(intent, 0, 1);
            } else {
                manager.onHandleIntent(intent);
            }
        }
        // LocalBroadcastManager delivers on the main looper, so the looper must be idled before
        // the collected list is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(X + "STATUS");
            // For example, a NOT_LOADED broadcast with STATUS NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED/NOT_FOUND", and several broadcasts are joined by single spaces
            // in the order they arrived.
            text.append(' ').append(b.getAction().substring(A.length() + 10)).append(status != null ? "/" + status : "");
        }
        // Clearing the list keeps each run's result limited to its own broadcasts.
        broadcasts.clear();
        return text.toString().trim();
    }

    private Intent intent(String action) {
        return new Intent(A + "action." + action, null, app, Audio73914_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        // A max age of 0 accepts a file of any age; DAY accepts anything saved less than a day
        // ago.
        return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * The arrays must be files, titles, descriptions and types in that order; only the first four
     * are used.
     */
    private Playlist list(Playlist.ShuffleMode mode, String[]... arrays) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio73914/playlist_0";
        builder.shuffleMode = mode;
        builder.setTracks(arrays[0], arrays[1], arrays[2], arrays[3]);
        return builder.build();
    }

    /** Saves the list as the manager does, dated age ms back. */
    private void saveAged(Playlist list, long age) throws Exception {
        // The file is written through Playlist.Storage as the manager writes it, then only its
        // timestamp is rewritten; an age of 0 leaves it fresh.
        new Playlist.Storage(list).save(app, FILE);
        Path path = new File(app.getFilesDir(), FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), UTF_8));
        // The JSON is parsed and written back whole, so every other field survives and only
        // "timestamp" moves age milliseconds into the past.
        Files.write(path, json.put("timestamp", System.currentTimeMillis() - age).toString().getBytes(UTF_8));
    }

    /**
     * The four resource arrays the screen lists when no saved list loads, in the order list
     * expects.
     */
    private String[][] arrays() {
        Resources res = app.getResources();
        return new String[][] {res.getStringArray(R.array.Audio73914_track_files), res.getStringArray(R.array.Audio73914_track_titles),
                res.getStringArray(R.array.Audio73914_track_descriptions), res.getStringArray(R.array.Audio73914_track_types)};
    }

    /** The screen, bound to the real playback and cache services. */
    private Audio73914 screen() {
        // AudioService is bound under its START action, since the registration only answers a bind
        // whose intent matches.
        bind(new Intent("com.example.PigeonSounds.audio.action.START", null, app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get());
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        // setup takes the activity through its start-up callbacks, and idling runs the work they
        // posted.
        Audio73914 activity = Robolectric.buildActivity(Audio73914.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void bind(Intent intent, Service service) {
        // Hands the real service's binder to any bindService call with this intent, so the
        // activity connects as it would on a device.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The next intent the screen sent to the manager. */
    private static Intent sentToManager(Audio73914 activity) {
        Intent intent;
        do {
            // Skips services the screen started for other components; once none are left,
            // getNextStartedService returns null and the loop ends in a NullPointerException.
            intent = shadowOf(activity).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(Audio73914_PlaylistManager.class.getName()));
        return intent;
    }

    private static PlaylistAdapter shown(Audio73914 activity) {
        // Reads the adapter from the recycler, so the assertions see what the screen actually
        // shows.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void screenListsTheSoundsOfTheArraysAndTheirAssetsOpen() throws Exception {
        PlaylistAdapter adapter = shown(screen());
        String[] titles = arrays()[1];
        // The folder comes from a Playlist built on the same arrays, which is where the screen's
        // items live.
        String folder = list(Playlist.ShuffleMode.SEQUENTIAL, arrays()).folder;
        assertTrue(titles.length >= 3);
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            AudioItem item = adapter.getItem(i);
            assertEquals(titles[i], item.title);
            assertTrue(item.isAsset() && !item.type.isLive());
            // AudioService and the info dialog open folder/uri
            assertTrue(app.getAssets().openFd(folder + "/" + item.uri).getLength() > 0);
        }
    }

    @Test
    public void saveWritesTheListAndLoadReadsItBack() {
        Playlist saved = list(Playlist.ShuffleMode.SHUFFLE, arrays());
        // Index 2 and SHUFFLE make the round trip check the current index, order and shuffle mode,
        // not just the tracks.
        saved.setCurrentIndex(2);
        Audio73914_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE")));
        assertTrue(Playlist.hasSavedPlaylist(app));

        // Clearing the current list first shows that the loaded list comes from the file.
        Audio73914_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(load(DAY)));
        assertEquals(PlaylistStatus.FRESH, Audio73914_PlaylistManager.getStatus(app));
        Playlist loaded = Audio73914_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameList(saved));
        assertEquals(saved.tracks, loaded.tracks);
        assertEquals(saved.order, loaded.order);
        assertEquals(2, loaded.currentIndex());
        assertEquals(saved.folder, loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void loadOfAMissingOrBrokenFileIsNotLoaded() throws Exception {
        // A new test has no saved file, so the first load reports NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", run(load(DAY)));
        // a max age of 0 turns the age check off
        saveAged(list(Playlist.ShuffleMode.SEQUENTIAL, arrays()), 2 * DAY);
        assertEquals("PLAYLIST_LOADED", run(load(0)));

        // The file is valid JSON but "tracks" is a number, so the load reaches the parser and
        // fails with ERROR_LOADING, not NOT_FOUND.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"timestamp\": 1, \"tracks\": 3}".getBytes(UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", run(load(0)));
    }

    @Test
    public void screenLoadsASavedListInsteadOfTheArrays() throws Exception {
        // The file names also serve as the descriptions of the saved sounds.
        String[] files = {"call.wav", "coo.wav"};
        saveAged(list(Playlist.ShuffleMode.SEQUENTIAL, files, new String[] {"Saved call", "Saved coo"}, files,
                new String[] {"file", "file"}), 0);
        Audio73914 activity = screen();
        // The screen asks for the saved list by itself; the test hands that same intent to run.
        Intent load = sentToManager(activity);
        assertEquals(A + "action.LOAD", load.getAction());

        // Once LOADED arrives, the screen shows the two saved sounds instead of the arrays.
        assertEquals("PLAYLIST_LOADED", run(load));
        assertEquals(2, shown(activity).getItemCount());
        assertEquals("Saved coo", shown(activity).getItem(1).title);
    }

    @Test
    public void aStaleSavedListIsExpandedFromTheArraysAndSavedAgain() throws Exception {
        // A one-sound list two days old is older than the max age the screen's LOAD sends, so the
        // LOAD answers STALE and the screen follows it with EXPAND.
        saveAged(list(Playlist.ShuffleMode.SEQUENTIAL, new String[] {"coo.wav"}, new String[] {"Old"}, new String[] {""},
                new String[] {"file"}), 2 * DAY);
        Audio73914 activity = screen();
        assertEquals("PLAYLIST_NOT_LOADED/STALE", run(sentToManager(activity)));
        Intent expand = sentToManager(activity);
        assertEquals(A + "action.EXPAND", expand.getAction());
        // Kept so the expanded list can be checked to be the same list as the one already loaded.
        Playlist before = Audio73914_PlaylistManager.getCurrentPlaylist();
        // a playback service still waiting for the list is handed the expanded one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService waiting = Robolectric.buildService(AudioService.class).create().get();
        // The play command carries a PendingIntent for a LOAD, so the service starts out waiting
        // for a list.
        waiting.onStartCommand(new Intent(waiting.playAction()).putExtra("com.example.PigeonSounds.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, load(0), PendingIntent.FLAG_IMMUTABLE)), 0, 1);

        // EXPAND sends EXPANDED and then SAVED, in that order.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand));
        Playlist expanded = Audio73914_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, waiting.getPlaylist());
        assertTrue(expanded.isSameList(before));
        // After expanding, the tracks match those of the full resource arrays.
        assertEquals(list(Playlist.ShuffleMode.SEQUENTIAL, arrays()).tracks, expanded.tracks);
        // assertSame shows that the screen holds the expanded list's own item objects, not copies.
        assertSame(expanded.getItem(0), shown(activity).getItem(0));
        // EXPAND saved the list with a new timestamp, so a one-day LOAD now succeeds.
        assertEquals("PLAYLIST_LOADED", run(load(DAY)));
    }

    @Test
    public void cancelStopsALoadOrAnExpand() throws Exception {
        Playlist current = list(Playlist.ShuffleMode.SEQUENTIAL, arrays());
        saveAged(current, 0);
        Audio73914_PlaylistManager.setCurrentPlaylist(current);
        // A CANCEL before the load turns it into an ERROR broadcast with CANCELLED_LOADING, and
        // the current playlist object is left in place.
        assertEquals("ERROR/CANCELLED_LOADING", run(intent("CANCEL"), load(0)));
        assertSame(current, Audio73914_PlaylistManager.getCurrentPlaylist());
        // run builds a new manager, so the cancel is given again before the expand.
        assertEquals("ERROR/CANCELLED_EXPANDING", run(intent("CANCEL"), intent("EXPAND")));
        assertSame(current, Audio73914_PlaylistManager.getCurrentPlaylist());
    }
}
