/*
 * Holds an ordered list of tracks with the index of the one playing, and moves that index with
 * next and previous along either the list's own order or a shuffled order kept beside it. The
 * constructor is private, so instances come from the two nested builders. Loader round-trips a
 * playlist through a JSON file in app storage and reports its progress in a mode field that
 * another thread can cancel. PlaylistExpander assembles one from a screen's string arrays,
 * fetching podcast feeds over HTTP into episode items. A shared Random, made on first need, drives
 * every shuffle.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order and repeat / shuffle modes.
 */
public class Playlist {

    /**
     * Only a completed track looks at the repeat mode; a manual next ignores it.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Chooses in playOrder between the list's own order and shuffleOrder.
     */
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistSource {AUTOMATIC}

    /** Why the player moves on: a button press, or the end of the track */
    public enum AdvanceReason {MANUAL, COMPLETED}

    /**
     * Shared by all playlists and created by ensureInitialized; shuffle calls that first, so
     * random is set whenever it is used there.
     */
    private static Random random = null;

    /**
     * Compared by isSameAs; Loader writes it and reads it back as is.
     */
    public String id;
    public String title;
    /** Asset folder of the playlist's bundled tracks */
    public String folder;
    public String defaultArtist;
    public String defaultGenre;
    public String defaultAlbum;
    public String defaultArtwork;
    public String description;
    public String link;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Loader does not write this field, so a playlist that was read starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by Loader.read and PlaylistExpander.build.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getCurrentItem
     * then gives null for an index out of range.
     */
    private int currentIndex = -1;
    /** Play order while shuffling: positions in the order hold item indexes */
    private int[] shuffleOrder = null;

    private Playlist() {
    }

