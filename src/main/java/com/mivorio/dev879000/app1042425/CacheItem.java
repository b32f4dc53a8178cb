package com.mivorio.dev879000.app1042425;

import java.io.Serializable;

/**
 * One entry of a cache index: the download state of a track, its file and its resume position.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed, so serialized indexes keep loading after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STREAMING, PLAYING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean isCached;
    public String fileName;
    public String path;
    /**
     * AudioService hands this value to MediaPlayer.seekTo, so it is in milliseconds.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
