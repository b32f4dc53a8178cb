package com.mivorio.dev879000.app1042425;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index of one cache file: track uri -> CacheItem. It is written to and read from its
 * file whole, by Java serialization (AudioCacheSaver / AudioCacheLoader).
 */
public class AudioCacheMap implements Serializable {
    /**
     * Fixed so that saved index files stay readable while the serialized fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean wasDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Listeners are transient, so a map read from a file has none until they are set again.
     */
    public transient DeleteListener deleteListener;
    // Called on every change of an item; setters that change nothing stay silent.
    public transient CacheStatusTask.StatusListener statusListener;
    /**
     * ConcurrentHashMap takes no null keys or values, which is why find and obtain check for a
     * null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Only items whose uri this map lacks are taken over; an item this map has stays as it is.
    public void merge(AudioCacheMap other) {
        // Each item taken over is reported to statusListener.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
                changed(entry.getKey(), entry.getValue());
            }
        }
    }

    public boolean hasItem(String key) {
        return find(key) != null;
    }

    /**
     * Never null. For an unknown uri this returns a fresh empty item that is not stored, so
     * changes made to it are lost.
     */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // obtain stores a new empty item for an unknown uri. A null key changes nothing.
        CacheItem item = obtain(key);
        if (item != null && item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public void setDownloaded(String key, boolean exists) {
        CacheItem item = obtain(key);
        if (item != null && item.isCached != exists) {
            item.isCached = exists;
            changed(key, item);
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).isCached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    // The item's fileName is the last segment of its path, to be found again in getDirectory().
    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null && !TextUtils.equals(item.path, path)) {
            item.path = path;
            item.fileName = path != null ? new File(path).getName() : null;
            changed(key, item);
        }
    }

    // The URL's hash goes before its file name, so two URLs with the same file name get files apart.
    public String makePath(String url) {
        // toHexString is unsigned. For example, a hashCode of -1 and a URL ending in song.mp3 give
        // "ffffffff_song.mp3" under getDirectory().
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null)).getPath();
    }

    public String getDirectory() {
        // This needs ConnectionState.context, which AudioCacheLoader.onCreate sets.
        return new File(ConnectionState.context.getExternalCacheDir(), "audio").getPath();
    }

    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    private CacheItem obtain(String key) {
        CacheItem item = find(key);
        if (item == null && key != null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // Read once into a local, so a listener cleared between the check and the call cannot
        // cause a null dereference.
        CacheStatusTask.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }
}
