package com.rennono.PigeonSounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A cancellable track info lookup run off the main thread; its result goes to the callback on the
 * main thread (a cancelled task reports nothing).
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, ShoutcastStatus> {
    private final MetadataTaskCallback callback;

    MetadataTask(MetadataTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        callback.onMetadataTaskResult(status);
    }

    /**
     * Reads a sound file's tags. A file has no stream status, so the callback gets
     * ShoutcastStatus.unknown(); a listener, when set, gets the tags instead.
     */
    abstract static class FileTags<P> extends MetadataTask<P> {
        TrackInfoListener listener;
        private TrackInfo info;

        FileTags(MetadataTaskCallback callback) {
            super(callback);
        }

        /** Points the retriever at the file. */
        abstract void setSource(MediaMetadataRetriever retriever, P file) throws IOException;

        @Override
        protected ShoutcastStatus doInBackground(P... files) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    setSource(retriever, files[0]);
                    info = new TrackInfo(retriever);
                } finally {
                    retriever.release();
                }
            } catch (RuntimeException | IOException e) {
                // unreadable file: no tags, info stays null
            }
            return ShoutcastStatus.unknown();
        }

        @Override
        protected void onPostExecute(ShoutcastStatus status) {
            if (listener != null) {
                listener.onTrackInfo(info);
            } else {
                super.onPostExecute(status);
            }
        }
    }
}
