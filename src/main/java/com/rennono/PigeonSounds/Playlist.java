/*
 * Holds a list of sounds with a play order, a current index and shuffle and repeat modes, and
 * steps through it with advance and previous. When shuffling, `order` maps play positions to track
 * indices and position() maps the current track back, so both methods move by position, not by
 * index. PlaylistBuilder creates a list from parallel resource arrays and Storage writes and reads
 * it as JSON; each can be cancelled from another thread through a volatile state its loop polls.
 * The public constructor adopts what a Storage holds.
 */
package com.rennono.PigeonSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A list of sounds with its play order, current track and modes. Built by PlaylistBuilder from
 * resource arrays, or loaded and saved as JSON by Storage.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC, USER }

    /** MANUAL: the next button; COMPLETION: a track finished playing. */
    public enum AdvanceMode { MANUAL, COMPLETION }

    /** The file the screen saves its list to, in the app's files dir. */
    static final String SAVED_PLAYLIST_FILE = "Audio73914_playlist.json";

    /** Ids derived from list names, so lists built under one name share an id. */
    private static final Map<String, String> idCache = new HashMap<>();

    /**
     * Taken from the builder or derived from the name through idFor; isSameList compares only this
     * field.
     */
    public String id;
    public String name;
    public String title;
    public String description;
    /** Assets folder the items' URIs are relative to. */
    public String folder;
    /**
     * May be null: the builder leaves it unset unless assigned, and load sets null when the key is
     * absent.
     */
    public PlaylistOrigin origin;
    public String sourceClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> tracks = new ArrayList<>();
    /** Track indices in shuffled play order. */
    public List<Integer> order = new ArrayList<>();
    /**
     * Never saved or loaded, and not copied by the Storage constructor, so a restored list starts
     * Idle.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Idle;
    /**
     * These four maps may be null; save writes each only when non-null, and load turns an absent
     * one back into null.
     */
    public Map<String, String> settings;
    public Map<String, String> extras;
    public Map<String, String> attributes;
    public Map<String, String> metadata;
    /**
     * -1 means no track; build sets it to the first track in play order when the list has any.
     */
    private int current = -1;

    /**
     * Only the builder and Storage create instances, and they fill the fields themselves.
     */
    private Playlist() {
    }

    /** The playlist a Storage has loaded. */
    public Playlist(Storage storage, Context context) {
        // Needs a Storage made with a playlist or whose load reached DONE; otherwise playlist is
        // null and this line throws. tracks, order and the maps are shared with that playlist, not
        // copied.
        Playlist p = storage.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        folder = p.folder;
        origin = p.origin;
        sourceClass = p.sourceClass;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        tracks = p.tracks;
        order = p.order;
        settings = p.settings;
        extras = p.extras;
        attributes = p.attributes;
        metadata = p.metadata;
        current = p.current;
    }

    public static boolean hasSavedPlaylist(Context context) {
        // Only checks that the file exists; loading it may still end in FAILED.
        return new File(context.getFilesDir(), SAVED_PLAYLIST_FILE).exists();
    }

    public static synchronized void clearCache() {
        // Ids are recomputed afterwards; a name-based UUID depends only on the name's bytes, so a
        // name gets the same id as before.
        idCache.clear();
    }

    private static synchronized String idFor(String name) {
        String id = idCache.get(name);
        if (id == null) {
            // String.valueOf turns a null name into "null", so every unnamed list gets one shared
            // id.
            id = UUID.nameUUIDFromBytes(String.valueOf(name).getBytes()).toString();
            idCache.put(name, id);
        }
        return id;
    }

    /** Lists built or loaded under the same name are the same list. */
    public boolean isSameList(Playlist other) {
        // Two lists whose ids are both null also count as the same.
        return other != null && NullSafeEquals.areEqual(id, other.id);
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The item has something to play. */
    public boolean isAvailable(int index) {
        // A null or empty URI makes the item unavailable even when the index is valid.
        return isValidIndex(index) && tracks.get(index).uri != null && tracks.get(index).uri.length() > 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track is kept.
        if (isValidIndex(index)) {
            current = index;
        }
    }

    public AudioItem currentItem() {
        return getItem(current);
    }

    /** Reorders `order` at random, with the current track first. */
    public void shuffle() {
        Collections.shuffle(order);
        // Integer.valueOf selects remove(Object) rather than remove(int index). Example: order
        // [0,1,2,3] with current 2 shuffles to [3,0,2,1], loses the 2 and becomes [2,3,0,1]; with
        // current -1 nothing is removed and the order stays as shuffled.
        if (order.remove(Integer.valueOf(current))) {
            order.add(0, current);
        }
    }

    /** Play order: `order` when shuffling, else the list order. */
    private int trackAt(int position) {
        // Requires `order` to hold a position for each track.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int position() {
        // With no current track this is -1 in either mode, since indexOf finds no -1, so advance
        // starts at position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(current) : current;
    }

    /**
     * Moves to the next track in play order. On COMPLETION, ONE_TRACK stays on the track and the
     * end of the list wraps only with ALL_TRACKS; MANUAL always wraps. Returns false when there is
     * no next track to play.
     */
    public boolean advance(AdvanceMode mode) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Repeating one track on completion keeps current as it is and reports success without
        // moving.
        if (mode == AdvanceMode.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current)) {
            return true;
        }
        // Example: 3 tracks in sequence with current 2 gives next 3; COMPLETION then returns false
        // unless repeating all tracks, while MANUAL wraps to position 0 and plays track 0.
        int next = position() + 1;
        if (next >= tracks.size()) {
            if (mode == AdvanceMode.COMPLETION && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        current = trackAt(next);
        return true;
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        // From position 0, or with no current track (-1 gives -2), this wraps to the last
        // position, which when shuffling is the last entry of `order`.
        int previous = position() - 1;
        current = trackAt(previous < 0 ? tracks.size() - 1 : previous);
        return true;
    }

    /** Builds a playlist from resource arrays; the manager's expand can cancel it. */
    public static class PlaylistBuilder {

        /**
         * state runs PENDING, then RUNNING while adding, then DONE after build, or CANCELLED; it
         * is volatile so cancel can come from another thread.
         */
        public enum BuilderSource { RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String title;
        public BuilderSource source;
        public volatile BuilderSource state = BuilderSource.PENDING;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Map<String, String> settings;
        public Map<String, String> extras;
        public Map<String, String> attributes;
        public Map<String, String> metadata;
        private final List<AudioItem> tracks = new ArrayList<>();

        /**
         * Only the title is set; id and name stay null, so build derives the id from the string
         * "null".
         */
        public PlaylistBuilder(Context context) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * The four arrays are read in parallel by the index into files, so each must be at least
         * as long; artist, album and year stay null. Cancelling stops the loop and keeps the
         * tracks added so far.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = BuilderSource.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], null, null, null, files[i], descriptions[i],
                        AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        public void cancel() {
            state = BuilderSource.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderSource.CANCELLED;
        }

        /** The playlist, or null once cancelled. Its folder is the name's part before '/'. */
        public Playlist build() {
            // A cancelled builder yields no playlist, even with tracks added.
            if (isCancelled()) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id != null ? id : idFor(name);
            p.name = name;
            p.title = title;
            // Example: "sounds/birds" gives folder "sounds"; "birds", or "/birds" with '/' at
            // index 0, gives "".
            p.folder = name != null && name.indexOf('/') > 0 ? name.substring(0, name.indexOf('/')) : "";
            p.origin = origin;
            p.sourceClass = className;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Copied so later setTracks or addTracks calls on this builder leave the built list
            // unchanged.
            p.tracks = new ArrayList<>(tracks);
            for (int i = 0; i < tracks.size(); i++) {
                p.order.add(i);
            }
            p.settings = settings;
            p.extras = extras;
            p.attributes = attributes;
            p.metadata = metadata;
            // An empty list keeps current at -1; when shuffling, current is whatever track lands
            // first in the shuffled order, as shuffle() also keeps it.
            if (!tracks.isEmpty()) {
                p.current = 0;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    Collections.shuffle(p.order);
                    p.current = p.order.get(0);
                }
            }
            state = BuilderSource.DONE;
            return p;
        }
    }

    /** Saves and loads a playlist as JSON in the app's files dir, with the time of the save. */
    public static class Storage {

        /**
         * RUNNING while loading or saving, DONE on success, FAILED on bad data; CANCELLED is only
         * set from outside.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file was saved, in System.currentTimeMillis() terms. */
        public long timestamp;
        /**
         * Set by the constructor or replaced by a successful load; save needs it set.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** FileNotFoundException when there is no such file; FAILED when it is not a playlist. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing or unreadable file throws out of load with state left at RUNNING.
            try (Reader in = new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8")) {
                char[] buffer = new char[4096];
                // Stops at end of file or once state turns CANCELLED; the cancelled case then
                // returns keeping the previous playlist.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.append(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                // Missing required keys (timestamp, shuffleMode, repeatMode, tracks, order,
                // current, each track's type) throw JSONException and unknown enum names throw
                // IllegalArgumentException; both end in FAILED, with timestamp possibly already
                // updated.
                timestamp = json.getLong("timestamp");
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                // folder falls back to "" rather than null, as the builder also produces "".
                p.folder = json.optString("folder", "");
                p.origin = json.has("origin") ? PlaylistOrigin.valueOf(json.getString("origin")) : null;
                p.sourceClass = json.optString("sourceClass", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    p.tracks.add(new AudioItem(t.optString("title", null), t.optString("artist", null),
                            t.optString("album", null), t.optString("year", null), t.optString("uri", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type"))));
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    p.order.add(order.getInt(i));
                }
                p.current = json.getInt("current");
                p.settings = readMap(json.optJSONObject("settings"));
                p.extras = readMap(json.optJSONObject("extras"));
                p.attributes = readMap(json.optJSONObject("attributes"));
                p.metadata = readMap(json.optJSONObject("metadata"));
                // The loaded playlist replaces the old one only after every field has parsed.
                playlist = p;
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            Playlist p = playlist;
            // Taken at each save and written into the file, so load reports when the file was last
            // saved.
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("timestamp", timestamp);
                // putOpt skips null values, so null fields are left out and load reads them back
                // as null.
                json.putOpt("id", p.id);
                json.putOpt("name", p.name);
                json.putOpt("title", p.title);
                json.putOpt("description", p.description);
                json.putOpt("folder", p.folder);
                json.putOpt("origin", p.origin != null ? p.origin.name() : null);
                json.putOpt("sourceClass", p.sourceClass);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.tracks) {
                    tracks.put(new JSONObject().putOpt("title", item.title).putOpt("artist", item.artist)
                            .putOpt("album", item.album).putOpt("year", item.year).putOpt("uri", item.uri)
                            .putOpt("description", item.description).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                json.put("order", new JSONArray(p.order));
                json.put("current", p.current);
                json.putOpt("settings", p.settings != null ? new JSONObject(p.settings) : null);
                json.putOpt("extras", p.extras != null ? new JSONObject(p.extras) : null);
                json.putOpt("attributes", p.attributes != null ? new JSONObject(p.attributes) : null);
                json.putOpt("metadata", p.metadata != null ? new JSONObject(p.metadata) : null);
            } catch (JSONException e) {
                // A JSON error becomes FAILED plus an IOException, so callers handle it like a
                // write failure.
                state = State.FAILED;
                throw new IOException(e);
            }
            // Replaces any existing file; a write failure throws with state still RUNNING.
            try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8")) {
                out.write(json.toString());
            }
            state = State.DONE;
        }

        private static Map<String, String> readMap(JSONObject json) throws JSONException {
            // An absent object stays null rather than becoming an empty map, so a later save
            // leaves it out again.
            if (json == null) {
                return null;
            }
            Map<String, String> map = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }
    }
}
