/*
 * Runs playlist loading, expansion and saving on a background worker, one queued intent at a time,
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file, rejects it if
 * its modification time is older than the allowed age, and stores the result in the shared static
 * loadedPlaylist. An EXPAND builds a larger playlist from that stored one plus string-array
 * resources, replaces the stored playlist and can save it. A SAVE writes the stored playlist to a
 * file. Every status change is also persisted in shared preferences so that the static query
 * helpers can read it from any context, and CANCEL is handled on arrival, before earlier queued
 * work finishes.
 */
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
 * A single instance handles intents sequentially on its worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are what those two threads share.
 */
public class Audio601724_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent when work ends; failures of any kind use BROADCAST_ERROR,
     * except a load that produced no playlist, which uses BROADCAST_PLAYLIST_NOT_LOADED.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev879000.app1042425.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding only KEY_STATUS, the name of the last PlaylistStatus set by
     * setStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Mirrors the persisted status for this instance; broadcastError reads it, so a status must be
     * set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so it affects every later LOAD or EXPAND handled
     * by this same instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so the playlist outlives a single service instance and can be read through
     * getLoadedPlaylist and replaced through setLoadedPlaylist; EXPAND and SAVE both work from it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio601724_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio601724_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
     * this intent is accepted however old its file is; an intent without the extra gets the
     * one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio601724_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the read succeeds and passes the age check, and null
     * otherwise; a cancelled read returns null without changing status, leaving onHandleIntent to
     * detect the cancellation.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMillis) {
        PlaylistStatus loadFailedStatus = null;
        Playlist playlist = null;
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading so the read's own duration does not add to the
                // computed age.
                long currentMillis = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = currentMillis - playlistLoader.lastModified;
                    // With the one-day default, a file modified 90,000,000 ms ago gives an age
                    // above 86,400,000 and is STALE; a negative age, meaning a modification time
                    // in the future, is also treated as stale.
                    if (playlistMaxAgeMillis > 0 && (ageMillis < 0 || ageMillis > playlistMaxAgeMillis)) {
                        loadFailedStatus = PlaylistStatus.STALE;
                        setStatus(loadFailedStatus);
                        return playlist;
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about a fresh playlist before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (playlistLoader.hasFailed()) {
                    loadFailedStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    return playlist;
                }
            } catch (FileNotFoundException fnf) {
                loadFailedStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                loadFailedStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // Only a failed read and the exception paths reach this point with a failure status; every
        // other path has already returned.
        if (loadFailedStatus != null) {
            setStatus(loadFailedStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers need no running service; with no stored value it
     * returns UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast names and of PREFS_NAME, but not the extra
     * keys, which lack the Audio601724 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev879000.app1042425.Audio601724.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio601724_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING and an error broadcast carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                // The saved broadcast is sent only after the write returns without an IOException.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously, so a readStatus call made right after this returns already
        // sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the failure kind only from EXTRA_STATUS, which is the current status, so
     * callers must call setStatus first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers let other components check, through the persisted status, whether work is in
     * progress before starting more.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast path in onHandleIntent and savePlaylist uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is under way and it is still reading or
        // parsing, so a loader created for writing is not touched.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isParsing() || playlistLoader.isReading()) {
                playlistLoader.mode = Playlist.Loader.LoadMode.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent always passes 0
                // instead.
                final long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, playlistMaxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded when any cancel flag is set.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes the shared loaded playlist only on this success
                            // path; the id in the broadcast lets receivers match it.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries whatever loadPlaylist recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current shared playlist, whether it came from a
                // LOAD, an earlier EXPAND or setLoadedPlaylist.
                Playlist basePlaylist = loadedPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;

                    Playlist expandedPlaylist = null;

                    // All four ids must be supplied, since 0 is not a valid resource id and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a requested save then reaches
                    // savePlaylist and ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this intent ran aborts expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (playlistExpander != null) {
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);

                                // The expander takes its id and title from the base playlist, and
                                // these four defaults are copied from it too.
                                playlistExpander.defaultArtist = basePlaylist.defaultArtist;
                                playlistExpander.defaultAlbum = basePlaylist.defaultAlbum;
                                playlistExpander.defaultArtwork = basePlaylist.defaultArtwork;
                                playlistExpander.defaultGenre = basePlaylist.defaultGenre;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander is checked for cancellation even after build returns, so a
                    // cancel arriving mid-build wins over a result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Status and the audio service are updated before the broadcast, and the
                        // expanded playlist then replaces the shared one, so a later SAVE writes
                        // the expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its argument checks; if they fail, the
                // status goes to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently shared, so a null playlist here, because
                // nothing was loaded, is reported as an error.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
        // cancel can reach a load or expansion still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.mode = Playlist.Loader.LoadMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels the loader and expander
                // again under its own conditions.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent later,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
