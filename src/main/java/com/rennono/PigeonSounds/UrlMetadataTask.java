package com.rennono.PigeonSounds;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a sound file given by URI (a URL or a local path).
 */
final class UrlMetadataTask extends MetadataTask.FileTags<String> {
    UrlMetadataTask(MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri);
    }
}
