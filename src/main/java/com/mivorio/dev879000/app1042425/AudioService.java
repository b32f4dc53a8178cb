/*
 * Plays the tracks of a Playlist through one MediaPlayer per track. Each new track gets a fresh
 * player. Start commands pick a track and call play or playCurrent. playCurrent chooses the data
 * source and prepares it asynchronously, and the callbacks onPrepared, onCompletion and onError
 * then start the track, advance through the list or stop. Every state change is copied into the
 * playlist's playerState and broadcast locally with the player type. A bound AudioCacheService
 * supplies cached file paths and keeps resume positions. Playlist managers reach the running
 * instance through static hooks, which repost their work to the handler created in onCreate.
 */
package com.mivorio.dev879000.app1042425;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a Playlist with MediaPlayer. Screens bind it (action START) and drive it with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names of these constants go out as the STATE extra of every state broadcast, so renaming
     * one changes what the screens receive.
     */
    public enum PlayerState {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.mivorio.dev879000.app1042425.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev879000.app1042425.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev879000.app1042425.extra.";

    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    // The playlist managers' own extra, sent with their PLAYLIST_LOADED broadcast
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The running service, for the managers' static hooks, and the list a manager loaded last.
     * Both are written on the managers' worker threads.
     */
    private static volatile AudioService instance;
    /**
     * The receiver built in loadAndPlay reads this. It uses it only when the list's id equals the
     * pending id, so a list loaded for some other request is ignored.
     */
    private static volatile Playlist loadedPlaylist;

    /** Consecutive playback errors; the screens reset it when they hand over a list or a command */
    public int errorCount;

    /**
     * Null between tracks and after stop or release. Calls that need a ready player check prepared
     * first.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until releasePlayer, so it is false while a track is being
     * prepared.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Used once: onPrepared clears it whether or not it seeked.
     */
    private boolean resumePending;
    /**
     * Taken from each PLAY command (default 0) and echoed in every state broadcast.
     */
    private int playerType;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    // A download-and-play request waiting for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * The index and title here are handed to play once the awaited list arrives.
     */
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver playlistLoadedReceiver;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast assumes that a ServiceBinder handed out by the cache service refers to an
            // AudioCacheService.
            cacheService = binder instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // While this is null, playCurrent streams every track that is not an asset, and no
            // progress is saved or resumed.
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager's worker thread after a load. A reloaded copy of the list being
     * played replaces it; the list is also kept for a download-and-play request waiting for it.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Stored even when no service is running, so that a pending download-and-play request can
        // later take it by id.
        loadedPlaylist = playlist;
        replacePlaylist(playlist);
    }

    /**
     * Called by a playlist manager's worker thread after an expansion.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    private static void replacePlaylist(final Playlist newPlaylist) {
        // Read once into a local, so that onDestroy clearing instance between the check and the
        // post cannot cause a null dereference.
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            // The post moves the swap onto the thread that owns handler, which is also where the
            // rest of this service touches playlist.
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    service.adoptPlaylist(newPlaylist);
                }
            });
        }
    }

    // Playback goes on: the current track is only looked up in the new copy, first by item and
    // then by uri.
    private void adoptPlaylist(Playlist newPlaylist) {
        // Adopts only a different copy of the list now playing. With no list, the same object, or
        // an unrelated list, nothing changes.
        if (playlist == null || newPlaylist == playlist || !newPlaylist.isSameAs(playlist)) {
            return;
        }
        if (currentItem != null) {
            int index = newPlaylist.indexOf(currentItem);
            // An item object not found in the reloaded copy is matched again by uri. If neither
            // lookup finds it, the copy keeps its own current index.
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
        }
        // Repeat, shuffle and the player state are carried over, so screens that read getPlaylist
        // see no change after the swap.
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created on the thread running onCreate; replacePlaylist posts to it.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The binding completes later, so a track started right after creation finds cacheService
        // null and streams.
        bindService(new Intent("com.mivorio.dev879000.app1042425.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Set last, once handler exists, so a manager hook never posts to a null handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so manager hooks stop posting to a service that is shutting down.
        instance = null;
        // Runs before releasePlayer, because it reads the player's position and releasePlayer
        // clears prepared.
        saveProgress();
        releasePlayer();
        unregisterPlaylistLoadedReceiver();
        unbindService(cacheServiceConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // Without an index extra, the list's current track is played again, or track 0 when
            // there is no list.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // From a download: with another list (or none) in the service, the download's list is
            // loaded first and played when its manager reports it loaded.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else {
                play(index, intent.getStringExtra(EXTRA_TITLE));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Progress is saved by stop while the player still exists, before the service ends
            // itself.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous or next reports no move, the current track keeps its state.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // The system does not recreate the service to redeliver these commands after killing it.
        return START_NOT_STICKY;
    }

    private void loadAndPlay(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without both extras, the request is dropped and nothing plays.
        if (loadIntent == null || managerPrefix == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // Only one request waits at a time: a newer one replaces the older receiver.
        unregisterPlaylistLoadedReceiver();
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Playlist loaded = loadedPlaylist;
                // Both the broadcast's id and the stored list's id must equal the pending id. Any
                // other load broadcast leaves the receiver registered and waiting.
                if (pendingPlaylistId != null && pendingPlaylistId.equals(intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID))
                        && loaded != null && pendingPlaylistId.equals(loaded.id)) {
                    unregisterPlaylistLoadedReceiver();
                    pendingPlaylistId = null;
                    setPlaylist(loaded);
                    // The list is new, so earlier failures no longer count toward the stop limit.
                    errorCount = 0;
                    play(pendingIndex, pendingTitle);
                }
            }
        };
        // Listens for the manager-specific load broadcast, built from the prefix the download
        // intent supplied.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            // Asks the manager to load the list. A cancelled PendingIntent undoes the wait so no
            // stale request remains.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterPlaylistLoadedReceiver();
            pendingPlaylistId = null;
        }
    }

    private void unregisterPlaylistLoadedReceiver() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    // A title, when given, must match the track at the index; otherwise the track is looked up by
    // title. Playing the track already loaded resumes it when paused and leaves it alone otherwise.
    private void play(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index 3 with title "B", where track 3 is "A" and track 1 is "B", moves the
        // index to 1. If no track has that title, index 3 stays.
        if (title != null && !(playlist.isValidIndex(index) && title.equals(playlist.getItem(index).title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        // An index out of range, such as -1 or the list size, falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        // areSame compares type, uri and title, so a reloaded copy of the current item still
        // counts as the same track. A track that is playing or preparing is not restarted.
        if (state != PlayerState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playCurrent();
    }

    // Starts the list's current track: a bundled asset from the playlist folder, a downloaded
    // track from its cached file, anything else (remote file, live stream) from its url.
    private void playCurrent() {
        // The previous player is released before a new one is made, so at most one player exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            // A list with no current item ends playback instead of playing something.
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset here because only the url branch below sets it.
        streaming = false;
        // These broadcasts go out before the data source is set, so the screens show the new track
        // even when setting it fails and the error path follows.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                // folder opens the uri as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cacheService != null && cacheService.isCached(currentItem.uri)) {
                player.setDataSource(cacheService.getFilePath(currentItem.uri));
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset or a bad url goes through the same path as a player error.
            onPlaybackError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Live streams keep no resume position. A stored position of 0 means the track starts from
        // the beginning.
        if (resumePending && cacheService != null && !currentItem.type.isLiveStream()) {
            int position = cacheService.getItem(currentItem.uri).progress;
            if (position > 0) {
                player.seekTo(position);
            }
        }
        resumePending = false;
        player.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Released first, so a finished track does not store its end as the resume position
        releasePlayer();
        errorCount = 0;
        // With no next track, stop runs after the release, so saveProgress finds prepared false
        // and stores nothing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Moves on to the next track until every track of the list has failed in a row. The error is
    // sent after the next track's broadcasts, so the screens show it in the title.
    private void onPlaybackError() {
        errorCount++;
        // The name is taken before playCurrent replaces currentItem.
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        String message = getString(R.string.audio_error_playing, name);
        releasePlayer();
        // Example: a list of 3 where every track fails: errorCount goes 1 and 2 with a move each
        // time, then at 3 it is no longer below the size, so playback stops.
        if (errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        } else {
            stop();
        }
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        // Only a playing track pauses; during Preparing or Paused the command is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            saveProgress();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        saveProgress();
        releasePlayer();
        streaming = false;
        setState(PlayerState.Stopped);
    }

    private void saveProgress() {
        // Only a prepared, non-live track stores its position, keyed by uri in the cache.
        if (prepared && cacheService != null && currentItem != null && !currentItem.type.isLiveStream()) {
            cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, so position queries return -1 afterwards.
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the list so that whoever reads getPlaylist sees the live state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only swaps the reference: nothing stops or starts, and the old current item plays on until
     * the next play.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With true, the next track prepared starts from the position its cache item keeps */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public int getCurrentPosition() {
        // -1 while preparing or stopped, when there is no position to read.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the track plays from the network rather than from the assets or the cache */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // The position broadcast is sent only when a seek was actually applied.
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, the defaults are OFF and SEQUENTIAL. Setting the repeat mode then has no
        // effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** "title (album, artist, year)" of the current track, its uri without a title, else "" */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title == null || currentItem.title.length() == 0) {
            return currentItem.uri != null ? currentItem.uri : "";
        }
        // Example: title "T", album "B", artist "A" and no year give "T (B, A)". With no details,
        // the result is just "T".
        String details = "";
        for (String part : new String[]{currentItem.album, currentItem.artist, currentItem.year}) {
            if (part != null && part.length() > 0) {
                details += details.length() > 0 ? ", " + part : part;
            }
        }
        return details.length() > 0 ? currentItem.title + " (" + details + ")" : currentItem.title;
    }

    /**
     * The screens build their command intents from these action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
