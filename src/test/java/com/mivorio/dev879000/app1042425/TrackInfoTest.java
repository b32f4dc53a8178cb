/*
 * Robolectric tests for the track-info flow. Each test opens a playlist activity, builds a row's
 * context menu the way a long press does, picks the group 6 entry, calls AppHost.run and then
 * reads the newest dialog. A ContentServer set as the JVM http proxy serves the playlists' remote
 * URLs from the stubs folder. Metadata for bundled and remote tracks is fed through
 * ShadowMediaMetadataRetriever, keyed by the same DataSource the app builds.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the track-info dialogs (row menu group 6 -> progress dialog 3 -> info dialog 2). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = new ContentServer(new File("stubs/content"));
        // The proxy is set before any activity opens, so the playlists' http URLs reach the local
        // folder.
        server.useAsProxy();
        AppHost.install();
    }

    @After
    public void tearDown() {
        // stop also clears both proxy properties, so the port that sevenHtmlParsing swaps in
        // cannot carry over to later tests.
        server.stop();
    }

    static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        AppHost.run();
        return activity;
    }

    /** The entry of the group in the row's context menu, built as a long press builds it; null if none. */
    static MenuItem entry(Activity activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // would return null; the 4000-pixel height leaves room for rows 0 to 2.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getChildAt(row).createContextMenu(menu);
        // Returns the first item whose group matches; with no match choose passes null on to
        // onContextItemSelected.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static void choose(Activity activity, int row, int group) {
        activity.onContextItemSelected(entry(activity, row, group));
    }

    /** The open info dialog's sections, each "+" when shown; the title text first. */
    private static String sections(Activity activity, int row) {
        // Group 6 first shows progress dialog 3; after AppHost.run that dialog must be gone and
        // the latest dialog is the info dialog. For example, "Episode 1 - - - + +" means artist,
        // album and year are hidden while the shoutcast and description sections are shown.
        choose(activity, row, 6);
        AppHost.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            shown.append(dialog.findViewById(id).getVisibility() == View.VISIBLE ? " +" : " -");
        }
        return shown.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void bundledTrackShowsItsMetadata() throws Exception {
        Audio601718 activity = open(Audio601718.class);
        // This is the asset's offset inside the package file. The transform turns any descriptor
        // into "asset@" plus its start, so the app's source built from the asset descriptor equals
        // the one built on the next line from a null descriptor with the same offset.
        long offset = activity.getAssets().openFd("Audio601718/track1.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource(null, offset, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        // 705000 bit/s is divided by 1000 and shown as "705 kbit/s".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705000");
        assertEquals("Track 1\n\nTone A - - - + +", sections(activity, 0));
        assertTrue(text(activity, R.id.shoutcast_text).endsWith("705 kbit/s"));
    }

    @Test
    public void remoteFileShowsItsMetadata() {
        Audio601723 activity = open(Audio601723.class);
        String uri = "http://content.mivorio.test/Audio601723/episode1.wav";
        // The key is the URI with an empty header map, matching the source the app builds for a
        // remote file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        assertEquals("Episode 1 - - - + +", sections(activity, 0));
        assertTrue(text(activity, R.id.shoutcast_text).endsWith("128 kbit/s"));
    }

    @Test
    public void liveStreamShowsItsServerFigures() {
        Audio601723 activity = open(Audio601723.class);
        // Row 2 is the live stream; its figures come from ContentServer's 7.html, whose maximum is
        // fixed at 32.
        assertEquals("Mivorio Live - - - + +", sections(activity, 2));
        assertTrue(text(activity, R.id.shoutcast_text).contains("Maximum listeners: 32"));
        assertEquals(null, activity.lastBadUri);
    }

    @Test
    public void assetThatCannotBeOpenedClosesTheProgressDialog() {
        Audio601718 activity = open(Audio601718.class);
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.wav";
        choose(activity, 0, 6);
        assertNotNull(shadowOf(activity).getDialogById(3));
        AppHost.run();
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.infoTask);
    }

    @Test
    public void cancelledProgressDialogShowsNoInfo() {
        Audio601718 activity = open(Audio601718.class);
        List<Runnable> background = new ArrayList<>();
        // Background work is collected and never run, so the info task cannot finish; only the
        // cancel can end it.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        choose(activity, 1, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        AppHost.run();
        assertNull(shadowOf(activity).getDialogById(3));
        // The same progress dialog is still the latest one, so no info dialog was opened after the
        // cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(activity.infoTask == null && activity.gettingTrackInfo == null);
    }

    @Test
    public void sevenHtmlParsing() throws Exception {
        // The fields run current, status, peak, maximum, unique listeners, bitrate, and the title
        // takes the rest, commas included.
        TrackInfo info = ShoutcastInfoTask.parse("<html><body>3,1,5,32,4,128,Song, with comma</body></html>");
        assertEquals("Song, with comma", info.getStreamTitle());
        assertEquals("3 1 5 32 4 128", info.currentListeners + " " + info.streamStatus + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertSame(TrackInfo.empty(), ShoutcastInfoTask.parse("<html><body>Not found</body></html>"));
        // Input with no html body, or a non-numeric field, yields the shared empty instance.
        assertSame(TrackInfo.empty(), ShoutcastInfoTask.parse("a,1,5,32,4,128,Song"));

        // A stream server that answers a page that does not parse is not asked again.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger requests = new AtomicInteger();
        bad.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] page = "<html><body>Server busy</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        bad.start();
        try {
            Audio601723 activity = open(Audio601723.class);
            // Only the port is changed; the host stays localhost from setUp, so the live URL now
            // reaches the busy server.
            System.setProperty("http.proxyPort", String.valueOf(bad.getAddress().getPort()));
            // The shoutcast section is now hidden and the stream's URI is recorded as bad.
            assertEquals("Mivorio Live - - - - +", sections(activity, 2));
            assertEquals("http://content.mivorio.test/live", activity.lastBadUri);
            ShadowDialog.getLatestDialog().dismiss();
            sections(activity, 2);
            // The second info dialog still opens, but the bad stream's server was asked just once.
            assertEquals(1, requests.get());
        } finally {
            bad.stop(0);
        }
    }
}
