/*
 * Runs as a queued Android service that downloads one URI per request to a local path and reports
 * each stage as a local broadcast. onStartCommand sees every intent on the main thread as it
 * arrives, recording CANCEL times and cancelling a matching running download, while onHandleIntent
 * works through requests one by one on the worker thread. The two sides share cancelTimes,
 * activeUri and activeTask. Data goes through copy into a .part file that is renamed to the target
 * only once complete.
 */
package com.rennono.PigeonSounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH for AudioCacheService, one request at a time. It
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each carrying the request's
 * extras (so AUDIO_CACHE_FILENAME comes back). A CANCEL action stops the download of its FROM_URI,
 * running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.sampleapps.PigeonSounds.";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI",
            TO_PATH = PREFIX + "extra.TO_PATH",
            TIMESTAMP = PREFIX + "extra.TIMESTAMP",
            ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER",
            UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES",
            PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES",
            TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES",
            ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE",
            ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL",
            BROADCAST = PREFIX + "FileDownloader.broadcast.";

    // time of the last CANCEL per URI: requests made before it are dropped
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Volatile because the worker thread writes these and onStartCommand reads them on the main
     * thread; both are set only while a request is being handled.
     */
    private volatile String activeUri;
    private volatile CancellationToken activeTask;
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling the token makes the copy loop exit at its next check.
        CancellationToken task = activeTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handled here because onHandleIntent is busy with the running download
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without FROM_URI is ignored; one without TIMESTAMP counts as made now.
            String uri = intent.getStringExtra(FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
                CancellationToken task = activeTask;
                // Only a running download of the same URI is stopped here; queued requests meet
                // the time check in onHandleIntent instead.
                if (task != null && uri.equals(activeUri)) {
                    task.cancel();
                }
            }
        }
        // super also queues the CANCEL intent itself, which onHandleIntent returns from at once.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(FROM_URI);
        String toPath = intent.getStringExtra(TO_PATH);
        if (ACTION_CANCEL.equals(intent.getAction()) || fromUri == null || toPath == null) {
            return;
        }
        CancellationToken task = new BasicCancellationToken();
        activeUri = fromUri;
        activeTask = task;
        // set active first, so a CANCEL arriving now is seen either here or by onStartCommand
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a CANCEL stamped 1000 drops a request stamped 900 or 1000 but not one stamped
        // 1100; a request without TIMESTAMP reads as 0, so any recorded CANCEL for its URI drops
        // it.
        if (cancelTime != null && cancelTime >= intent.getLongExtra(TIMESTAMP, 0L)) {
            task.cancel();
        }
        // Data lands in toPath plus ".part" and appears under toPath only after a complete copy
        // and rename.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (!task.isCancelled()) {
                broadcast(intent, "DOWNLOADING");
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status outside 200 to 299 fails: 404 gives 4 and 304 gives 3, while 206
                // gives 2 and passes.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String mimeType = connection.getContentType();
                // Drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a
                // missing type becomes "".
                mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
                if (refused != null) {
                    for (String type : refused) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            throw new IOException("Unacceptable content type " + mimeType);
                        }
                    }
                }
                copy(intent, connection.getInputStream(), partFile, connection.getContentLength(), task);
            }
            // Also true when cancelled mid-copy, so the partial .part file is deleted rather than
            // renamed.
            if (task.isCancelled()) {
                partFile.delete();
                broadcast(intent, "CANCELLED");
            } else if (partFile.renameTo(new File(toPath))) {
                broadcast(intent, "DOWNLOADED");
            } else {
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            // A bad URL, a network failure, a refused status or type and a failed rename all
            // arrive here as IOException; the part file is removed and the message goes out with
            // ERROR.
            partFile.delete();
            broadcaster.sendBroadcast(event(intent, "ERROR").putExtra(ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            activeTask = null;
            activeUri = null;
            // Removes the entry only if it still holds the time read at the start, so a newer
            // CANCEL that came in meanwhile stays to drop later requests; when none was read,
            // nothing is removed.
            cancelTimes.remove(fromUri, cancelTime);
        }
    }

    // copies until done or cancelled, reporting PROGRESS at most every half second
    private void copy(Intent intent, InputStream in, File file, long total, CancellationToken task) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16384];
            long done = 0, lastReport = 0;
            // Cancellation is checked before each read, so a cancel takes effect within one
            // 16384-byte buffer; otherwise the loop ends when read returns -1.
            for (int n; !task.isCancelled() && (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // lastReport starts at 0, so the first chunk always reports; later ones only once
                // 500 ms have passed.
                if (now - lastReport >= 500) {
                    lastReport = now;
                    broadcaster.sendBroadcast(event(intent, "PROGRESS")
                            .putExtra(PROGRESS_BYTES, done).putExtra(TOTAL_BYTES, total));
                }
            }
        } finally {
            out.close();
            in.close();
        }
    }

    private void broadcast(Intent request, String event) {
        broadcaster.sendBroadcast(event(request, event));
    }

    // a broadcast carrying the request's extras
    private Intent event(Intent request, String event) {
        // Receivers match on BROADCAST plus the event name and can read back any request extra,
        // such as FROM_URI.
        return new Intent(BROADCAST + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
