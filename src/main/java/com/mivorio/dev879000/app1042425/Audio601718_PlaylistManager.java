package com.mivorio.dev879000.app1042425;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * loading, expanding and saving of playlists in a service on a separate handler
 * thread.
 */
public class Audio601718_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every service instance and by callers in the same process.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_PREFIX   = "com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.";
    private static final String EXTRA_PREFIX    = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX= "com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager.broadcast.";

    /**
     * Used only when a load intent carries no max-age extra; createLoadIntent always passes 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;     // 1 day

    // Actions
    private static final String ACTION_LOAD             = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND           = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE             = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL           = ACTION_PREFIX+"action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = BROADCAST_PREFIX+"ERROR";

    // Parameters
    private static final String EXTRA_FILENAME                      = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_FILES_RES_ID                  = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                 = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID           = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID            = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS             = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING          = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_STATUS                        = EXTRA_PREFIX+"STATUS";

    private volatile Playlist.Loader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set on the main thread by a cancel request and read by the worker thread.
     */
    private volatile boolean cancelRequested = false;

    public Audio601718_PlaylistManager() {
        super("Audio601718_PlaylistManager");
    }

    // Helper methods

    /**
     * Generates an intent to load the specified playlist file
     *
     * @param context Context
     * @param fileName File to load
     * @return Intent to load new playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio601718_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns the age check off, so any file age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

        return intent;
    }

    /**
     * Loads a playlist file
     *
     * @param fileName Filename to load
     * @param maxAge  Only load the file if it's lastModified time is a value between now and this many milliseconds ago
     * @return Loaded playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // A fresh loader for each call, so a cancel only reaches the request in progress.
        loader = new Playlist.Loader();

        if (loader!=null) {
            try {
                // The time is taken before reading, so a slow read does not add to the age.
                long now = System.currentTimeMillis();

                loader.read(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.lastModified;

                    // A negative age means a future timestamp and counts as stale. Stale and
                    // cancelled reads both return null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Found file but it's too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Successfully parsed file
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ignore) {
                // A missing file is kept separate from other IO errors so callers can tell the two
                // apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gets the last status recorded by the playlist manager
     *
     * @param context Context
     * @return playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is kept in SharedPreferences so other components can read it without binding to
        // the service.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager", Context.MODE_PRIVATE);

        // Restore status
        if (prefs!=null && prefs.contains("STATUS")) {
            // valueOf throws if the stored name is not a PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the prefix for all intents handled by the class
     *
     * @return prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist
     *
     * @param playlist new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist to a file
     *
     * @param playlist Playlist to save
     * @param fileName File to write
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Empty or missing input is reported as an error broadcast; nothing is thrown.
        if (playlist==null || fileName==null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Loader(playlist);
        if (loader==null) return;

        try {
            loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);

            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Set the playlist status
     *
     * @param status new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcastError, which reads it, sends the new status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev879000.app1042425.Audio601718.PlaylistManager", MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed!=null) {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so a reader sees the new status right after this
                // returns.
                ed.commit();
            }
        }
    }

    /**
     * Broadcast an error message
     *
     * @param fileName filename to associate with error
     * @param playlistId playlist id to associate with error
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name so receivers can tell the cause.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName!=null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId!=null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets a reference to the current playlist
     *
     * @return <code>Playlist</code> if current playlist else <code>null</code>
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist manager is busy expanding a playlist else false
     *
     * @param context Context
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context)==PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is busy loading or expanding a playlist else false
     *
     * @param context Context
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is busy saving or expanding a playlist else false
     *
     * @param context Context
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, so a file write is not cut off.
        if (status!=PlaylistStatus.SAVING) {
            // Cancel loading
            if (loader != null && (loader.isReading() || loader.isParsing())) {
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
        }

        // Cancel expanding
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Start asynchronous loading/expanding of playlist in a worker thread
     *
     * @param intent <code>Intent</code>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load playlist file
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);

                if (fileName==null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName,maxAge);

                // Cancel is checked before success, so a playlist that loaded can still be
                // reported as cancelled.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Loading cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    // Playlist loaded successfully
                    if (playlist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only after a successful load that was
                        // not cancelled.
                        currentPlaylist = playlist;

                        loadIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadIntent);
                    }
                } else {
                    // Unable to load file
                    Intent notLoadIntent = new Intent();
                    notLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Not-loaded carries the status, for example STALE or NOT_FOUND, to explain
                    // the reason.
                    notLoadIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoadIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever playlist was loaded or set last.
                Playlist base = currentPlaylist;
                Playlist playlist = null;

                if (base!=null) {
                    String playlistId = base.id;

                    // A resource id of 0 is not valid, so getStringArray would throw when an extra
                    // is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                    // Save after expanding params
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes this check; savePlaylist then rejects it.
                    boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // cancelRequested is never cleared, so a cancel affects every later load and
                    // expand on this instance.
                    if (cancelRequested) {
                        // Expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;

                    } else if (base != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(base.id, base.title);

                            if (expander!=null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the playlist defaults to the expander
                                expander.defaultArtist = base.defaultArtist;
                                expander.defaultGenre = base.defaultGenre;
                                expander.defaultAlbum = base.defaultAlbum;
                                expander.defaultArtwork = base.defaultArtwork;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        // Expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        // Successfully expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);

                        // New playlist ready for use
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expIntent = new Intent();
                            expIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current only after the success status
                            // is set.
                            currentPlaylist = playlist;

                            expIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expIntent);
                        }

                        // Save playlist
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, after the expanded
                            // broadcast is sent.
                            savePlaylist(playlist,saveFileName);
                        }
                        } else {
                            // Unable to expand playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and set again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist save = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(save,fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction()) ) {
            // Cancel Load & Expand requests
            cancelRequested = true;

            // Cancel loading
            if (loader != null) {
                // Runs on the main thread while the worker thread may still be reading.
                loader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }

            // Cancel expanding
            if (expander != null) {
                expander.cancel();
            }

            // Force service to finish
            stopSelf();
        }

        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent,flags,startId);
    }
}
