package com.rennono.PigeonSounds;

import android.os.Environment;

/**
 * Says when the audio cache may download or delete files: its directory is on external storage,
 * so only while that storage is mounted writable.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    public static boolean allowsDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // queued downloads are resumed whenever downloading is possible
    public static boolean allowsAutoDownload() {
        return allowsDownload();
    }
}
