package com.telretra.tigrignaaudiobible;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AudioCacheMap
 *
 * The cache entries of one cache file: audio URI (key) -> CacheItem {saved, filePath, state, progress}.
 * Past its capacity the least recently used entry is dropped and its file deleted. Downloaded
 * files live in the "audio_cache" folder of the app's external files dir (internal files dir when
 * external storage is unavailable). The map is written to and read from a cache file by
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Its methods may be called from
 * several threads.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDelete(String fromUri, String path, boolean success);
    }

    // The "no cache" value
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY_NAME = "audio_cache";
    private static final int FILE_VERSION = 1;

    // Application context for the cache directory, set by init (AudioCacheService.onCreate)
    private static Context appContext;

    // Told when an entry is dropped past capacity and its file deleted
    public volatile CacheDeleteListener deleteListener;
    // Told when the state of an entry changes
    public volatile StatusListener statusListener;

    private final int capacity;
    // Access order, so the eldest entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * True when the key has a saved (downloaded) file.
     */
    public synchronized boolean hasFile(String key) {
        CacheItem item = entries.get(key);
        return item != null && item.saved;
    }

    /**
     * A copy of the key's entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.DownloadState getState(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.state : CacheItem.DownloadState.NONE;
    }

    public synchronized void setState(String key, CacheItem.DownloadState state) {
        CacheItem item = obtain(key);
        boolean changed = item.state != state;
        item.state = state;
        if (changed) notifyStatus(key, state);
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    /**
     * The saved playback position in ms, -1 when there is none.
     */
    public synchronized int getProgress(String key) {
        CacheItem item = entries.get(key);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.DownloadState state) {
        obtain(key).progress = progress;
        setState(key, state);
    }

    /**
     * The path set for the key, or else the file named after the key's last path segment in
     * the cache directory. A path in the cache directory given as key gives itself back.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = entries.get(key);
        if (item != null && item.filePath != null && item.filePath.length() > 0) {
            return item.filePath;
        }
        return getTempPath(key);
    }

    /**
     * The key's file name in the other storage folder: the internal files dir when the cache is
     * on external storage, and the external files dir when it is internal.
     */
    public String getAlternatePath(String key) {
        String name = new File(getFilePath(key)).getName();
        File internal = new File(appContext.getFilesDir(), DIRECTORY_NAME);
        File alternate = internal;
        if (internal.getPath().equals(getDirectory())) {
            File external = appContext.getExternalFilesDir(null);
            if (external != null) alternate = new File(external, DIRECTORY_NAME);
        }
        return new File(alternate, name).getPath();
    }

    /**
     * The path a download of the key is written to. The file keeps it once downloaded (nothing
     * renames it), so it is the cache file's own name in the cache directory.
     */
    public String getTempPath(String key) {
        return new File(getDirectory(), getFileName(key)).getPath();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    /**
     * The cache folder: "audio_cache" in the external files dir, or in the internal files dir
     * when external storage is unavailable.
     */
    public String getDirectory() {
        File base = null;
        if (FileUtils.isExternalStorageAvailable()) base = appContext.getExternalFilesDir(null);
        if (base == null) base = appContext.getFilesDir();
        return new File(base, DIRECTORY_NAME).getPath();
    }

    /**
     * Merges the entries of another map, whose data is the more recent. Keys absent here are
     * copied. For keys present in both, the other map's state and position are taken unless they
     * are NONE / -1, and its file is taken when it is saved or this entry is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = entries.get(entry.getKey());
                if (mine == null) {
                    entries.put(entry.getKey(), theirs);
                    evictPastCapacity();
                    continue;
                }
                if (theirs.state != CacheItem.DownloadState.NONE) mine.state = theirs.state;
                if (theirs.progress >= 0) mine.progress = theirs.progress;
                if (theirs.saved || !mine.saved) {
                    mine.saved = theirs.saved;
                    if (theirs.filePath != null && theirs.filePath.length() > 0) mine.filePath = theirs.filePath;
                }
            }
        }
    }

    /**
     * Writes the entries to the cache file of that name in the app's files dir.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            write(out);
        } finally {
            out.close();
        }
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath != null ? item.filePath : "");
            out.writeBoolean(item.saved);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Reads the entries of a cache file written by save into this map (FileNotFoundException when
     * there is none).
     */
    public synchronized void load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(fileName))));
        try {
            read(in);
        } finally {
            in.close();
        }
    }

    private void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            String path = in.readUTF();
            boolean saved = in.readBoolean();
            String stateName = in.readUTF();
            int progress = in.readInt();
            CacheItem.DownloadState state;
            try {
                state = CacheItem.DownloadState.valueOf(stateName);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state " + stateName);
            }
            entries.put(key, new CacheItem(saved, path, state, progress));
        }
    }

    // The key's entry, added when absent (dropping the least recently used ones past capacity).
    private CacheItem obtain(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
            evictPastCapacity();
        }
        return item;
    }

    private void evictPastCapacity() {
        Iterator<Map.Entry<String, CacheItem>> iterator = entries.entrySet().iterator();
        while (entries.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String path = eldest.getValue().filePath;
            if (path != null && path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) listener.onDelete(eldest.getKey(), path, deleted);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.DownloadState state) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    // The last path segment of a URI or path, without query or fragment.
    private static String getFileName(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) name = Integer.toHexString(key.hashCode());
        return name;
    }
}
