package com.soldedex.andapps21;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.soldedex.andapps21.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: one CacheItem per remote uri, in the order they were added. Past its capacity
 * the oldest entry is dropped and its local file deleted, with the result told to the
 * DeleteListener. Every status change is told to the StatusListener. The maps are shared between
 * the service and the saver, loader and updater threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /** Hears the result of a local file the map deleted by itself. */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Downloads go to the app's own folder on external storage, which needs no permission and no
     * Context to find.
     */
    private static final String DIRECTORY = "Android/data/com.soldedex.andapps21/files/audio";

    CacheSnapshot.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            CacheItem item = eldest.getValue();
            if (item.retained && item.fileName != null && item.fileName.length() > 0) {
                File file = new File(getDirectory(), item.fileName);
                boolean success = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(eldest.getKey(), file.getAbsolutePath(), success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public void setStatus(String uri, CacheStatus status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        CacheSnapshot.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /** The saved playback position, or -1 for none. */
    public synchronized int getIndex(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.priority : -1;
    }

    public synchronized void setPriority(String uri, int priority) {
        obtain(uri).priority = priority;
    }

    public void setPriorityAndStatus(String uri, int priority, CacheStatus status) {
        setPriority(uri, priority);
        setStatus(uri, status);
    }

    public synchronized void setRetained(String uri, boolean retained) {
        obtain(uri).retained = retained;
    }

    /** A local file is recorded for the uri; whether it is still on disk is not checked. */
    public synchronized boolean hasLocalFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.retained && item.fileName != null && item.fileName.length() > 0;
    }

    /** The full path of an item's file, given its uri or its path key. */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null && item.fileName != null && item.fileName.length() > 0
                ? item.fileName : key;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /** A fresh local file name, keeping the uri's file extension. */
    public String newPathKey(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String key = UUID.randomUUID().toString();
        return extension != null && extension.length() > 0 ? key + "." + extension : key;
    }

    public synchronized void setPathKey(String uri, String key) {
        obtain(uri).fileName = key;
    }

    /** The path key of the uri's local file, or "" when it has none. */
    public synchronized String getCacheKey(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** Copies the other map's entries into this one; where both hold a uri, the other's wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.status = from.status;
                item.retained = from.retained;
                item.fileName = from.fileName;
                item.priority = from.priority;
                copies.put(entry.getKey(), item);
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /** Writes every entry; read gives the map back. */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.status.name());
            data.writeBoolean(item.retained);
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeInt(item.priority);
        }
        data.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = data.readUTF();
            item.status = CacheStatus.valueOf(data.readUTF());
            item.retained = data.readBoolean();
            item.fileName = data.readUTF();
            item.priority = data.readInt();
            map.items.put(uri, item);
        }
        return map;
    }
}
