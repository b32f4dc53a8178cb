package com.mivorio.dev879000.app1042425;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type names are the values of the playlists' track_types arrays.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A file bundled in the assets, under the playlist folder; uri is the file name */
        ASSET,
        /** A remote file (http url) that can be streamed or downloaded */
        REMOTE,
        /** A live stream (http url) */
        STREAM,
        /** A podcast feed (http url of an RSS document), expanded into its episodes */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        // REMOTE rather than null, because writeToParcel writes type.name() and would throw on a
        // null type.
        return new AudioItem(null, null, null, Type.REMOTE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    private boolean isRemote() {
        // Judged by the uri's scheme alone, so a STREAM or PODCAST item with an http(s) uri counts
        // as remote too.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return !isAsset() && isRemote();
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    /**
     * Type, uri and title decide; artist, album, year and description are ignored.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; null and an item do not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel, with type last.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String uri = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Arguments are evaluated left to right, so description is read before the type name,
            // matching the write order.
            AudioItem item = new AudioItem(title, uri, in.readString(), Type.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
