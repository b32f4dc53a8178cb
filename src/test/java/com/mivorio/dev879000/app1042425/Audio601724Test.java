/*
 * Exercises the Audio601724 screen under Robolectric: its two-row list, tap-to-play, the
 * track-info dialog with and without tags, the dialog across recreation, a failed tag read, and
 * the download-based row-menu entries. Each test clears the screen's static cache index, installs
 * a fresh AppHost, builds the screen, drains its start-up work and lays out its list. After an
 * action that changes a row, layOut reads controller.get() again and repeats the layout, so row
 * views reflect the latest binding. Menu entries are found by row and group id through
 * TrackInfoTest.entry.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio601724Test {
    /**
     * Rows 0 and 1 play TRACK1 and TRACK2, and the media shadows are keyed by these uris.
     */
    private static final String TRACK1 = "http://content.mivorio.test/Audio601724/track1.wav";
    private static final String TRACK2 = "http://content.mivorio.test/Audio601724/track2.wav";
    private ActivityController<Audio601724> controller;
    private Audio601724 activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The index maps are static and outlive a test.
        AudioCacheService.putCacheMap("Audio601724_cache.dat", null);
        AppHost.install();
        // AppHost.install comes first so that bindService calls made during start-up find the
        // service binders.
        controller = Robolectric.buildActivity(Audio601724.class).setup();
        AppHost.run();
        layOut();
    }

    private void layOut() {
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        // Without an explicit measure and layout, RecyclerView creates no rows and getChildAt
        // returns null.
        list.layout(0, 0, 1080, 4000);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private MenuItem entry(int row, int group) {
        return TrackInfoTest.entry(activity, row, group);
    }

    private Dialog trackInfo(int row) {
        // Group 6 opens the track info. Draining afterwards lets the tag fetch run, so the latest
        // dialog is the info dialog.
        assertTrue(activity.onContextItemSelected(entry(row, 6)));
        AppHost.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensAndListsItsTracks() {
        assertEquals(activity.getString(R.string.Audio601724_activity_title), activity.getTitle().toString());
        assertEquals(2, list.getChildCount());
        assertEquals("Remote Track 1", text(list.getChildAt(0), R.id.row_title));
        assertEquals("Remote Track 2", text(list.getChildAt(1), R.id.row_title));
    }

    @Test
    public void tappedTrackPlays() {
        // Gives TRACK2 a 1000 ms duration and no preparation delay. ShadowMediaPlayer needs media
        // info for a data source before it can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK2), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getChildAt(1).performClick();
        AppHost.run();
        AudioService service = AppHost.get(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(TRACK2, service.getCurrentItem().uri);
        layOut();
        assertEquals("Playing", text(list.getChildAt(1), R.id.row_state));
    }

    @Test
    public void trackInfoShowsDetailsOrFallback() {
        ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        View info = trackInfo(0).findViewById(R.id.scrollview);
        assertEquals("Remote Track 1", text(info, R.id.title_text));
        assertEquals("Artist A", text(info, R.id.artist_text));
        assertEquals("2001", text(info, R.id.year_text));
        // No album tag is registered, so its view is GONE rather than empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short tone (B4).", text(info, R.id.description_text));

        info = trackInfo(1).findViewById(R.id.scrollview);
        assertEquals("Remote Track 2", text(info, R.id.title_text));
        // TRACK2 has no tags at all, yet the title and description still show.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone (D5).", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoSurvivesRotation() {
        ShadowMediaMetadataRetriever.addMetadata(TRACK1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        // Rotated while the info loads: the new screen fetches again and shows it.
        assertTrue(activity.onContextItemSelected(entry(0, 6)));
        // recreate() replaces the screen while the fetch is still pending, and run lets the new
        // screen's fetch finish.
        controller.recreate();
        AppHost.run();
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Artist A", text(info, R.id.artist_text));

        // Rotated while it shows: Robolectric does not bring managed dialogs back, so dialog 2 is
        // created and prepared by the new screen as Android would.
        controller.recreate();
        Dialog dialog = controller.get().onCreateDialog(2);
        dialog.create();
        controller.get().onPrepareDialog(2, dialog);
        assertEquals("Remote Track 1", text(dialog.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals("Artist A", text(dialog.findViewById(R.id.scrollview), R.id.artist_text));
    }

    @Test
    public void failedFetchShowsToast() {
        // Keyed by DataSource, so setDataSource throws for TRACK1 and the fetcher takes its error
        // path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK1), new IllegalArgumentException("bad"));
        trackInfo(0);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowFollowsThePlayerAfterDownloadAndPlay() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 60000 ms, so the track is still playing after one simulated second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ContentServer server = new ContentServer(new File("stubs/content"));
        // Download-based entries fetch over HTTP through the stub server. It is stopped in finally
        // even when an assertion fails.
        server.useAsProxy();
        try {
            assertTrue(activity.onContextItemSelected(entry(0, 11)));
            AppHost.runFor(1000);
            layOut();
            assertEquals("Playing", text(list.getChildAt(0), R.id.row_state));
            assertTrue(activity.onContextItemSelected(entry(0, 16)));
            AppHost.run();
            layOut();
            assertEquals("Paused", text(list.getChildAt(0), R.id.row_state));
            assertTrue(activity.onContextItemSelected(entry(0, 17)));
            AppHost.run();
            layOut();
            // After group 17 the row's state label is hidden instead of showing a state.
            assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadEntryReachesTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentServer server = new ContentServer(new File("stubs/content"));
        server.useAsProxy();
        try {
            // entry returns null for a group the menu does not offer. Group 19 appears only once
            // TRACK1 is cached.
            assertNull(entry(0, 19));
            assertTrue(activity.onContextItemSelected(entry(0, 12)));
            AppHost.runFor(1000);
            assertTrue(AppHost.get(AudioCacheService.class).isDownloaded(TRACK1));
            assertNotNull(entry(0, 19));
            // Only the chosen row's track is fetched.
            assertFalse(AppHost.get(AudioCacheService.class).isDownloaded(TRACK2));
        } finally {
            server.stop();
        }
    }
}
