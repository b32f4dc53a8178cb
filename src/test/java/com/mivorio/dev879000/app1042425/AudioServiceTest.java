/*
 * Drives the audio player through the bundled-tracks screen under Robolectric. setUp registers
 * each of three asset tracks with ShadowMediaPlayer as 10000 ms media, opens the screen and
 * fetches the player from AppHost. Each test acts through the screen's list rows, buttons, menu
 * items or seek bar. It then calls AppHost.run or runFor so queued work and playback time move on,
 * and checks the player's state, current item, playlist index and position together with the
 * screen's views. The tracks array is kept in a field so a test can schedule errors on a track
 * after setUp registered it.
 */
package com.mivorio.dev879000.app1042425;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player (AudioService) driven through the bundled-tracks screen Audio601718. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra keys the player reads from a play intent; it is used only when the
     * download-and-play intent is built.
     */
    private static final String EXTRA = "com.mivorio.dev879000.app1042425.extra.";
    /**
     * Entry i is the media for "Track i+1"; it is kept after registration so tests can schedule
     * errors on it.
     */
    private final MediaInfo[] tracks = new MediaInfo[3];
    private ActivityController<Audio601718> controller;
    private Audio601718 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        AppHost.install();
        // The asset's offset names its data source, as the shadow derives it for openFd's descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < tracks.length; i++) {
            // Each track lasts 10000 ms and needs no preparation time, so the seek bar's maximum
            // of 10000 and the 10000 ms runs in the repeat test match one whole track.
            tracks[i] = new MediaInfo(10000, 0);
            // The key must equal the data source the player sets, so it is built from the same
            // asset descriptor that the transform above names.
            ShadowMediaPlayer.addMediaInfo(dataSource(i), tracks[i]);
        }
        // AppHost.run right after setup lets the work the screen queued while starting finish
        // before the player is looked up.
        controller = Robolectric.buildActivity(Audio601718.class).setup();
        AppHost.run();
        screen = controller.get();
        service = AppHost.get(AudioService.class);
    }

    @After
    public void tearDown() {
        // Ends the screen and runs its queued work inside this test.
        controller.pause().stop().destroy();
        AppHost.run();
    }

    // AppHost.install creates the player before it registers the cache's binder, so the player's
    // bind found no cache; this hands it the cache as Android would.
    private static DataSource dataSource(int index) throws Exception {
        // Asset names start at 1, so index 1 opens track2.wav.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio601718/track" + (index + 1) + ".wav");
        // Only the descriptor, start offset and length are used afterwards, to build the key, so
        // the file is closed at once.
        fd.close();
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView has no child views and getChildAt would
        // return null; 4000 px of height leaves room for all three rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // The list is laid out from the top and never scrolled, so child index equals row index.
        list.getChildAt(row).performClick();
        AppHost.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppHost.run();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Checks state, the title "Track index+1" and the playlist index together, so a wrong track or
     * a stale index both fail.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Track " + (index + 1), service.getCurrentItem().title);
        assertEquals(index, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playsTappedTrack() {
        tapRow(1);
        assertPlaying(1);
        assertTrue(title().startsWith("Track 2"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pausesAndResumes() {
        tapRow(0);
        // Plays 2000 ms of simulated time, so the position at the pause must be at least 2000.
        AppHost.runFor(2000);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        int position = service.getCurrentPosition();
        assertTrue(position >= 2000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stays paused for 3000 ms; after resuming, the position must have moved by less than 1000
        // ms, so paused time is not counted as played.
        AppHost.runFor(3000);
        click(R.id.play);
        assertPlaying(0);
        assertTrue(service.getCurrentPosition() - position < 1000);
    }

    @Test
    public void stopsFromMenu() {
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.run();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // A stopped player reports position -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPrevious() {
        tapRow(2);
        // Next from the last row wraps to the first: index 2 goes to 0.
        click(R.id.next);
        assertPlaying(0);
        click(R.id.prev);
        // Two steps back from index 0 go to 2, then to 1.
        click(R.id.prev);
        assertPlaying(1);
        assertTrue(title().startsWith("Track 2"));
    }

    @Test
    public void seeksFromSeekBar() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        AppHost.run();
        assertEquals(6000, service.getCurrentPosition());
        assertEquals(6000, seekBar.getProgress());
    }

    @Test
    public void finishedTrackMovesOnByRepeatMode() {
        tapRow(2);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Single repeat plays track 3 again after its 10000 ms end.
        AppHost.runFor(10000);
        assertPlaying(2);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // Repeat-all moves on from the last track to the first.
        AppHost.runFor(10000);
        assertPlaying(0);
        // Previous from index 0 goes back to the last track, so with repeat off its completion
        // leaves nothing to play and the player stops.
        click(R.id.prev);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        AppHost.runFor(10000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void errorMovesOnAndShowsInTitle() {
        // Track 2 reports an error 50 ms into playback; running 100 ms passes it, and the player
        // moves on to track 3.
        tracks[1].scheduleErrorAtOffset(50, 1, 0);
        tapRow(1);
        AppHost.runFor(100);
        assertPlaying(2);
        assertEquals("Unable to play Track 2", title());
    }

    @Test
    public void stopsWhenEveryTrackFailed() throws Exception {
        // Track 1 fails when its data source is set and tracks 2 and 3 fail at 50 ms, so three
        // errors are counted before the player stops.
        ShadowMediaPlayer.addException(dataSource(0), new java.io.IOException("bad"));
        tracks[1].scheduleErrorAtOffset(50, 1, 0);
        tracks[2].scheduleErrorAtOffset(50, 1, 0);
        tapRow(0);
        AppHost.runFor(1000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(3, service.errorCount);
    }

    @Test
    public void storesPositionAndResumesFromIt() {
        AudioCacheService cache = AppHost.get(AudioCacheService.class);
        tapRow(0);
        AppHost.runFor(2000);
        click(R.id.pause);
        int paused = service.getCurrentPosition();
        // Pausing stores the position in the cache under the track's file name.
        assertEquals(paused, cache.getItem("track1.wav").progress);
        click(R.id.play);
        AppHost.runFor(1000);
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.run();
        int stopped = cache.getItem("track1.wav").progress;
        // A further 1000 ms were played before the stop, so the stored progress is at least 1000
        // more than at the pause.
        assertTrue(stopped >= paused + 1000);
        // With a pending resume, play starts from the stored progress; the check allows 500 ms of
        // drift.
        service.setResumePending(true);
        click(R.id.play);
        assertPlaying(0);
        assertTrue(Math.abs(service.getCurrentPosition() - stopped) < 500);
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = service.getPlaylist();
        // The current list is saved and then removed from the player, so the play intent has to
        // load it through the manager's load intent.
        new Playlist.Loader(playlist).write(context, "Audio601718_playlist.json");
        service.setPlaylist(null);
        // Index 0 and the title "Track 3" disagree; the assertion below expects track 3 at index
        // 2, so the title picks the item.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0)
                .putExtra(EXTRA + "TITLE", "Track 3")
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio601718_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio601718_PlaylistManager.createLoadIntent(context, "Audio601718_playlist.json"), 0));
        context.startService(play);
        AppHost.run();
        assertPlaying(2);
        // The list the player ends with is a newly loaded object, not the one that was saved.
        assertTrue(service.getPlaylist() != playlist);
    }

    @Test
    public void loadedCopyReplacesListWithoutStopping() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        tapRow(1);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        AppHost.runFor(2000);
        new Playlist.Loader(service.getPlaylist()).write(context, "copy.json");
        Playlist.Loader loader = new Playlist.Loader();
        loader.read(context, "copy.json");
        Playlist copy = loader.toPlaylist(context);
        // The copy is given a different index and repeat mode so the checks below show which
        // values the player keeps from its running list.
        copy.setCurrentIndex(0);
        copy.repeatMode = Playlist.RepeatMode.OFF;
        // The player takes the copy as its list but goes on playing track 2 from at least 2000 ms,
        // and the copy gets repeat-all back.
        AudioService.onPlaylistLoaded(copy);
        AppHost.run();
        assertTrue(service.getPlaylist() == copy);
        assertPlaying(1);
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        Playlist other = loader.toPlaylist(context);
        other.id = "other";
        // An expanded list whose id differs from the current one leaves the player's list
        // unchanged.
        AudioService.onPlaylistExpanded(other);
        AppHost.run();
        assertTrue(service.getPlaylist() == copy);
        // An expansion that ends while the screen is away hands the player the expanded list.
        controller.pause().stop();
        Audio601718_PlaylistManager.setCurrentPlaylist(copy);
        String x = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.";
        context.startService(new Intent("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.action.EXPAND", null, context, Audio601718_PlaylistManager.class)
                .putExtra(x + "FILES_RES_ID", R.array.Audio601718_track_files).putExtra(x + "TITLES_RES_ID", R.array.Audio601718_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio601718_track_descriptions).putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio601718_track_types));
        // With the screen stopped, the manager's expansion of the current list reaches the player,
        // which keeps playing track 2.
        AppHost.run();
        assertTrue(service.getPlaylist() == Audio601718_PlaylistManager.getCurrentPlaylist());
        assertPlaying(1);
        // Brings the screen back so tearDown's pause, stop and destroy run on a resumed screen.
        controller.restart().resume();
    }
}
