package com.rennono.PigeonSounds;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a sound file: title, artist, album and year, each null when the file lacks it.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