    /**
     * Creates the shared Random once; later calls keep it.
     */
    public static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the playlist's types hold an entry that must be fetched (a podcast feed), so the
     * playlist manager has to EXPAND it.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Pairs types and files by position and stops at the shorter array. A PODCAST entry with
        // an empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.PODCAST.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Indexes out of range, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, not even when currentIndex itself is -1.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match found by isSameTrack, or -1 when there is none.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, so the result is then -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same playlist (same id), whatever its tracks */
    public boolean isSameAs(Playlist other) {
        // Two playlists without ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same tracks in the same places */
    public boolean matches(Playlist other) {
        // Differing counts fail at once, before any track is compared.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A Fisher–Yates shuffle of the list's own order: each step swaps position i with a random j
     * in 0..i, so every order is equally likely. With three items starting at 0,1,2, drawing j=0
     * at i=2 gives 2,1,0, and j=1 at i=1 then keeps it.
     */
    public void shuffle() {
        ensureInitialized();
        int[] order = sequence();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        shuffleOrder = order;
    }

    public boolean hasSameShuffle(Playlist other) {
        // False when this playlist was never shuffled, whatever the other holds.
        return other != null && shuffleOrder != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one built for a different count of items, is rebuilt before use,
            // so its positions cover every item index.
            if (shuffleOrder == null || shuffleOrder.length != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // A fresh 0..n-1 array on each call.
        return sequence();
    }

    /** The list's own order: 0, 1, 2, ... */
    private int[] sequence() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * A linear search that returns -1 when the index is absent; next and previous treat that as
     * before the first position.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index to the next track in play order. A finished track (COMPLETED)
     * stays with ONE_TRACK, wraps to the first with ALL_TRACKS and stops at the end with OFF; a
     * button press (MANUAL) always moves and wraps.
     *
     * @return true when there is a current track to play
     */
    public boolean next(AdvanceReason reason) {
        // An empty list gives false and leaves currentIndex untouched.
        if (items.isEmpty()) {
            return false;
        }
        // Replays the same track: currentIndex stays and true tells the caller to play it again.
        // Without a valid index this falls through to the normal advance.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = playOrder();
        // With no current track (-1), positionOf gives -1, so pos is 0 and play starts at the
        // first track in play order.
        int pos = positionOf(order, currentIndex) + 1;
        if (pos >= order.length) {
            // Past the end, a completed track with repeat OFF stops and leaves currentIndex on the
            // last track. Every other case wraps to position 0; for example, with three tracks in
            // sequence and current 2, COMPLETED under ALL_TRACKS gives 0.
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            pos = 0;
        }
        // Maps the position back to an item index through the order.
        currentIndex = order[pos];
        return true;
    }

    /**
     * Moves the current index to the previous track in play order, wrapping to the last.
     *
     * @return true when there is a current track to play
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] order = playOrder();
        int pos = positionOf(order, currentIndex);
        // No current track (-1) and the first position both wrap to the last position. With order
        // 2,0,1 and current 0, at position 1, the new index is 2.
        currentIndex = order[pos <= 0 ? order.length - 1 : pos - 1];
        return true;
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files dir.
     */
    public static class Loader {

        /**
         * A read runs READING, then PARSING, then DONE or FAILED; a write runs WRITING, then DONE.
         * Once a read is CANCELLED it keeps that mode.
         */
        public enum LoadMode {IDLE, READING, PARSING, WRITING, DONE, FAILED, CANCELLED}

        /** Set to CANCELLED from another thread to stop a read */
        public volatile LoadMode mode = LoadMode.IDLE;
        /** Time the file was written (ms) */
        public long lastModified = 0;
        /**
         * Set by the constructor for writing, or by a successful read; write needs it set.
         */
        private Playlist playlist = null;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return mode == LoadMode.READING;
        }

        public boolean isParsing() {
            return mode == LoadMode.PARSING;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        /**
         * Refuses any change once cancelled, so a read cannot replace a cancel with DONE or
         * FAILED. It returns false then, so the caller stops.
         */
        private boolean setMode(LoadMode newMode) {
            if (mode == LoadMode.CANCELLED) {
                return false;
            }
            mode = newMode;
            return true;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves the loader failed.
         */
        public void read(Context context, String fileName) throws IOException {
            // A loader that is already cancelled does nothing.
            if (!setMode(LoadMode.READING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            // Opened before the try, so a failed open throws straight to the caller and leaves the
            // mode at READING.
            InputStream in = openInput(context, fileName);
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    // Checked after each chunk of up to 4096 chars. Returning inside the try still
                    // closes the stream through finally, and the mode stays CANCELLED.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancel that arrives between reading and parsing also ends the read here.
            if (!setMode(LoadMode.PARSING)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                Playlist list = new Playlist();
                // Optional fields fall back to null. Android's JSONObject.put drops a null value,
                // so a field that was null when written comes back as null here.
                list.id = json.optString("id", null);
                list.title = json.optString("title", null);
                list.folder = json.optString("folder", null);
                list.defaultArtist = json.optString("defaultArtist", null);
                list.defaultGenre = json.optString("defaultGenre", null);
                list.defaultAlbum = json.optString("defaultAlbum", null);
                list.defaultArtwork = json.optString("defaultArtwork", null);
                list.description = json.optString("description", null);
                list.link = json.optString("link", null);
                // Required: a missing key throws JSONException and an unknown name throws
                // IllegalArgumentException, and both are caught below as FAILED.
                list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Each item's type is required in the same way; its other fields are optional.
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    list.items.add(item);
                }
                // Stored without a check against the item count; getCurrentItem gives null for an
                // index out of range.
                list.currentIndex = json.optInt("currentIndex", -1);
                lastModified = json.getLong("lastModified");
                // The parsed playlist replaces the held one only after every field has parsed, so
                // a failed read keeps the earlier one.
                playlist = list;
                setMode(LoadMode.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setMode(LoadMode.FAILED);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            // Sets the mode directly, not through setMode, so a write goes ahead even after a
            // cancel.
            mode = LoadMode.WRITING;
            // The same time goes into the file and stays in lastModified, so reading this file
            // back gives the same value.
            lastModified = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("defaultArtist", playlist.defaultArtist);
                json.put("defaultGenre", playlist.defaultGenre);
                json.put("defaultAlbum", playlist.defaultAlbum);
                json.put("defaultArtwork", playlist.defaultArtwork);
                json.put("description", playlist.description);
                json.put("link", playlist.link);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // The shuffle order is not written, so a SHUFFLE playlist that is read back gets a
                // new order on its first move, through playOrder.
                json.put("currentIndex", playlist.currentIndex);
                json.put("lastModified", lastModified);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("uri", item.uri);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                text = json.toString();
            } catch (JSONException e) {
                // A serialising error reaches the caller as an IOException, with the mode FAILED.
                mode = LoadMode.FAILED;
                throw new IOException(e);
            }
            OutputStream out;
            try {
                // MODE_PRIVATE replaces any earlier file of that name.
                out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            } catch (IllegalArgumentException e) {
                // A name with a path separator
                throw new IOException(e);
            }
            try {
                // Written as UTF-8, the encoding read decodes with.
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            mode = LoadMode.DONE;
        }

        private static InputStream openInput(Context context, String fileName) throws IOException {
            try {
                // openFileInput throws FileNotFoundException for a missing file, which reaches
                // read's caller.
                return context.openFileInput(fileName);
            } catch (IllegalArgumentException e) {
                // A name with a path separator
                throw new IOException(e);
            }
        }

        /** The playlist that was read, or null */
        public Playlist toPlaylist(Context context) {
            // Returns the playlist given for writing or the last one read successfully.
            return playlist;
        }
    }

    /**
     * Builds a playlist from a screen's four string arrays (files, titles, descriptions, types).
     * A PODCAST entry is fetched (RSS over http) and expanded into its episodes by addTracks;
     * fromResources, used on the main thread, adds only the fixed entries.
     */
    public static class PlaylistExpander {

        /**
         * Used both for connecting and for each read of a feed.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        /** "folder/name": becomes the playlist id, its part before the last '/' the folder */
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String defaultArtist;
        public String defaultGenre;
        public String defaultAlbum;
        public String defaultArtwork;
        public String description;
        public String link;

        private String id = null;
        /**
         * Set by the second constructor. With the first, build falls back to path for the id, and
         * the title comes from the activity.
         */
        private String title = null;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * True until addTracks starts. These flags are volatile, so another thread polling
         * isPending, isRunning or isCancelled sees each change.
         */
        private volatile boolean pending = true;
        private volatile boolean running = false;
        private volatile boolean cancelled = false;
        /**
         * Set by a failed fetch; it stops the loop in add and makes build return null.
         */
        private boolean failed = false;

        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                // Other contexts leave the title null.
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Stops add before its next entry and fetchFeed before its next XML event; build then
            // returns null.
            cancelled = true;
        }

        /** Adds the fixed entries of the four array resources; feeds are left to the manager */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            // With fetch false, PODCAST entries are skipped and all others are added.
            add(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId), false);
            return this;
        }

        /** Adds every entry, fetching the feeds (network: not on the main thread) */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // During the call isPending is false and isRunning is true; afterwards both are false.
            pending = false;
            running = true;
            try {
                add(files, titles, descriptions, types, true);
            } finally {
                // Cleared even when add throws, for example on an unknown type name.
                running = false;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch) {
            // Walks the entries by their position in files, so titles, descriptions and types must
            // be at least as long. It stops before the next entry once cancelled or once a feed
            // has failed.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                // An unknown type name throws IllegalArgumentException out of add.
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type != AudioItem.Type.PODCAST) {
                    addItem(titles[i], files[i], descriptions[i], type);
                } else if (fetch) {
                    fetchFeed(files[i]);
                }
            }
        }

        private void addItem(String title, String uri, String description, AudioItem.Type type) {
            AudioItem item = new AudioItem(title, uri, description, type);
            // Artist and album are copied from the defaults as they stand at this call, so set
            // those fields before adding tracks.
            item.artist = defaultArtist;
            item.album = defaultAlbum;
            items.add(item);
        }

        /** Adds a feed's episodes (items with an enclosure); a failed fetch fails the expansion */
        private void fetchFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                // Any status other than 200 fails the whole expansion, not just this feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failed = true;
                    return;
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect it from the document.
                    parser.setInput(in, null);
                    String itemTitle = null, itemDescription = null, enclosure = null;
                    boolean inItem = false;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(name)) {
                                inItem = true;
                                // Each <item> starts clean, so an episode without its own title or
                                // description gets null rather than the previous episode's.
                                itemTitle = itemDescription = enclosure = null;
                            } else if (inItem && "title".equals(name)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, which the next() below then steps past.
                                itemTitle = parser.nextText();
                            } else if (inItem && "description".equals(name)) {
                                itemDescription = parser.nextText();
                            } else if (inItem && "enclosure".equals(name)) {
                                // Only the enclosure's url attribute is kept.
                                enclosure = parser.getAttributeValue(null, "url");
                            } else if (!inItem && "url".equals(name) && defaultArtwork == null) {
                                // The channel's image, when the playlist names no artwork
                                defaultArtwork = parser.nextText();
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            inItem = false;
                            // Episodes without an enclosure are dropped. Each kept one is added as
                            // a REMOTE item, in feed order.
                            if (enclosure != null) {
                                addItem(itemTitle, enclosure, itemDescription, AudioItem.Type.REMOTE);
                            }
                        }
                        event = parser.next();
                    }
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A network or parse error at any point, mid-feed included, fails the expansion.
                // Episodes already added stay in items, but build returns null.
                failed = true;
            } finally {
                if (connection != null) {
                    // Disconnects on every path: success, a bad status or an exception.
                    connection.disconnect();
                }
            }
        }

        /** The playlist, or null when a feed could not be fetched or the expansion was cancelled */
        public Playlist build() {
            // Nothing is built after a failure or a cancel, even when some items were added.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : path;
            playlist.title = title;
            // No '/' at all, or only one at position 0, leaves folder null. "rock/mix" gives
            // folder "rock", and "a/b/c" gives "a/b".
            if (playlist.id != null && playlist.id.lastIndexOf('/') > 0) {
                playlist.folder = playlist.id.substring(0, playlist.id.lastIndexOf('/'));
            }
            playlist.defaultArtist = defaultArtist;
            playlist.defaultGenre = defaultGenre;
            playlist.defaultAlbum = defaultAlbum;
            playlist.defaultArtwork = defaultArtwork;
            playlist.description = description;
            playlist.link = link;
            // A null mode keeps the Playlist default, OFF for repeat and SEQUENTIAL for shuffle.
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            // Copies the item references, so building twice gives two playlists over the same
            // AudioItem objects.
            playlist.items.addAll(items);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffled now, so the first next already follows the random order.
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
