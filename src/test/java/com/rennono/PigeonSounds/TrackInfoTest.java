/*
 * Exercises the Track info item against a real HttpServer on loopback that serves /7.html. The
 * handler counts requests in hits, can block on release while hold is set, and counts answered
 * down once it replies. Tests open the screen on the resource arrays, or on saved live streams
 * through SavedPlaylistScreen, then pick Track info. awaitInfo polls the main looper until a
 * dialog with a title view shows, since the lookups run on background threads. hits, page and hold
 * are shared with the server's thread, so they are atomic or volatile; tearDown releases any held
 * request before stopping the server.
 */
package com.rennono.PigeonSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The context menu's Track info: the wait dialog, the lookups and the info dialog, with live
 * streams served by a SHOUTcast-like status page on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The optional sections; a sound with no tags and no stream status hides all four.
     */
    private static final int[] SECTIONS = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text};

    private ActivityController<Audio73914> controller;
    private Audio73914 activity;
    private HttpServer server;
    /**
     * Read by the test thread to show that a failed stream is never requested twice.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A held request waits on this for up to 10 s; tearDown counts it down so no handler stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted down after a response has been sent, so the cancel test can wait for the reply.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * As the live stream test reads these fields: 5 current listeners, 12 peak, 100 maximum, 4
     * unique, 128 kbps, and all text after the sixth comma is the song title, with &amp; shown as
     * &.
     */
    private volatile String page = "<html><body>5,1,12,100,4,128,Coo, Call &amp; Flutter</body></html>";
    private volatile boolean hold;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; streamUrl reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The live lookup requests this path on the stream's host and port, as the hit counts
        // show.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // With hold set, the reply is delayed until release or for 10 s, which keeps the
                // lookup in flight so the wait dialog can be cancelled.
                if (hold) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            // The Content-Length header is the exact body length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            answered.countDown();
        });
        server.start();
        bindable(new Intent("com.example.PigeonSounds.audio.action.START"), AudioService.class);
        bindable(new Intent(), AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // A held handler is released before the server stops.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void soundShowsTitleAndDescriptionWithEmptySectionsHidden() throws Exception {
        open();
        Dialog info = askTrackInfo(0);
        assertEquals("Coo", text(info, R.id.title_text));
        assertEquals("A low, soft coo.", text(info, R.id.description_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_heading).getVisibility());
        assertHidden(info, SECTIONS);
    }

    @Test
    public void taggedSoundShowsItsArtistAlbumAndYear() throws Exception {
        open();
        // Turns each file descriptor into an "asset@offset" key, so metadata keyed by call.wav's
        // asset offset is what the screen's retriever finds when it opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio73914/call.wav");
        DataSource call = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(call, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rock Dove");
        ShadowMediaMetadataRetriever.addMetadata(call, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Loft Songs");
        ShadowMediaMetadataRetriever.addMetadata(call, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");
        Dialog info = askTrackInfo(1);
        assertEquals("Call", text(info, R.id.title_text));
        assertEquals("A rising call.", text(info, R.id.description_text));
        assertEquals("Rock Dove", text(info, R.id.artist_text));
        assertEquals("Loft Songs", text(info, R.id.album_text));
        assertEquals("1998", text(info, R.id.year_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        openLive(new String[] {"Pigeon Radio"}, streamUrl());
        Dialog info = askTrackInfo(0);
        // One info request makes exactly one status request.
        assertEquals(1, hits.get());
        String nl = System.getProperty("line.separator");
        // The title view shows the stream's title, a blank line, then the song title from the
        // page.
        assertEquals("Pigeon Radio" + nl + nl + "Coo, Call & Flutter", text(info, R.id.title_text));
        assertEquals(String.join(nl, "Stream is online",
                "Current listeners: 5 (4 unique)", "Peak listeners: 12", "Maximum listeners: 100",
                "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertHidden(info, R.id.description_text);
    }

    /** Item 0 answers with no usable status (-3), item 1 has no server (-1). */
    @Test
    public void failedStreamIsRecordedAndNotLookedUpAgain() throws Exception {
        page = "<html><body>Not a status page</body></html>";
        // The port is bound and then closed, so nothing listens there and the connection fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String noServer = "http://127.0.0.1:" + closed.getLocalPort() + "/;stream";
        closed.close();
        String[] titles = {"Pigeon Radio", "Dove FM"};
        openLive(titles, streamUrl(), noServer);
        String[] urls = {streamUrl(), noServer};
        for (int position = 0; position < 2; position++) {
            Dialog info = askTrackInfo(position);
            if (position > 0) {
                // Dialog 2 is the info dialog; for the second item it is the same dialog object,
                // so it is prepared again here.
                activity.onPrepareDialog(2, info);
            }
            assertEquals(titles[position], text(info, R.id.title_text));
            assertHidden(info, R.id.shoutcast_text);
            // lastBadUrl holds the URL of the item whose lookup just failed.
            assertEquals(urls[position], activity.lastBadUrl);
            info.dismiss();

            int lookups = hits.get();
            menuTrackInfo(position);
            // Asking again for a known bad URL starts no lookup task.
            assertNull(activity.currentTask);
            // Android's showDialog prepares the dialog on every showing, Robolectric's only once
            Dialog again = awaitInfo();
            activity.onPrepareDialog(2, again);
            assertEquals(titles[position], text(again, R.id.title_text));
            assertEquals(lookups, hits.get());
        }
        // Only the first item's server ever got a request; the second has no server to reach.
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheLookup() throws Exception {
        hold = true;
        openLive(new String[] {"Pigeon Radio"}, streamUrl());
        menuTrackInfo(0);
        MetadataTask task = activity.currentTask;
        // Waits up to about 5 s for the request to arrive, so the cancel happens during the
        // lookup.
        for (int i = 0; i < 500 && hits.get() == 0; i++) {
            Thread.sleep(10);
        }
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        wait.cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(activity.currentTask);
        assertNull(activity.pendingItem);
        // Releasing the handler lets the server reply to the cancelled lookup.
        release.countDown();
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // The task still has to finish on its own thread; idling the looper lets its completion
        // callbacks run.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        idle();
        // A cancelled lookup neither flags nor shows the info dialog.
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void infoDialogComesBackAfterRotation() throws Exception {
        open();
        Dialog old = askTrackInfo(1);
        controller.recreate();
        idle();
        // Robolectric carries no managed dialog across recreate(): do what Android's restore does
        activity = controller.get();
        // The new activity still has the info-dialog flag set, which is what lets the dialog be
        // rebuilt.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // The rebuilt dialog is a new object with the same content.
        assertNotSame(old, info);
        assertTrue(info.isShowing());
        assertEquals("Call", text(info, R.id.title_text));
        assertEquals("A rising call.", text(info, R.id.description_text));
        assertHidden(info, SECTIONS);
    }

    /** Lets the activity bind the service as it does on a device. */
    private static void bindable(Intent intent, Class<? extends Service> type) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent.setClass(app, type), new ComponentName(app, type),
                Robolectric.buildService(type).create().get().onBind(intent));
    }

    private String streamUrl() {
        // The ";stream" suffix makes the item a stream URL on the test server's port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
    }

    /** Opens the screen on the sounds of the resource arrays. */
    private void open() {
        controller = Robolectric.buildActivity(Audio73914.class).setup();
        activity = controller.get();
        idle();
    }

    /** Opens the screen on a saved list of live streams. */
    private void openLive(String[] titles, String... urls) {
        String[] types = new String[urls.length];
        // Every item is typed as live.
        Arrays.fill(types, "live");
        controller = SavedPlaylistScreen.open(urls, titles, types);
        activity = controller.get();
    }

    /** Long-presses the row and clicks the menu's first item, Track info. */
    private void menuTrackInfo(int position) {
        activity.trackList.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
        // This does not idle after the click; awaitInfo idles, and the cancel test reads the
        // started task first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private Dialog askTrackInfo(int position) throws InterruptedException {
        menuTrackInfo(position);
        return awaitInfo();
    }

    /** Runs the main looper until the info dialog shows; the lookups run on background threads. */
    private Dialog awaitInfo() throws InterruptedException {
        // Tries up to 500 times at 10 ms each, about 5 s; a title view sets the info dialog apart
        // from the menu and the wait dialog.
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            // Hidden sections must be GONE, not INVISIBLE, so they take up no space.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
