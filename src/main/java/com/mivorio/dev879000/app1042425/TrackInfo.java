package com.mivorio.dev879000.app1042425;

/**
 * What a track-info task found: a stream's figures from its 7.html, or a file's title and bitrate.
 * empty() is the single "nothing found" value; the screens compare it by identity.
 */
public class TrackInfo {
    /**
     * Every empty() result is this object; callers must not set its figures, or every empty result
     * changes.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String streamTitle;
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public TrackInfo(String streamTitle) {
        // A null title becomes "", so getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
