/*
 * Drives downloads and the audio cache end to end. Rows of Audio601723 are long-pressed and
 * entries picked by group id. AppHost then runs the cache service, the downloader and the player,
 * and the test checks the index, the files on disk, the player and the broadcasts heard. setUp
 * gives each test mounted storage, a connected Wi-Fi network, 60-second media, cleared static
 * index maps, a stub content server used as proxy and a fresh AppHost. One receiver records every
 * cache and downloader result. Some tests swap in their own content root or a slow local HTTP
 * server to reach the error and cancel paths, and the last two call FileDownloader and
 * AudioCacheMap directly.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Downloads and the cache, driven from Audio601723's row menu against the content server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the intent extra keys, as in X + "FROM_URI".
     */
    private static final String X = "com.mivorio.dev879000.app1042425.extra.";
    private static final String EPISODE = "http://content.mivorio.test/Audio601723/episode1.wav";
    private static final String INDEX = "Audio601723_cache.dat";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver got, in arrival order.
     */
    private final List<Intent> heard = new ArrayList<>();
    private ContentServer server;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A connected Wi-Fi network lets downloads go ahead. offlineTryThenDownloadIsSaved clears
        // it for one attempt.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Any source reports 60 s, so downloaded files play without registering media info for
        // each test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The index maps are static and outlive a test.
        for (String name : new String[]{INDEX, "Audio601718_cache.dat", "audio_cache.dat"}) {
            // Includes audio_cache.dat, the shared index that sharedIndexMergedOnce writes.
            AudioCacheService.putCacheMap(name, null);
        }
        server = new ContentServer(new File("stubs/content"));
        server.useAsProxy();
        // Runs before the receiver is registered, because install resets the broadcast manager
        // singleton and would drop an earlier registration.
        AppHost.install();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.AudioCache.broadcast.ERROR");
        for (String result : new String[]{"LOADED", "FILE_NOT_FOUND", "ERROR", "CANCELLED"}) {
            filter.addAction("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast." + result);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        // All of an intent's categories must be in the filter, so this lets broadcasts that carry
        // the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(Class<? extends Activity> type) {
        // Draining right after setup means the work the screen starts while opening has run before
        // its rows are read.
        screen = Robolectric.buildActivity(type).setup().get();
        AppHost.run();
    }

    /** Long-presses a row, clicks the entry of the given group when offered; returns the groups offered. */
    private Set<Integer> menu(int row, int group, boolean run) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // The long click opens the context menu, which Robolectric shows as an AlertDialog whose
        // list items are MenuItems.
        list.getChildAt(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        Set<Integer> groups = new HashSet<>();
        // Stays -1 when no offered entry has the group. Passing -1 therefore just lists the groups
        // and dismisses the menu.
        int clicked = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            int entryGroup = ((MenuItem) entries.getItemAtPosition(i)).getGroupId();
            groups.add(entryGroup);
            if (entryGroup == group) {
                clicked = i;
            }
        }
        if (clicked >= 0) {
            entries.performItemClick(null, clicked, clicked);
        } else {
            dialog.dismiss();
        }
        // With run false the started services stay queued, for tests that start them by hand.
        if (run) {
            AppHost.run();
        }
        return groups;
    }

    private AudioCacheMap index() {
        return AudioCacheService.getCacheMap(INDEX);
    }

    /**
     * One "action value" line per intent, with "null" for a missing extra. Used for substring
     * checks and as a readable failure message.
     */
    private static String extras(List<Intent> intents, String key) {
        StringBuilder out = new StringBuilder();
        for (Intent intent : intents) {
            out.append(intent.getAction()).append(' ').append(intent.getStringExtra(key)).append('\n');
        }
        return out.toString();
    }

    @Test
    public void downloadTrack() throws Exception {
        open(Audio601723.class);
        assertTrue(menu(0, 12, true).contains(12));
        // The index says where the file went, and comparing its bytes with the stub proves the
        // whole body was written.
        File file = new File(index().getPath(EPISODE));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/Audio601723/episode1.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, index().getState(EPISODE));
        assertTrue(menu(0, -1, false).contains(19));
        // The finished download is saved in the screen's index file.
        assertTrue(AudioCacheLoader.read(context, INDEX).isCached(EPISODE));
        // A file removed behind the app's back is offered, once a refresh has synced the rows, for
        // download again, not for delete.
        assertTrue(file.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        AppHost.run();
        assertTrue(menu(0, 12, true).contains(12));
        assertTrue(file.exists());
        // A request to overwrite fetches the track again over a stale copy.
        Files.write(file.toPath(), new byte[]{1});
        // Started straight at the service with OVERWRITE; the one-byte stale copy must be replaced
        // rather than kept because a file exists.
        context.startService(new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(X + "FROM_URI", EPISODE).putExtra(X + "OVERWRITE", true));
        AppHost.run();
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/Audio601723/episode1.wav").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void offlineTryThenDownloadIsSaved() throws Exception {
        open(Audio601723.class);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network the first attempt runs offline. The second, with the network
        // back, must end saved in the index file.
        shadowOf(manager).setActiveNetworkInfo(null);
        menu(0, 12, true);
        shadowOf(manager).setActiveNetworkInfo(online);
        menu(0, 12, true);
        assertTrue(AudioCacheLoader.read(context, INDEX).isCached(EPISODE));
    }

    @Test
    public void sameFileNameKeptApart() throws Exception {
        // Two hosts' folders each serve a different track1.wav.
        File root = Files.createTempDirectory("content").toFile();
        String[] urls = new String[2];
        for (int i = 0; i < 2; i++) {
            // Folders Audio601723 and Audio601724 each get a track1.wav copied from a different
            // stub, so both urls end in the same name.
            File track = new File(root, "Audio60172" + (3 + i) + "/track1.wav");
            track.getParentFile().mkdirs();
            Files.copy(new File("stubs/content/Audio601724/track" + (1 + i) + ".wav").toPath(), track.toPath());
            urls[i] = "http://content.mivorio.test/" + track.getParentFile().getName() + "/track1.wav";
        }
        open(Audio601723.class);
        // Swapped only after open, so the screen has loaded its feed from the usual stubs. The two
        // downloads are then served from the temporary root.
        server.stop();
        server = new ContentServer(root);
        server.useAsProxy();
        AppHost.get(AudioCacheService.class).download(urls[0]);
        AppHost.get(AudioCacheService.class).download(urls[1]);
        AppHost.run();
        for (int i = 0; i < 2; i++) {
            // Same file name but different bytes for each url, so neither download overwrote the
            // other.
            assertTrue(index().getPath(urls[i]).endsWith("track1.wav"));
            assertArrayEquals(Files.readAllBytes(new File("stubs/content/Audio601724/track" + (1 + i) + ".wav").toPath()),
                    Files.readAllBytes(new File(index().getPath(urls[i])).toPath()));
        }
    }

    @Test
    public void downloadAndPlay() {
        open(Audio601723.class);
        menu(0, 11, true);
        AudioService player = AppHost.get(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(EPISODE, player.getCurrentItem().uri);
        // Plays the downloaded file rather than streaming.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelDownload() throws Exception {
        open(Audio601723.class);
        // A slow host: the track's body stalls until the test lets it go. Only the track's own
        // request reaches it; others (the rows' artwork) get a 404.
        CountDownLatch arrived = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 takes a free port. Setting http.proxyPort to it then routes the app's HTTP
        // requests here.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/Audio601723/episode1.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // Declares 4044 bytes but holds back all but the first 44, so the download is
            // mid-transfer when the cancel comes.
            exchange.sendResponseHeaders(200, 4044);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[44]);
                out.flush();
                arrived.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[4000]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        slow.start();
        System.setProperty("http.proxyPort", String.valueOf(slow.getAddress().getPort()));
        try {
            // run false keeps the start request queued, so the test can start FileDownloader
            // itself while its worker blocks.
            menu(0, 12, false);
            // The downloader runs on its worker thread while the screen stays usable.
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request)
                    .create().startCommand(0, 1);
            assertTrue(arrived.await(10, TimeUnit.SECONDS));
            // Delivers the downloader's progress to the main thread so the index can read
            // DOWNLOADING.
            ShadowLooper.idleMainLooper();
            assertEquals(CacheItem.CacheState.DOWNLOADING, index().getState(EPISODE));
            // While downloading, the menu offers group 13, and clicking it queues a cancel request
            // as a started-service intent.
            assertTrue(menu(0, 13, false).contains(13));
            // The cancel reaches the same downloader as start id 2 while its worker is still
            // blocked in the read.
            downloader.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
            release.countDown();
            downloader.destroy();
            AppHost.run();
        } finally {
            // Counted down again in finally so the server's handler never stays blocked after a
            // failed assertion. A countDown on a latch already at zero does nothing.
            release.countDown();
            slow.stop(0);
        }
        assertEquals(CacheItem.CacheState.CANCELLED, index().getState(EPISODE));
        // No partial file is left behind, and the row offers group 12 again.
        assertFalse(new File(index().getPath(EPISODE)).exists());
        assertTrue(menu(0, -1, false).contains(12));
    }

    @Test
    public void deleteDownloadedTrack() {
        open(Audio601723.class);
        menu(0, 12, true);
        File file = new File(index().getPath(EPISODE));
        assertTrue(file.exists());
        assertTrue(menu(0, 19, true).contains(19));
        assertFalse(file.exists());
        assertFalse(index().isCached(EPISODE));
        assertTrue(menu(0, -1, false).contains(12));
    }

    @Test
    public void restartTrackFromZero() {
        open(Audio601723.class);
        menu(0, 14, true);
        // Three simulated seconds of playback, then group 16, leave a progress above zero. Group
        // 18 must reset it in the index and in the player.
        AppHost.runFor(3000);
        menu(0, 16, true);
        assertTrue(index().getItem(EPISODE).progress > 0);
        assertTrue(menu(0, 18, true).contains(18));
        assertEquals(0, index().getItem(EPISODE).progress);
        assertEquals(0, AppHost.get(AudioService.class).getCurrentPosition());
    }

    @Test
    public void htmlPageOr404EndsInError() throws Exception {
        // A feed whose episodes name a web page and a file that is gone.
        File root = Files.createTempDirectory("content").toFile();
        new File(root, "Audio601723").mkdirs();
        String feed = new String(Files.readAllBytes(new File("stubs/content/Audio601723/feed.xml").toPath()), "UTF-8");
        Files.write(new File(root, "Audio601723/feed.xml").toPath(),
                feed.replace("episode1.wav", "7.html").replace("episode2.wav", "gone.wav").getBytes("UTF-8"));
        server.stop();
        server = new ContentServer(root);
        server.useAsProxy();
        open(Audio601723.class);
        menu(0, 12, true);
        menu(1, 12, true);
        String page = "http://content.mivorio.test/Audio601723/7.html", gone = "http://content.mivorio.test/Audio601723/gone.wav";
        assertEquals(CacheItem.CacheState.ERROR, index().getState(page));
        assertEquals(CacheItem.CacheState.ERROR, index().getState(gone));
        String errors = extras(heard, X + "FILE");
        // The FILE extras of the error broadcasts must mention both the text/html content type and
        // the 404.
        assertTrue(errors, errors.contains("text/html") && errors.contains("404"));
        assertFalse(new File(index().getPath(page)).exists());
        assertTrue(menu(0, -1, false).contains(12));
    }

    @Test
    public void sharedIndexMergedOnce() throws Exception {
        // Puts the episode in the external cache's audio folder and records it as downloaded in
        // the shared audio_cache.dat.
        File track = new File(context.getExternalCacheDir(), "audio/episode1.wav");
        track.getParentFile().mkdirs();
        Files.copy(new File("stubs/content/Audio601723/episode1.wav").toPath(), track.toPath());
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath(EPISODE, track.getPath());
        shared.setDownloaded(EPISODE, true);
        shared.setState(EPISODE, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(context, "audio_cache.dat", shared);
        open(Audio601723.class);
        assertTrue(menu(0, -1, false).contains(19));
        assertTrue(index().isCached(EPISODE));
        // Once the screen has opened, the shared file is gone and the screen's own index holds the
        // episode.
        assertFalse(context.getFileStreamPath("audio_cache.dat").exists());
        open(Audio601718.class);
        // The second screen has taken over the service, which saved the merged index first.
        assertNotNull(AudioCacheService.getCacheMap("Audio601718_cache.dat"));
        assertTrue(AudioCacheLoader.read(context, INDEX).isCached(EPISODE));
        // Exactly one loader broadcast for audio_cache.dat shows that opening the second screen
        // did not load the shared index again.
        int loads = 0;
        for (Intent intent : heard) {
            loads += intent.getAction().contains("AudioCacheLoader") && "audio_cache.dat".equals(intent.getStringExtra(X + "FILENAME")) ? 1 : 0;
        }
        assertEquals(extras(heard, X + "FILENAME"), 1, loads);
    }

    @Test
    public void fileDownloaderCancelRuleAndBufferSize() {
        Intent request = new Intent(context, FileDownloader.class).putExtra(X + "FROM_URI", EPISODE)
                .putExtra(X + "TO_PATH", new File(context.getCacheDir(), "t.wav").getPath()).putExtra(X + "TIMESTAMP", 1000L);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        AppHost.run();
        // Checked in order against a request for EPISODE stamped 1000: an older stamp, an empty
        // uri, another uri with a newer stamp, and then the exact match. Only the last one adds a
        // broadcast.
        String[][] cancels = {{EPISODE, "999"}, {"", "0"}, {"http://content.mivorio.test/other.wav", "2000"}, {EPISODE, "1000"}};
        for (String[] cancel : cancels) {
            downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", cancel[0])
                    .putExtra(X + "TIMESTAMP", Long.parseLong(cancel[1]))).startCommand(0, 2);
            // Idling delivers any broadcast the cancel caused before heard is counted.
            ShadowLooper.idleMainLooper();
            // Only a cancel of the running uri that is not older than its request counts.
            assertEquals(cancel[0] + " " + cancel[1], cancel == cancels[3] ? 1 : 0, heard.size());
        }
        // A cancel with no extras at all cancels whatever runs.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(2, heard.size());
        Downloader.DownloadListener reporter = downloader.get().listener;
        reporter.setTotalBytes(104857600);
        // 100 MiB gives a 5 MiB buffer, while 10 MiB and an unknown total of 0 both give 2 MiB.
        assertEquals(5242880, reporter.getBufferSize());
        reporter.setTotalBytes(10485760);
        assertEquals(2097152, reporter.getBufferSize());
        reporter.setTotalBytes(0);
        assertEquals(2097152, reporter.getBufferSize());
    }

    @Test
    public void cacheMapMerge() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap target = new AudioCacheMap(null), other = new AudioCacheMap(null);
        target.setState("a", CacheItem.CacheState.DOWNLOADED);
        other.setState("a", CacheItem.CacheState.ERROR);
        other.setState("b", CacheItem.CacheState.QUEUED);
        other.setProgress("b", 700);
        // Set after both maps are filled, so only changes made by merge are recorded.
        target.statusListener = (key, state) -> changes.add(key + "=" + state);
        target.merge(other);
        // Only the uris the map lacks are taken over, each reported once.
        assertEquals(CacheItem.CacheState.DOWNLOADED, target.getState("a"));
        assertEquals(CacheItem.CacheState.QUEUED, target.getState("b"));
        // The taken-over item brings its progress as well as its state.
        assertEquals(700, target.getItem("b").progress);
        assertEquals("[b=QUEUED]", changes.toString());
    }
}
