/*
 * Lists one playlist, plays a tapped track and shows a track's tags in a dialog. onCreate asks
 * Audio601724_PlaylistManager to load the saved list. playlistReceiver, registered in onStart,
 * takes each loaded or expanded list, or has the list built from resource arrays when the load
 * fails. While started, the screen is bound to AudioService and AudioCacheService, and the rows
 * switch to the player's copy whenever the player holds an equal list. Row menu entries either
 * reach the services through onRowEntry or start a tag fetch, shown first as progress dialog 3 and
 * then as info dialog 2, whose fields survive a rotation through the saved instance state.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The third screen. Its list comes from Audio601724_PlaylistManager, a tapped track plays through
 * AudioService, and the row menu shows a track's tags (MetadataListener and the displays below).
 */
public class Audio601724 extends MivorioActivity implements PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnContextMenuCreateListener {
    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
     */
    private static MivorioActivity.ParentActivityChecker parentActivityChecker = new MivorioActivity.ParentActivityChecker();
    /**
     * Set by MetadataListener.onFetchError and cleared before each fetch; a non-null value makes
     * handleFetchedMetadata show the error toast instead of dialog 2.
     */
    String metadataError;
    /**
     * These fields hold the text shown by dialog 2, saved and restored with the keys in
     * onSaveInstanceState and onCreate.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoDescription;
    /**
     * True once the info fields hold a finished result; onPrepareDialog refills dialog 2 only
     * then, and clearTrackInfo resets it.
     */
    boolean trackInfoReady;
    // The item whose info is being fetched, kept so that the screen after a rotation fetches again
    AudioItem gettingTrackInfo;
    /**
     * The content view of dialog 2, inflated in onCreateDialog; it is null until that dialog is
     * first created, so the view updaters return early until then.
     */
    private View infoView;
    /**
     * The fetch in progress, or null; it is cancelled when dialog 3 is cancelled and in onDestroy,
     * and cleared when the result arrives.
     */
    private TrackMetadataFetcher metadataFetcher;
    /**
     * Either the manager's loaded list or, when the player holds one that isSameAs it, the
     * player's instance; it stays null until a load or expansion broadcast arrives.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    /**
     * Set on binding and cleared in onStop, so the cancel and rewind entries reach the cache only
     * while the screen is started.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef leads to the running
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // A list may already be shown, so the rows move to the player's copy as soon as the
            // player is reachable.
            followPlayer();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        }
    };
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheService.setCurrentFile("Audio601724_cache.dat");
            cacheService.checkCached("audio_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
        }
    };
    /**
     * Handles the four actions registered in onStart. A player state change re-syncs the rows, a
     * failed load has the list built from resources, and a finished load or expansion takes the
     * manager's list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String prefix = Audio601724_PlaylistManager.getPrefix();
            if ("com.mivorio.dev879000.app1042425.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                followPlayer();
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Reached for both PLAYLIST_LOADED and PLAYLIST_EXPANDED; the manager's list
                // replaces ours before the rows are redrawn.
                playlist = Audio601724_PlaylistManager.getLoadedPlaylist();
                refreshList();
            }
        }
    };

    /**
     * Asks the manager service to build the list from four resource arrays and save it. It is
     * saved under the same file name that onCreate and the download's play intent load from.
     */
    private void expandPlaylist() {
        // EXPAND adds the tracks to the playlist the manager holds, so an empty one is set first.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio601724/playlist_1042425_879000_601724";
        Audio601724_PlaylistManager.setLoadedPlaylist(expander.build());
        Intent intent = new Intent(Audio601724_PlaylistManager.getPrefix() + "action.EXPAND",
                null,
                this,
                Audio601724_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601724_track_files);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601724_track_titles);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601724_track_descriptions);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601724_track_types);
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", "Audio601724_playlist.json");
        intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** Rows show the player's state: a list of the player's that isSameAs ours (e.g. the copy it loaded to play a download) is taken. */
    private void followPlayer() {
        // With no list of our own or no bound player nothing changes, and the rows keep the
        // manager's copy until the next STATE_CHANGED or binding.
        if (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
            playlist = audioService.getPlaylist();
            refreshList();
        }
    }

    /**
     * The first call creates the adapter with this screen's row layout; later calls only hand the
     * existing adapter the new list. recyclerView is set in onCreate, before the receiver that
     * calls this is registered.
     */
    private void refreshList() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601724));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0 || playlist == null || audioService == null) {
            return;
        }
        // The tapped index is stored in the list before the list goes to the player, so the player
        // sees that track as current. The error count and pending resume are reset before the play
        // intent is sent.
        playlist.setCurrentIndex(trackIndex);
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setResumePending(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev879000.app1042425.extra.TRACK_INDEX", trackIndex);
        startService(intent);
    }

    @Override
    public final void onContextMenuCreate(ContextMenu contextMenu, int contextPosition) {
        // The item id carries the list position, as in the other screens; group 6 is track info.
        if (playlist != null && playlist.isValidIndex(contextPosition)) {
            contextMenu.setHeaderTitle(playlist.getItem(contextPosition).title);
            contextMenu.add(6, contextPosition, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int group = menuItem.getGroupId();
        // Groups below 11 other than 6 belong to other menus and go to the superclass. For
        // example, group 3 goes to super, group 6 opens dialog 3 and fetches, and group 12 with a
        // valid id goes to onRowEntry. A group above 19 also passes here, but onRowEntry matches
        // none of its branches, so the item is consumed with no effect.
        if ((group != 6 && group < 11) || playlist == null || !playlist.isValidIndex(menuItem.getItemId())) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem audioItem = playlist.getItem(menuItem.getItemId());
        if (group != 6) {
            onRowEntry(group, menuItem.getItemId(), audioItem.uri);
            return true;
        }
        // Cleared first; otherwise an error stored by an earlier fetch would make this one end in
        // the toast.
        metadataError = null;
        // Dialog 3 stays up until one of the three result displays closes it or the user cancels
        // it.
        showDialog(3);
        fetchTrackInfo(audioItem);
        return true;
    }

    /**
     * Records the item so that onSaveInstanceState can keep it and a rotation restarts the fetch.
     * The listener holds its own copy of the item, so the result still finds its track after
     * gettingTrackInfo is cleared.
     */
    private void fetchTrackInfo(AudioItem audioItem) {
        gettingTrackInfo = audioItem;
        metadataFetcher = new TrackMetadataFetcher(new MetadataListener(audioItem));
        metadataFetcher.execute(audioItem.uri);
    }

    /** PlaylistAdapter's row entries (groups 11-19), sent as the other screens send them to unbound services. */
    private void onRowEntry(int group, int position, String uri) {
        String audio = "com.mivorio.dev879000.app1042425.audio.action.";
        String extra = "com.mivorio.dev879000.app1042425.extra.";
        // True only when the player holds this list and the row is its current track; pause, stop
        // and the player seek act only then. playlist is non-null here because
        // onContextItemSelected checked it.
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        // Both groups download: 11 also plays the track once it is done, 12 only downloads.
        if (group == 11 || group == 12) {
            Intent intent = new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
            intent.putExtra(extra + "FROM_URI", uri);
            intent.putExtra(extra + "AUTOPLAY", group == 11);
            if (group == 11) {
                // Played after the download; the player loads this list first when it holds another.
                Intent play = new Intent(audio + "PLAY", null, this, AudioService.class);
                play.putExtra(extra + "TRACK_INDEX", position);
                play.putExtra(extra + "PLAYLIST_ID", playlist.id);
                play.putExtra(extra + "PLAYLIST_MANAGER_PREFIX", Audio601724_PlaylistManager.getPrefix());
                // Android ignores extras when matching pending intents, so with flags 0 an equal
                // intent under an equal request code would reuse an earlier pending intent and its
                // extras. Each request code here comes from RequestCodes.next().
                play.putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(),
                        Audio601724_PlaylistManager.createLoadIntent(this, "Audio601724_playlist.json"), 0));
                intent.putExtra(extra + "AUTOPLAY_INTENT", PendingIntent.getService(this, RequestCodes.next(), play, 0));
            }
            startService(intent);
        } else if (group == 13 && cacheService != null) {
            cacheService.cancelDownload(uri);
        } else if (group == 14 || group == 15) {
            // Both groups play the row exactly as a tap would.
            onTrackSelected(position);
        } else if ((group == 16 || group == 17) && current) {
            startService(new Intent(audio + (group == 16 ? "PAUSE" : "STOP"), null, this, AudioService.class));
        } else if (group == 18) {
            if (current) {
                audioService.seekTo(0);
            }
            if (cacheService != null) {
                cacheService.setProgress(uri, 0);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        } else if (group == 19) {
            // Deletion goes to the cache service by startService, so unlike cancelling it works
            // without a binding.
            startService(new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.DELETE", null, this, AudioCacheService.class)
                    .putExtra(extra + "FROM_URI", uri));
        }
    }

    /** Called on the main thread when the fetch ends, after any error was stored in metadataError. */
    void handleFetchedMetadata(AudioItem audioItem, TrackMetadata metadata) {
        metadataFetcher = null;
        // Both are cleared first, so a rotation after this point does not restart a fetch that has
        // already ended.
        gettingTrackInfo = null;
        // Three outcomes: a stored error shows the toast; no metadata, or none of artist, album
        // and year, shows title and description only; anything else shows the details.
        // runOnUiThread runs at once when already on the main thread.
        if (metadataError != null) {
            runOnUiThread(new TrackInfoErrorToast());
        } else if (metadata == null || (metadata.artist == null && metadata.album == null && metadata.year == null)) {
            runOnUiThread(new UntaggedTrackDisplay(audioItem));
        } else {
            // Called directly, since this method already runs on the main thread.
            TrackDetailsListener listener = new TrackDetailsDisplay(audioItem);
            listener.onTrackDetails(new TrackDetails(metadata.artist, metadata.album, metadata.year));
        }
    }

    /**
     * Marks the fields as not ready, so a dialog prepared before new values arrive is not refilled
     * with the last track.
     */
    void clearTrackInfo() {
        infoTitle = null;
        infoArtist = null;
        infoAlbum = null;
        infoYear = null;
        infoGenre = null;
        infoDescription = null;
        trackInfoReady = false;
    }

    /** Dialog 2 is created once and reused, so each track's info starts at the top. */
    void prepareTrackInfoDialog() {
        if (infoView != null) {
            infoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /** Fills dialog 2 from the info fields; a section whose text is empty is hidden. */
    void updateTrackInfoViews() {
        if (infoView == null) {
            return;
        }
        TextView title = (TextView) infoView.findViewById(R.id.title_text);
        // A missing or empty title shows the placeholder string instead of hiding the line.
        title.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        // The layout's stream section belongs to the live streams of the other screens.
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, null);
    }

    /**
     * Heading, line and text share one visibility: VISIBLE for a non-empty text, GONE for null or
     * an empty string. Callers have already checked infoView.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        infoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) infoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601724_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onStart and onStop register and unregister the receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601724_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Android brings the open dialog back after a rotation: dialog 2 is refilled from these fields, dialog 3's fetch starts again.
        if (savedInstanceState != null) {
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoGenre = savedInstanceState.getString("TrackInfoGenre");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoReady = savedInstanceState.getBoolean("TrackInfoReady");
            // This is null when no fetch was running at save time, so only a fetch cut off by the
            // rotation is restarted.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                fetchTrackInfo(gettingTrackInfo);
            }
        }
        // A load or expansion still running (e.g. before a rotation) answers this screen as well.
        PlaylistStatus status = Audio601724_PlaylistManager.readStatus(this);
        // Any other status, including an already loaded list, requests a load; the result reaches
        // this screen through playlistReceiver.
        if (status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
            startService(Audio601724_PlaylistManager.createLoadIntent(this, "Audio601724_playlist.json"));
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogCode) {
        switch (dialogCode) {
            case 2:
                // The inflated view is kept in infoView, which updateTrackInfoViews and
                // prepareTrackInfoDialog work on.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // A cancelled fetch calls no listener, so nothing else closes dialog 3.
                        if (metadataFetcher != null) {
                            metadataFetcher.cancel(true);
                            metadataFetcher = null;
                        }
                        // Clearing the item keeps a later rotation from restarting the cancelled
                        // fetch.
                        gettingTrackInfo = null;
                        // removeDialog rather than dismiss, so the next showDialog(3) builds a new
                        // dialog.
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogCode);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogCode, Dialog dialog) {
        // Runs before each showing of a managed dialog, including when Android restores dialog 2
        // after a rotation; the views are refilled only once the fields hold a finished result.
        super.onPrepareDialog(dialogCode, dialog);
        if (dialogCode == 2 && trackInfoReady) {
            updateTrackInfoViews();
        }
    }

    @Override
    protected void onDestroy() {
        // A cancelled fetch reaches no listener, so its result never arrives at a destroyed
        // screen.
        if (metadataFetcher != null) {
            metadataFetcher.cancel(true);
            metadataFetcher = null;
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null item is stored when no fetch is running; onCreate then starts none.
        outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoGenre", infoGenre);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("TrackInfoReady", trackInfoReady);
    }

    @Override
    protected void onStart() {
        // The bindings and the receiver set up here are undone in onStop, so each is live only
        // while the screen is started. BIND_AUTO_CREATE creates a service that is not yet running.
        super.onStart();
        Intent intent = new Intent("com.mivorio.dev879000.app1042425.audio.action.START", null, this, AudioService.class);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        String prefix = Audio601724_PlaylistManager.getPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.mivorio.dev879000.app1042425.broadcast.STATE_CHANGED");
        // An intent matches only if each of its categories is in the filter, so this lets through
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(audioServiceConnection);
        unbindService(cacheServiceConnection);
        // audioService is kept until onDestroy, but cacheService is dropped here, so the cache
        // entries skip it until the next binding.
        cacheService = null;
        localBroadcastManager.unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Passes the fetcher's callbacks for one item back to this screen.
     */
    private final class MetadataListener implements TrackMetadataFetcher.Listener {
        final AudioItem item;

        MetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onMetadataFetched(TrackMetadata metadata) {
            handleFetchedMetadata(this.item, metadata);
        }

        @Override
        public final void onFetchError(String message, int code) {
            // Only codes -1 and -3 are recorded. Other codes leave metadataError null, so the
            // later result shows the tags or the untagged display.
            if ((code != -3) && (code != -1)) {
                return;
            }
            metadataError = message;
        }
    }

    /**
     * Shows dialog 2 for a tagged track, using empty strings for artist, album and year when
     * details is null.
     */
    private final class TrackDetailsDisplay implements TrackDetailsListener {
        final AudioItem item;

        TrackDetailsDisplay(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            removeDialog(3);
            // Cleared first so that no value from the previous track is left behind.
            clearTrackInfo();
            infoTitle = this.item.title;
            if (details != null) {
                infoArtist = details.artist;
                infoAlbum = details.album;
                infoYear = details.year;
            } else {
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
            }
            infoGenre = "";
            infoDescription = this.item.description;
            // updateTrackInfoViews fills a dialog that already exists. trackInfoReady is set after
            // it, so onPrepareDialog fills a dialog that showDialog creates below.
            updateTrackInfoViews();
            trackInfoReady = true;
            prepareTrackInfoDialog();
            showDialog(2);
        }
    }

    /**
     * Like TrackDetailsDisplay, but artist, album and year are empty, so only the title and
     * description sections show.
     */
    private final class UntaggedTrackDisplay implements Runnable {
        final AudioItem item;

        UntaggedTrackDisplay(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(3);
            clearTrackInfo();
            prepareTrackInfoDialog();
            infoTitle = this.item.title;
            infoArtist = "";
            infoAlbum = "";
            infoYear = "";
            infoGenre = "";
            infoDescription = this.item.description;
            updateTrackInfoViews();
            trackInfoReady = true;
            showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and reports the failure; the info fields of an earlier track are left as
     * they were.
     */
    private final class TrackInfoErrorToast implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Audio601724.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
