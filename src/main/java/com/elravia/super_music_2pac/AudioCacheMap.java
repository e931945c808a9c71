/*
 * Keeps download entries by track URI and persists them with a fixed binary layout: load reads it,
 * and save writes a side file and renames it over the real one. merge folds in a newer map and
 * deletes audio files that the merge makes obsolete, reporting each delete to the
 * FileDeleteListener. Every setter goes through itemToChange, which creates missing entries, and
 * then through changed, which reports the entry's state.
 */
package com.elravia.super_music_2pac;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the track's URI). The file lives in the app's
 * private files; the downloaded audio files live in the cache folder on external storage. Every
 * change of an entry is told to the status listener. The methods are synchronized, since the
 * saver and updater read and write maps on their worker threads.
 */
public class AudioCacheMap {

    /** Stands for "no map". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told once FileDeleteTask has finished a delete started by merge, with the key, the absolute
     * path and whether the file was removed.
     */
    interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Set from outside the class; while it is null, changes go unreported.
     */
    AudioCacheController.CacheStatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    /**
     * A LinkedHashMap keeps insertion order, so save writes the entries in the order they were
     * first added and a reload keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    /**
     * Reads the entries of the named file of the app's private files. Throws
     * FileNotFoundException when there is no such file; a cancel leaves the entries read so far.
     */
    public void load(Context context, String fileName, CancelToken cancelToken) throws IOException {
        // The layout is an int count, then for each entry the key, the cached flag, the state
        // name, the path and the progress; it must match save field for field.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            int count = in.readInt();
            for (int i = 0; i < count && !cancelToken.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                // A state name that CacheState does not know makes valueOf throw, which ends the
                // load with the entries read so far kept.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.path = in.readUTF();
                item.progress = in.readInt();
                // Only the put is locked, so readers are not held up while the file is read; a key
                // that is already present is replaced.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * Writes the entries to the named file of the app's private files. The file is replaced only
     * when the whole map is written and the save was not cancelled.
     */
    public synchronized void save(Context context, String fileName, CancelToken cancelToken) throws IOException {
        // Writing to a side file first means a failed or cancelled save leaves the previous file
        // intact.
        String partName = fileName + ".part";
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(partName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                // writeUTF cannot take null, so a missing path is stored as an empty string, which
                // getPath treats as no file.
                out.writeUTF(item.path != null ? item.path : "");
                out.writeInt(item.progress);
            }
        }
        File part = context.getFileStreamPath(partName);
        // Cancel is checked only after every entry is written; the side file is then dropped and
        // the old file kept.
        if (cancelToken.isCancelled()) {
            part.delete();
            return;
        }
        // A failed rename is reported as an IOException, and the side file is left in place.
        if (!part.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Cannot write " + fileName);
        }
    }

    /**
     * Takes the entries of the other map, which hold the newer changes. An entry of this map whose
     * file is downloaded is kept when the other's is not; when both are downloaded to different
     * files, this map's file is deleted and the delete listener told.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map's entries are copied under its lock, so the loop walks a snapshot that the
        // other map's writers cannot change. The CacheItem objects themselves are not copied and
        // are shared by both maps afterwards.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                String key = entry.getKey();
                CacheItem mine = items.get(key);
                // Example: if this map has x cached at a.mp3 and the other has x not cached, this
                // entry stays. If both are cached and the other's file is b.mp3, a.mp3 is deleted
                // and the other's entry is taken. If both point at the same file, nothing is
                // deleted. Keys that are missing here or not cached here always take the other's
                // entry.
                if (mine != null && mine.cached) {
                    if (!entry.getValue().cached) {
                        continue;
                    }
                    String path = getPath(key);
                    if (!path.equals(other.getPath(key))) {
                        deleteFile(key, path);
                    }
                }
                items.put(key, entry.getValue());
            }
        }
    }

    /**
     * Hands the delete to FileDeleteTask and passes its result to fileDeleteListener when one is
     * set; with no listener the result is dropped.
     */
    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onDeleteResult(boolean deleted) {
                if (fileDeleteListener != null) {
                    fileDeleteListener.onFileDeleted(key, path, deleted);
                }
            }
        }).execute(path);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The entry of the key, or an empty one that is not in the map. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Changing the item returned for a missing key does not change the map; the setters use
        // itemToChange instead.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * Like the other setters, this creates the entry when it is missing and reports the entry's
     * state, not the changed field.
     */
    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = itemToChange(key);
        item.cached = cached;
        changed(key, item);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = itemToChange(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = itemToChange(key);
        item.progress = progress;
        changed(key, item);
    }

    /**
     * The file of a key's entry; a string that is no key is taken as a path itself. A relative
     * path is resolved in the cache folder.
     */
    public synchronized String getPath(String keyOrPath) {
        // Example: a key whose path is x.mp3 gives the cache folder plus /x.mp3; an absolute path
        // comes back as it is; a key with an empty path gives an empty string.
        CacheItem item = items.get(keyOrPath);
        String path = item != null ? item.path : keyOrPath;
        if (path == null || path.length() <= 0) {
            return "";
        }
        return new File(path).isAbsolute() ? path : new File(getFolder(), path).getPath();
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = itemToChange(key);
        item.path = path;
        changed(key, item);
    }

    /** A file name in the cache folder that stands for the key alone: a hash and its extension. */
    public String createPath(String key) {
        // Example: a URL ending in .mp3 gives 32 hex digits plus .mp3, and a URL with no extension
        // gives the 32 digits alone. %032x pads with leading zeros, so the name always has 32
        // digits.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            String name = String.format("%032x", new BigInteger(1, hash));
            return extension.length() > 0 ? name + "." + extension : name;
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's folder for audio files on external storage. */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elravia.super_music_2pac/files/audio").getPath();
    }

    /**
     * Returns the stored entry; for an unknown key it first stores a blank CacheItem, so a setter
     * always changes a mapped entry.
     */
    private CacheItem itemToChange(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }
}
