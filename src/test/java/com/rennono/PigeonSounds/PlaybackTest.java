/*
 * Checks playback end to end: taps on rows, controls and menu items start intents at AudioService,
 * and the service's state changes come back to the screen's controls. Each of the three assets
 * gets a ShadowMediaPlayer media entry with a fixed duration, keyed by the asset's file offset.
 * The service is created once and bound directly, and binding to the cache service is made to
 * fail. pump() stands in for the system: it hands each intent started at AudioService to
 * onStartCommand and idles the main looper until no started intents remain. Time is moved by
 * idling the looper for set durations, which advances the shadow players and ends tracks.
 */
package com.rennono.PigeonSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback through the screen: rows and controls drive AudioService, whose broadcasts drive the controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Assets in row order, matched by index with DURATIONS and with the titles Coo, Call and
     * Flutter shown in the tests.
     */
    private static final String[] FILES = {"coo.wav", "call.wav", "flutter.wav"};
    // coo runs past an hour, so its total time shows h:mm:ss
    private static final int[] DURATIONS = {3725000, 2000, 4000};
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio73914 activity;

    @Before
    public void setUp() throws IOException {
        // Maps a file descriptor to a key made from its offset only, so the source the service
        // opens for an asset gets the same key as the one registered here and finds its media
        // info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < FILES.length; i++) {
            ShadowMediaPlayer.addMediaInfo(source(i), new MediaInfo(DURATIONS[i], 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // Binding to the cache service fails, so the screen runs against AudioService alone.
        shadowApp.declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        activity = Robolectric.buildActivity(Audio73914.class).setup().get();
        pump();
    }

    /**
     * Builds the data-source key for a track from the asset's descriptor, offset and length, as
     * the player under test would see them.
     */
    private DataSource source(int track) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio73914/" + FILES[track]);
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    // hands the intents the screen started to the service and runs what was posted
    private void pump() {
        // Loops until no started service is left; the looper is idled each round because handling
        // one intent can post work or start further intents.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // Intents for other services are taken from the queue and dropped.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void tapRow(int position) {
        activity.trackList.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    private void finishTrack(int track) {
        // Advancing the clock by the full duration lets the shadow player reach the end, and the
        // pump delivers whatever the completion started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[track]));
        pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks title, total time, which of play and pause is shown, and the service's own playing
     * flag; play and pause are never both visible.
     */
    private void assertShown(String title, String total, boolean playing) {
        assertEquals(title, text(R.id.track_title));
        assertEquals(total, text(R.id.time_total));
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(playing, service.isPlaying());
    }

    private Object tint(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void tappedRowPlays_pauseAndPlayResumeIt() {
        tapRow(1);
        // Call is 2000 ms, so the total reads 0:02.
        assertShown("Call", "0:02", true);
        tapRow(0);
        assertShown("Coo", "1:02:05", true);
        // Two seconds of play are allowed before pausing, so the saved position is at least 2000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.pause);
        assertShown("Coo", "1:02:05", false);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        int position = service.getPositionMs();
        // While paused, a further two seconds of clock time must leave the position unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(position, service.getPositionMs());
        click(R.id.play);
        assertShown("Coo", "1:02:05", true);
        // Resuming continues from the paused position instead of restarting; the position has
        // moved less than a second since then.
        assertTrue(position >= 2000 && service.getPositionMs() - position < 1000);
    }

    @Test
    public void stopFromMenuStopsAndClearsTheControls() {
        tapRow(2);
        menu(R.id.stop);
        // Stop clears the title but keeps the last total time; the position becomes -1 and the
        // current time reads 0:00.
        assertShown("", "0:04", false);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(-1, service.getPositionMs());
        assertEquals("0:00", text(R.id.time_current));
        // Play after stop starts the same row again.
        click(R.id.play);
        assertShown("Flutter", "0:04", true);
    }

    @Test
    public void nextAndPreviousPlayWhilePlayingAndOnlyMoveOtherwise() {
        // Starting from row 0, two steps back land on index 1, so previous wraps from 0 to 2;
        // while idle, it only moves the index.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(AudioService.PlaybackState.Idle, service.getPlaybackState());
        assertEquals(1, service.getPlaylist().currentIndex());
        click(R.id.play);
        assertShown("Call", "0:02", true);
        click(R.id.next);
        assertShown("Flutter", "0:04", true);
        // Next from the last row wraps to Coo at index 0.
        click(R.id.next);
        assertShown("Coo", "1:02:05", true);
        click(R.id.prev);
        assertShown("Flutter", "0:04", true);
        click(R.id.pause);
        // While paused, next moves the index to 0 but leaves Flutter showing and paused, and the
        // following play starts Coo.
        click(R.id.next);
        assertShown("Flutter", "0:04", false);
        assertEquals(0, service.getPlaylist().currentIndex());
        click(R.id.play);
        assertShown("Coo", "1:02:05", true);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(2);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(4000, bar.getMax());
        // Calls the listener as a user drag with fromUser true; the pump then delivers the
        // resulting seek to the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3500, true);
        pump();
        assertEquals(3500, service.getPositionMs());
        // 3500 ms reads 0:03, so the current time is cut to whole seconds rather than rounded.
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3500, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatControlsSetModeToastTintAndPrefs() {
        // The screen's preferences file, where the modes are stored by enum name.
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.example.PigeonSounds.AudioActivity", 0);
        // The indicator's tint while off; when on, it takes the same tint as the play control.
        Object iconTint = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertNotEquals(iconTint, tint(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(iconTint, tint(R.id.indicator_shuffle));

        // Each tap on the repeat control steps ONE_TRACK, ALL_TRACKS, OFF in turn, starting from
        // OFF.
        String[] toasts = {"Repeating current sound", "Repeating all sounds", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            // The first two modes are on and use the play control's tint, and OFF goes back to the
            // icon's own tint.
            assertEquals(i < 2 ? tint(R.id.play) : iconTint, tint(R.id.indicator_repeat));
        }
        // With repeat off, the plain repeat icon shows; the single-track menu choice switches to
        // the repeat-one icon.
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void endOfSoundMovesOnByRepeatMode() {
        tapRow(1);
        // With repeat off, the end of Call moves on to Flutter, and the end of the last row stops
        // playback.
        finishTrack(1);
        assertShown("Flutter", "0:04", true);
        finishTrack(2);
        assertShown("", "0:04", false);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        menu(R.id.repeat_mode_all);
        tapRow(2);
        // Repeat all wraps from the last row to Coo.
        finishTrack(2);
        assertShown("Coo", "1:02:05", true);

        menu(R.id.repeat_mode_single);
        tapRow(1);
        // Repeat single replays Call and keeps the index at 1.
        finishTrack(1);
        assertShown("Call", "0:02", true);
        assertEquals(1, service.getPlaylist().currentIndex());

        menu(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        Playlist list = service.getPlaylist();
        // reshuffle until Coo, not the next row Flutter, follows Call, so only the shuffled order leads to Coo
        for (int i = 0; i < 100 && list.order.get(1) != 0; i++) {
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
        }
        // The shuffled order starts with the current track, Call (1), so the only order with Coo
        // second is [1, 0, 2].
        assertEquals(List.of(1, 0, 2), list.order);
        finishTrack(1);
        // After Call ends, the next track comes from the shuffled order, which is Coo at playlist
        // item 0, not Flutter, the next row.
        assertEquals(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playbackErrorShowsItsMessageAsTitle() throws IOException {
        // The shadow player throws this exception when Call's source is set, so the title shows
        // the exception message and the total stays 0:00.
        ShadowMediaPlayer.addException(source(1), new IOException("Cannot open call.wav"));
        tapRow(1);
        assertShown("Cannot open call.wav", "0:00", false);

        MediaInfo failing = new MediaInfo(DURATIONS[2], 0);
        // Schedules a player error 500 ms into Flutter with what = 1 and extra = -1004; the title
        // shows both numbers, and playback stops.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(source(2), failing);
        tapRow(2);
        // The clock is advanced exactly to the scheduled error before pumping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pump();
        assertEquals("MediaPlayer error 1 (-1004)", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
