/*
 * Drives the audio cache end to end under Robolectric against a JDK HttpServer on a free local
 * port. The server sends the same bytes for every path, labels .html paths text/html, and streams
 * /slow slowly for the cancel cases. Services come from Robolectric controllers; the helper
 * IntentServices they start are taken from the shadow application's queue and run on the calling
 * thread through reflection, and then the main looper is drained so their local broadcasts arrive.
 * The screen's AsyncTasks are held in a list until runTasks, so each case decides when the
 * screen's sync steps happen.
 */
package com.rennono.PigeonSounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache as AudioCacheService and the screen drive it, downloading from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X prefixes the app's actions and extras; FROM carries a sound URI, NAME a cache file name.
     */
    static final String X = "com.sampleapps.PigeonSounds.", FROM = X + "extra.FROM_URI", NAME = X + "extra.FILENAME";
    /**
     * The same bytes serve every path, so responses differ only in path, Content-Type and, for
     * /slow, length.
     */
    static final byte[] SOUND = "RIFF-not-really-a-wav".getBytes();
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * slowStarted opens once a /slow response has sent its first chunk, telling the cancel case
     * that the download is mid-transfer; slowRequests counts /slow requests.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1);
    final AtomicInteger slowRequests = new AtomicInteger();
    /**
     * AsyncTask work captured by the overridden executor, run in order by runTasks.
     */
    final java.util.List<Runnable> tasks = new java.util.ArrayList<>();
    final java.util.List<ServiceController<?>> services = new java.util.ArrayList<>();
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Each case starts with storage mounted and the shared cache file's map registered anew.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                slowRequests.incrementAndGet();
            }
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/x-wav");
            // A length of 0 makes the JDK server send a chunked body, so a /slow client reads
            // until the server stops, after 100 more chunks at 50 ms each, about 5 s.
            exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
                out.flush();
                for (int i = 0; path.startsWith("/slow") && i < 100; i++) {
                    slowStarted.countDown();
                    Thread.sleep(50);
                    out.write(SOUND);
                    out.flush();
                }
            } catch (Exception e) {
                // the client hung up
            }
        });
        // A thread per exchange keeps a slow response from holding up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager outlives a test: a service left alive would answer the next one
        services.forEach(ServiceController::destroy);
    }

    /**
     * The controller is recorded so that tearDown destroys the service.
     */
    ServiceController<AudioCacheService> cache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent command(String action, String extra, String value) {
        return new Intent(X + "AudioCache.action." + action).putExtra(extra, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times at 20 ms, about 4 s, draining the main looper each time so broadcasts
     * are delivered, then asserts once more.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next service the code started of the given class (others are skipped). */
    Intent next(Class<?> service) {
        // Other started services are skipped; when none is left the shadow returns null and the
        // loop ends in an exception rather than returning null.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs a started helper service's work on the calling thread. */
    static void work(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected, so reflection calls it directly, bypassing the
        // IntentService worker thread; the work is finished when this returns.
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        work.invoke(service, intent);
    }

    /** Runs a started helper service's work, then delivers its broadcasts. */
    static void handle(Class<? extends IntentService> type, Intent intent) throws Exception {
        // The helper is built with its intent and created first, so the state its onCreate sets up
        // exists.
        work(Robolectric.buildService(type, intent).create().get(), intent);
        idle();
    }

    /** The screen, bound to the cache service and to a playback service; its AsyncTasks wait for runTasks(). */
    ActivityController<Audio73914> screen(AudioCacheService service) {
        // From here on, the screen's AsyncTask work is only queued in tasks, not run.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Intent play = new Intent("com.example.PigeonSounds.audio.action.START", null, app, AudioService.class);
        // The screen's cache connection gets the binder of the service passed in, so the screen
        // and the caller share one AudioCacheService.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(play,
                new ComponentName(app, AudioService.class), Robolectric.buildService(AudioService.class).create().get().onBind(play));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), service.onBind(null));
        ActivityController<Audio73914> screen = Robolectric.buildActivity(Audio73914.class).setup();
        idle();
        return screen;
    }

    /** Runs the AsyncTask work queued so far on the calling thread, then delivers the results. */
    void runTasks() {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        idle();
    }

    AudioCacheService download(ServiceController<AudioCacheService> controller, String uri) throws Exception {
        // Flags 0 and start id 1; the item must already be QUEUED before any downloader runs.
        controller.withIntent(command("DOWNLOAD", FROM, uri)).startCommand(0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, controller.get().getItem(uri).state);
        // Runs the FileDownloader request and delivers its broadcasts, so the item's state is
        // final when download returns.
        handle(FileDownloader.class, next(FileDownloader.class));
        return controller.get();
    }

    @Test
    public void downloadStoresAudioAndRefusesHtml() throws Exception {
        ServiceController<AudioCacheService> controller = cache();
        AudioCacheService service = download(controller, url("/sounds/coo.wav"));
        String uri = url("/sounds/coo.wav");
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        // a sound already on disk is not fetched again, and leaves nothing in the foreground
        controller.withIntent(command("DOWNLOAD", FROM, uri)).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = url("/sounds/page.html");
        // The same bytes served as text/html.
        download(controller, page);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(service.isItemCached(page));
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService service = cache().get();
        String uri = url("/slow.wav");
        // Starts the download through the service method instead of a DOWNLOAD intent.
        service.downloadItemDefault(uri);
        Intent request = next(FileDownloader.class);
        // The cancel below goes through this same controller, so it reaches the instance whose
        // work runs on the worker thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // The work runs on its own thread so that this thread can send the cancel while the body
        // is still being read.
        Thread worker = new Thread(() -> {
            try {
                work(downloader.get(), request);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Waits up to 5 s for the first chunk, so the cancel lands during the transfer.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // built as the screen's "cancel download" handler (menu group 13) would send it; in the app nothing
        // sends it, as onCreateTrackMenu offers no item of groups 11-19
        Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(FROM, uri).putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis())
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", service.currentFile);
        downloader.withIntent(cancel).startCommand(0, 2);
        // The worker has to end within 3 s, before the server's roughly 5 s stream would finish on
        // its own.
        worker.join(3000);
        assertFalse(worker.isAlive());
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        String path = request.getStringExtra(X + "extra.TO_PATH");
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());

        // a request made before the cancel, still queued, is dropped unread
        work(downloader.get(), request);
        // Still one request: the repeated call ended without contacting the server.
        assertEquals(1, slowRequests.get());
        assertFalse(new File(path).exists());
    }

    @Test
    public void cancelEndsTheRunningLoadAndLeavesTheQueuedOnes() throws Exception {
        // the first load reads a pipe, so it is still running while the test cancels it
        File pipe = app.getFileStreamPath("slow.dat");
        // mkfifo needs a Unix host; a fifo's open blocks until both ends are open, so the load
        // waits until the test writes.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // The bytes of a saved empty map are what the loads read, so a load that is let through
        // finishes with valid data.
        new AudioCacheMap(10, null).save(app, "t.dat", new BasicCancellationToken());
        byte[] empty = Files.readAllBytes(app.getFileStreamPath("t.dat").toPath());
        java.util.List<String> heard = new java.util.ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"LOADED", "CANCELLED", "FILE_NOT_FOUND", "ERROR"}) {
            filter.addAction(X + "AudioCacheLoader.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips X plus "AudioCacheLoader.broadcast." (27 characters), leaving, for
                // example, "LOADED t.dat".
                heard.add(intent.getAction().substring(X.length() + 27) + " " + intent.getStringExtra(NAME));
            }
        }, filter);
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
        // Two loads are queued: slow.dat first, then t.dat.
        loader.withIntent(new Intent(app, AudioCacheLoader.class).putExtra(NAME, "slow.dat")).startCommand(0, 1);
        loader.withIntent(new Intent(app, AudioCacheLoader.class).putExtra(NAME, "t.dat")).startCommand(0, 2);
        try (OutputStream out = new java.io.FileOutputStream(pipe)) { // opens once the load has opened it
            loader.withIntent(new Intent(X + "AudioCacheLoader.action.CANCEL")).startCommand(0, 3);
            // After the cancel the service keeps running, since t.dat is still queued.
            assertFalse(shadowOf(loader.get()).isStoppedBySelf());
            out.write(empty);
        }
        // The final stop uses id 3, the cancel's start id, once the queued load has finished.
        await(() -> shadowOf(loader.get()).getStopSelfId() == 3);
        idle();
        // The order shows that the cancel ended only the running load and left the queued one to
        // finish.
        assertEquals("[CANCELLED slow.dat, LOADED t.dat]", heard.toString());

        // the service is destroyed while a load runs: that load ends as cancelled
        loader.withIntent(new Intent(app, AudioCacheLoader.class).putExtra(NAME, "slow.dat")).startCommand(0, 4);
        try (OutputStream out = new java.io.FileOutputStream(pipe)) {
            // Destroyed before the write, so the load is still running when the service goes; the
            // write then lets its read return.
            loader.destroy();
            out.write(empty);
        }
        // Waits for the third broadcast, the one from the load cut short by destroy.
        await(() -> heard.size() == 3);
        assertEquals("CANCELLED slow.dat", heard.get(2));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        ServiceController<AudioCacheService> controller = cache();
        String uri = url("/call.wav");
        File file = new File(download(controller, uri).getItemPath(uri));
        assertTrue(file.exists());
        // The delete completes off the main thread, hence the polling.
        controller.withIntent(command("DELETE", FROM, uri)).startCommand(0, 2);
        await(() -> !file.exists() && !controller.get().isItemCached(uri));
        // The item stays in the map but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, controller.get().getItem(uri).state);
    }

    @Test
    public void savedCacheLoadsBackTheSameMap() throws Exception {
        ServiceController<AudioCacheService> controller = cache();
        AudioCacheService service = controller.get();
        // a.wav is flagged and paused at progress 1200, b.wav only queued, and c.wav is never
        // added.
        service.setItemFlag("http://h/a.wav", true);
        service.setItemProgressState("http://h/a.wav", 1200, CacheItem.CacheState.PAUSED);
        service.setItemStatus("http://h/b.wav", CacheItem.CacheState.QUEUED);
        controller.withIntent(command("SAVE_CACHE", NAME, "t.dat")).startCommand(0, 1);
        handle(AudioCacheSaver.class, next(AudioCacheSaver.class));
        // t.dat is registered again before loading, so the map checked below is built from the
        // file, as assertNotSame confirms.
        AudioCacheService.registerCacheMap("t.dat", null);

        controller.withIntent(command("LOAD_CACHE", NAME, "t.dat")).startCommand(0, 2);
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("t.dat");
        assertNotSame(service.cacheMap, loaded);
        assertTrue(loaded.hasItem("http://h/a.wav") && loaded.hasItem("http://h/b.wav"));
        CacheItem a = loaded.getItem("http://h/a.wav"), b = loaded.getItem("http://h/b.wav");
        assertTrue(a.flagged);
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        assertEquals(1200, a.progress);
        assertFalse(b.flagged);
        assertEquals(CacheItem.CacheState.QUEUED, b.state);
        // An item given only a status loads back with progress 0.
        assertEquals(0, b.progress);
        assertFalse(loaded.hasItem("http://h/c.wav"));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        ServiceController<AudioCacheService> controller = cache();
        AudioCacheService service = controller.get();
        // The service is switched to old.dat before the download starts, so the request belongs to
        // that file.
        service.switchCache("old.dat", false);
        String uri = url("/flutter.wav");
        controller.withIntent(command("DOWNLOAD", FROM, uri)).startCommand(0, 1);
        // The request is taken before the screen appears, so it runs only after the screen has
        // made another file current.
        Intent request = next(FileDownloader.class);
        // the screen's cache connection saves old.dat and makes the shared file current
        screen(service);
        assertEquals("audio_cache.dat", service.currentFile);
        handle(FileDownloader.class, request);
        // The updater runs after the downloader and records the result in old.dat, not in the
        // current map.
        handle(AudioCacheUpdater.class, next(AudioCacheUpdater.class));

        assertFalse(service.isItemLoaded(uri));
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.load(app, "old.dat", new BasicCancellationToken());
        assertTrue(old.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, old.getState(uri));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(old.getPath(uri)).toPath()));
    }

    @Test
    public void screenSwitchesMergesAndSyncsTheCache() throws Exception {
        // The shared file lists coo.wav as downloaded with its file on disk and call.wav as
        // downloaded with no file; the screen's own file lists x.wav.
        AudioCacheMap shared = new AudioCacheMap(10, null), own = new AudioCacheMap(10, null);
        shared.setStatus("coo.wav", CacheItem.CacheState.DOWNLOADED);
        shared.setPath("coo.wav", shared.createPath("coo.wav"));
        new File(shared.getDirectory()).mkdirs();
        Files.write(new File(shared.getPath("coo.wav")).toPath(), SOUND);
        shared.setPath("call.wav", shared.createPath("call.wav"));
        shared.setDownloaded("call.wav", true);
        shared.save(app, "audio_cache.dat", new BasicCancellationToken());
        own.setDownloaded("http://h/x.wav", true);
        own.save(app, "Audio73914_cache.dat", new BasicCancellationToken());

        AudioCacheService service = cache().get();
        ActivityController<Audio73914> screen = screen(service);
        assertEquals("audio_cache.dat", service.currentFile);
        runTasks(); // the first sync, before anything is loaded
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        // Two loads: the shared file, then the screen's own file merged into it.
        handle(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertTrue(service.isItemCached("http://h/x.wav"));
        runTasks(); // deletes the merged file
        assertFalse(app.getFileStreamPath("Audio73914_cache.dat").exists());
        // The deleted file is then recorded as not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio73914_cache.dat"));

        // back on screen: unsynced until the new sync task runs, which flags the file that exists and
        // unflags the one that is gone
        screen.pause().stop().start().resume();
        idle();
        // Until the new sync runs, the loaded flags stand: coo.wav unflagged, call.wav flagged.
        assertFalse(service.isItemCached("coo.wav"));
        assertTrue(service.isItemCached("call.wav"));
        runTasks();
        assertTrue(service.isItemCached("coo.wav"));
        assertFalse(service.isItemCached("call.wav"));
    }
}
