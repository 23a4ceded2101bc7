/*
 * Makes the given sounds the manager's current playlist, then runs SAVE, activity setup and the
 * screen's LOAD in turn on one manager, all synchronously on the test thread. Idling delivers the
 * LOADED broadcast to the screen, and clearing started services means callers see only the
 * services started after this.
 */
package com.rennono.PigeonSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the screen on a list that the playlist manager saved: the manager's SAVE writes it, the
 * screen asks for it with its own LOAD, and the manager answers that LOAD.
 */
final class SavedPlaylistScreen {
    private static final String MANAGER = "com.example.PigeonSounds.Audio73914.PlaylistManager.action.";

    private SavedPlaylistScreen() {
    }

    static ActivityController<Audio73914> open(String[] uris, String[] titles, String[] types) {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio73914/saved";
        // Descriptions are an array of nulls, one per sound.
        Audio73914_PlaylistManager.setCurrentPlaylist(builder.setTracks(uris, titles, new String[uris.length], types).build());
        Audio73914_PlaylistManager manager = Robolectric.buildService(Audio73914_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(MANAGER + "SAVE", null, app, Audio73914_PlaylistManager.class)
                .putExtra("com.example.PigeonSounds.PlaylistManager.extra.FILENAME", "Audio73914_playlist.json"));

        ActivityController<Audio73914> controller = Robolectric.buildActivity(Audio73914.class).setup();
        Intent load;
        do {
            load = shadowOf(app).getNextStartedService();
        } while (!(MANAGER + "LOAD").equals(load.getAction()));
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        return controller;
    }
}
