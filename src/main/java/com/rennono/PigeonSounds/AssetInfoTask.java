package com.rennono.PigeonSounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound bundled in assets, given its open AssetFileDescriptor (closed here).
 */
final class AssetInfoTask extends MetadataTask.FileTags<AssetFileDescriptor> {
    AssetInfoTask(MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) throws IOException {
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            file.close();
        }
    }
}
