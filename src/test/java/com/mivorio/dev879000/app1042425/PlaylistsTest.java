/*
 * Tests the playlist managers of three screens and the Playlist model. setUp clears each manager's
 * static list, registers one receiver per screen that records every manager broadcast in order,
 * and serves stubs/content through ContentServer. Tests either open a screen or start LOAD,
 * EXPAND, SAVE and CANCEL intents, run AppHost, and compare the broadcasts, the screen's list
 * titles and the saved file. results() clears the recorded broadcasts, so each comparison sees
 * only the broadcasts since the previous call. Other tests build, advance, shuffle, write and read
 * Playlist objects directly.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Playlists: the screens' lists, the three managers' LOAD / EXPAND / SAVE / CANCEL, the model's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Prefix of every manager action, broadcast and manager class name.
     */
    private static final String P = "com.mivorio.dev879000.app1042425.";
    /**
     * Prefix of the extra keys that all three managers share.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Each name is both a segment of its manager's actions and broadcasts and the prefix of its
     * manager's class name.
     */
    private static final String[] SCREENS = {"Audio601718", "Audio601723", "Audio601724"};
    /**
     * File in the app's files directory that loads read, expansions with saving write, and
     * writeSaved prepares.
     */
    private static final String FILE = "Audio601723_playlist.json";
    /**
     * Titles the expandable screen gets by expanding its list from the content under
     * stubs/content.
     */
    private static final String EPISODES = "Episode 1, Episode 2, Mivorio Live";
    /**
     * A day is 24 hours, 86400000 ms, the age limit the load tests probe.
     */
    private static final long HOUR = 3600000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ContentServer server;
    /**
     * Volatile because the feed host's handler thread reads the latches the test thread replaces
     * for each screen.
     */
    private volatile CountDownLatch asked, release;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        for (String m : SCREENS) {
            // Passing null clears the manager's static list, so no test starts with a list left by
            // another.
            setBase(m, null);
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // Broadcast actions end in a dot and the name, which is how results() cuts out the
                // name.
                filter.addAction(P + m + ".PlaylistManager.broadcast." + b);
            }
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        }
        // The cancel test later points http.proxyPort at its own host instead, and the error test
        // replaces this server with one over an empty folder.
        server = new ContentServer(new File("stubs/content"));
        server.useAsProxy();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fixedScreenBuildsItsListFromResources() throws Exception {
        Activity screen = open(Audio601718.class).get();
        assertEquals("Track 1, Track 2, Track 3", titles(screen));
        // The fixed screen builds its list from resources without sending any broadcast, and its
        // manager's status stays UNKNOWN.
        assertEquals("", results());
        assertEquals(PlaylistStatus.UNKNOWN, Audio601718_PlaylistManager.getStatus(screen));
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertTrue(adapter.getItem(i).isAsset());
            // open throws if the file is missing, so every item names an asset that exists under
            // the screen's folder.
            context.getAssets().open("Audio601718/" + adapter.getItem(i).uri).close();
        }
    }

    @Test
    public void expandableScreenLoadsItsFileOrExpandsAndSavesIt() throws Exception {
        ActivityController<Audio601723> screen = open(Audio601723.class);
        // With no saved file the load reports NOT_FOUND, then the list is expanded and saved.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", results());
        assertEquals(EPISODES, titles(screen.get()));
        assertEquals(EPISODES, savedTitles());
        close(screen);

        // A file 23 hours old is loaded and then saved again.
        writeSaved("Saved episode", 23 * HOUR);
        screen = open(Audio601723.class);
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", results());
        assertEquals("Saved episode", titles(screen.get()));
        close(screen);

        // At 25 hours the file is rejected as STALE and the list is expanded again.
        writeSaved("Saved episode", 25 * HOUR);
        screen = open(Audio601723.class);
        assertEquals("PLAYLIST_NOT_LOADED:STALE PLAYLIST_EXPANDED PLAYLIST_SAVED", results());
        assertEquals(EPISODES, titles(screen.get()));
        assertEquals(EPISODES, savedTitles());
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        writeSaved("Saved episode", HOUR);
        ActivityController<Audio601723> screen = open(Audio601723.class);
        assertEquals("Saved episode", titles(screen.get()));
        results();
        // Refresh expands and saves even though a fresh file had loaded.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        AppHost.run();
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", results());
        assertEquals(EPISODES, titles(screen.get()));
        assertEquals(EPISODES, savedTitles());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelStopsAnExpansionAndALoad() throws Exception {
        writeSaved("Saved episode", HOUR);
        Activity screen = open(Audio601723.class).get();
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", results());
        // A feed host that answers only when released, so the CANCEL comes while the expansion runs
        HttpServer feedHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        feedHost.createContext("/", exchange -> {
            // Signals the test that the expansion has reached the feed request.
            asked.countDown();
            try {
                // Holds the answer until the test releases it, or for at most 10 s.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] feed = Files.readAllBytes(new File("stubs/content/Audio601723/feed.xml").toPath());
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        feedHost.start();
        // Sends the expansion's HTTP requests to the feed host.
        System.setProperty("http.proxyPort", String.valueOf(feedHost.getAddress().getPort()));
        for (String m : SCREENS) {
            setBase(m, list("Base"));
            // Fresh latches for each screen, since each round blocks one request.
            asked = new CountDownLatch(1);
            release = new CountDownLatch(1);
            // The manager is built directly so that the three commands, with start ids 1 to 3, go
            // to one instance in order.
            ServiceController<? extends Service> manager = Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(P + m + "_PlaylistManager")).create();
            manager.withIntent(expand(m)).startCommand(0, 1);
            // LOAD and CANCEL are sent only once the expansion is waiting on the feed, so the
            // CANCEL meets a running expansion and a queued load.
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            manager.withIntent(load(m, 0L)).startCommand(0, 2);
            manager.withIntent(action(m, "CANCEL")).startCommand(0, 3);
            release.countDown();
            AppHost.run();
            // Both end in an ERROR broadcast: the expansion with CANCELLED_EXPANDING, the load
            // with CANCELLED_LOADING.
            assertEquals(m, "ERROR:CANCELLED_EXPANDING ERROR:CANCELLED_LOADING", results());
            manager.destroy();
        }
        feedHost.stop(0);
        // Neither the open screen's list nor the saved file was changed by the cancelled work.
        assertEquals("Saved episode", titles(screen));
        assertEquals("Saved episode", savedTitles());
    }

    @Test
    public void errorsEndInTheErrorBroadcastWithTheirStatus() throws Exception {
        server.stop();
        // Serving an empty folder makes every feed fetch fail, so expansions end in
        // ERROR_EXPANDING and nothing is saved.
        server = new ContentServer(tmp.getRoot());
        server.useAsProxy();
        ActivityController<Audio601723> screen = open(Audio601723.class);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND ERROR:ERROR_EXPANDING", results());
        // The error broadcast names the list it failed on by its id.
        assertEquals("Audio601723/playlist_1042425_879000_601723", last.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("", titles(screen.get()));
        assertFalse(new File(context.getFilesDir(), FILE).exists());
        for (String m : SCREENS) {
            setBase(m, null);
            assertEquals(m, "ERROR:ERROR_LOADING ERROR:ERROR_EXPANDING",
                    run(action(m, "LOAD").putExtra(X + "FILENAME", ""), expand(m)));
            setBase(m, list("Base"));
            assertEquals(m, "ERROR:ERROR_SAVING ERROR:ERROR_EXPANDING",
                    run(action(m, "SAVE").putExtra(X + "FILENAME", "bad/name.json"), expand(m)));
            // A file that is no playlist is a load error, not a load that never ends; the open
            // Audio601723 screen then expands its list.
            Files.write(new File(context.getFilesDir(), FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
            assertTrue(m, run(load(m, 0L)).startsWith("PLAYLIST_NOT_LOADED:ERROR_LOADING"));
        }
    }

    @Test
    public void maxAgeAcceptsOnlyFilesUpToADayOldUnlessZero() throws Exception {
        for (String m : SCREENS) {
            writeSaved("Saved episode", 23 * HOUR);
            // A null age leaves the extra out, so the manager's default applies.
            String r = run(load(m, null));
            writeSaved("Saved episode", 25 * HOUR);
            r += " " + run(load(m, null)) + " " + run(load(m, 0L));
            writeSaved("Saved episode", -HOUR);
            r += " " + run(load(m, 86400000L));
            // Traced in order: 23 h with the default loads, 25 h with the default is STALE, 25 h
            // with a limit of 0 loads, and a file dated an hour ahead with a one-day limit is
            // STALE.
            assertEquals(m, "PLAYLIST_LOADED PLAYLIST_NOT_LOADED:STALE PLAYLIST_LOADED PLAYLIST_NOT_LOADED:STALE", r);
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // A three-track list built from the fixed screen's resources.
        Playlist p = new Playlist.PlaylistExpander("Audio601718/list", "Tracks").fromResources(context,
                R.array.Audio601718_track_files, R.array.Audio601718_track_titles,
                R.array.Audio601718_track_descriptions, R.array.Audio601718_track_types).build();
        // Play order of the three items: plain in round 0, a shuffled permutation in round 1.
        int[] order = {0, 1, 2};
        for (int round = 0; round < 2; round++) {
            p.setCurrentIndex(order[2]);
            p.repeatMode = Playlist.RepeatMode.OFF;
            // With repeat off a completed last track does not advance, yet a manual next wraps to
            // the first.
            assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
            assertEquals(order[2], p.getCurrentIndex());
            assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
            assertEquals(order[0], p.getCurrentIndex());
            p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            // Repeating one track keeps the index on completion, and previous from the first item
            // wraps to the last.
            assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
            assertEquals(order[0], p.getCurrentIndex());
            assertTrue(p.previous());
            assertEquals(order[2], p.getCurrentIndex());
            p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // With repeat-all a completion wraps from last to first, then goes on to the second;
            // previous goes back.
            assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
            assertEquals(order[0], p.getCurrentIndex());
            assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
            assertEquals(order[1], p.getCurrentIndex());
            assertTrue(p.previous());
            assertEquals(order[0], p.getCurrentIndex());

            // Shuffle: the play order is a fixed permutation, other than the sequence
            p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Reshuffles up to 50 times until the order no longer starts with 0 then 1, so round 1
            // runs on a non-plain order.
            for (int i = 0; i < 50 && order[0] == 0 && order[1] == 1; i++) {
                p.shuffle();
                // Index -1 makes the first next land on the first item of the play order.
                p.setCurrentIndex(-1);
                for (int k = 0; k < 3; k++) {
                    p.next(Playlist.AdvanceReason.MANUAL);
                    order[k] = p.getCurrentIndex();
                }
            }
            // A sum of 3 with three distinct values in 0..2 means the order is a permutation of 0,
            // 1, 2.
            assertEquals(3, order[0] + order[1] + order[2]);
            assertTrue(order[0] != order[1] && order[1] != order[2] && order[0] != order[2] && !(order[0] == 0 && order[1] == 1));
        }
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio601723/list", "Podcast");
        e.defaultArtist = "Artist";
        e.defaultAlbum = "Album";
        e.defaultGenre = "Genre";
        e.defaultArtwork = "http://content.mivorio.test/a.png";
        e.description = "About";
        e.link = "http://content.mivorio.test/";
        e.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        e.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The arrays are parallel: files, titles, descriptions and track types, one entry per
        // track.
        Playlist p = e.addTracks(new String[]{"http://content.mivorio.test/a.wav", "http://content.mivorio.test/live"},
                new String[]{"A", "Live"}, new String[]{"First", "Stream"}, new String[]{"REMOTE", "STREAM"}).build();
        p.setCurrentIndex(1);
        Playlist.Loader writer = new Playlist.Loader(p);
        writer.write(context, "list.json");
        Playlist.Loader reader = new Playlist.Loader();
        reader.read(context, "list.json");
        Playlist q = reader.toPlaylist(context);
        assertTrue(q.matches(p) && q.isSameAs(p));
        // Reading gives back the modification time that writing stored.
        assertEquals(writer.lastModified, reader.lastModified);
        // The expected folder is the part of the id before the slash, "Audio601723" from
        // "Audio601723/list"; the current index 1 survives the round trip too.
        assertEquals("Podcast Audio601723 Artist Album Genre http://content.mivorio.test/a.png About http://content.mivorio.test/ ALL_TRACKS SHUFFLE 1",
                q.title + " " + q.folder + " " + q.defaultArtist + " " + q.defaultAlbum + " " + q.defaultGenre + " "
                        + q.defaultArtwork + " " + q.description + " " + q.link + " " + q.repeatMode + " " + q.shuffleMode
                        + " " + q.getCurrentIndex());
        // An item with no artist or album of its own gets the defaults, and a STREAM track counts
        // as a live stream.
        assertEquals("First Artist Album true", q.getItem(0).description + " " + q.getItem(0).artist + " "
                + q.getItem(0).album + " " + q.getItem(1).type.isLiveStream());

        Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "<html/>".getBytes(StandardCharsets.UTF_8));
        reader = new Playlist.Loader();
        reader.read(context, "bad.json");
        // Content that is not a playlist marks the reader failed and yields no playlist, while a
        // missing file throws.
        assertTrue(reader.hasFailed());
        assertNull(reader.toPlaylist(context));
        try {
            new Playlist.Loader().read(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    private static void setBase(String m, Playlist playlist) {
        if (m.equals("Audio601718")) {
            Audio601718_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (m.equals("Audio601723")) {
            Audio601723_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            // The third manager holds its list through setLoadedPlaylist rather than
            // setCurrentPlaylist.
            Audio601724_PlaylistManager.setLoadedPlaylist(playlist);
        }
    }

    private Intent action(String m, String action) {
        // The explicit class name sends the intent to that screen's manager.
        return new Intent(P + m + ".PlaylistManager.action." + action).setClassName(context, P + m + "_PlaylistManager");
    }

    private Intent load(String m, Long maxAge) {
        Intent intent = action(m, "LOAD").putExtra(X + "FILENAME", FILE);
        // A null age leaves the extra out so the manager's default limit applies.
        return maxAge == null ? intent : intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge.longValue());
    }

    private Intent expand(String m) {
        // Every manager gets the expandable screen's resource arrays and saves the result to FILE.
        return action(m, "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio601723_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio601723_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio601723_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio601723_track_types)
                .putExtra(X + "FILENAME", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intents, runs the services and returns the managers' broadcasts (action:status). */
    private String run(Intent... intents) {
        for (Intent intent : intents) {
            context.startService(intent);
        }
        AppHost.run();
        return results();
    }

    private String results() {
        StringBuilder s = new StringBuilder();
        for (Intent i : broadcasts) {
            String a = i.getAction();
            // Keeps only the action's last segment, so an ERROR broadcast with status
            // CANCELLED_LOADING reads "ERROR:CANCELLED_LOADING".
            s.append(s.length() > 0 ? " " : "").append(a.substring(a.lastIndexOf('.') + 1));
            if (i.hasExtra(X + "STATUS")) {
                s.append(':').append(i.getStringExtra(X + "STATUS"));
            }
        }
        // Clearing here means the next call reports only newer broadcasts.
        broadcasts.clear();
        return s.toString();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Clears first so the result holds only what this opening broadcast.
        broadcasts.clear();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        AppHost.run();
        return controller;
    }

    private void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        AppHost.run();
        broadcasts.clear();
    }

    private static String titles(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        StringBuilder s = new StringBuilder();
        // A screen with no adapter yields "", as after a failed expansion.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            s.append(i > 0 ? ", " : "").append(adapter.getItem(i).title);
        }
        return s.toString();
    }

    private static Playlist list(String title) {
        // The id is the expandable screen's list id, the one the error broadcast reports.
        return new Playlist.PlaylistExpander("Audio601723/playlist_1042425_879000_601723", "Podcast")
                .addTracks(new String[]{"http://content.mivorio.test/Audio601723/episode1.wav"},
                        new String[]{title}, new String[]{""}, new String[]{"REMOTE"}).build();
    }

    /** Writes FILE holding one track, dated age ms ago. */
    private void writeSaved(String title, long age) throws Exception {
        new Playlist.Loader(list(title)).write(context, FILE);
        File file = new File(context.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the stored modification time back by age; a negative age dates the file in the
        // future.
        json.put("lastModified", json.getLong("lastModified") - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String savedTitles() throws Exception {
        Playlist.Loader loader = new Playlist.Loader();
        loader.read(context, FILE);
        Playlist p = loader.toPlaylist(context);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            s.append(i > 0 ? ", " : "").append(p.getItem(i).title);
        }
        return s.toString();
    }
}
