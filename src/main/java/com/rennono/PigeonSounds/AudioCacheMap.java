package com.rennono.PigeonSounds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a bounded map from a sound's URI to its CacheItem, least recently used first.
 * An evicted item's file is deleted. Downloaded files live in the app's external cache directory;
 * the map itself is stored in a file of the app's files dir.
 */
public class AudioCacheMap {

    /** Told about files the map deletes by itself, when it evicts an item. */
    public interface FileDeleteCallback {
        void onFileDeleted(String from, String to, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public FileDeleteCallback deleteCallback;
    public StatusListener statusListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            if (item.flagged && item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                boolean success = file.delete() || !file.exists();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /** The audio folder in the app's external cache directory (where Context.getExternalCacheDir() points). */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createDefault();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).flagged;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** Path of a key's file, or of a bare file name in this cache (as isCachedFileAvailable asks). */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /** A new path in the cache directory, named after the URI's last segment, used by no file. */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        String unique = name;
        for (int n = 1; new File(getDirectory(), unique).exists() || isFileNameUsed(unique); n++) {
            unique = n + "_" + name;
        }
        return new File(getDirectory(), unique).getPath();
    }

    private boolean isFileNameUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    public void setPath(String key, String path) {
        String name = new File(path).getName();
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (name.equals(item.fileName)) {
                return;
            }
            item.fileName = name;
        }
        changed(key);
    }

    public void setDownloaded(String key, boolean flag) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.flagged == flag) {
                return;
            }
            item.flagged = flag;
        }
        changed(key);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.progress == progress) {
                return;
            }
            item.progress = progress;
        }
        changed(key);
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Copies every item of another map into this one; the other map's items win. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createDefault();
            items.put(key, item);
        }
        return item;
    }

    // every change of an item is reported, so its owner knows the map needs saving
    private void changed(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, getState(key));
        }
    }

    /** Reads the items stored in a file of the app's files dir; stops early when cancelled. */
    public void load(Context context, String filename, CancellationToken token) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            for (int count = in.readInt(); count > 0 && !token.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.createDefault();
                item.fileName = in.readUTF();
                item.flagged = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /** Writes the items to a file of the app's files dir; a cancelled save leaves the file as it was. */
    public void save(Context context, String filename, CancellationToken token) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = entries();
        String temp = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (token.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.flagged);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (token.isCancelled()) {
            context.deleteFile(temp);
        } else if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }
}
