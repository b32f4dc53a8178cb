/*
 * Runs playlist jobs on a background worker thread: loading a saved playlist, expanding the
 * current playlist with tracks from string-array resources, and saving it. Reports each outcome
 * through local broadcasts. Each action intent reaches onHandleIntent, which sets a status and
 * delegates to loadPlaylist, to a Playlist.PlaylistExpander or to savePlaylist. It then broadcasts
 * a loaded, not-loaded, expanded, saved or error result. Every status change goes through
 * setStatus into private shared preferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can report progress from any context. The static currentPlaylist is shared
 * state: a successful load or expand replaces it, and EXPAND and SAVE both work on whatever it
 * holds.
 */
package com.mivorio.dev879000.app1042425;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio601723_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances and the static accessors; replaced only after a successful,
   * uncancelled load or expand.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a CANCEL intent in onStartCommand and read by the job on the worker thread, hence
   * volatile; nothing in this class resets it to false.
   */
  private volatile boolean cancelled;
  /**
   * Hold the most recent expander and loader so onStartCommand and onDestroy can mark the running
   * operation cancelled.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.Loader loader;
  /**
   * In-memory copy of the last status, sent as the STATUS extra; getStatus reads the persisted
   * copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio601723_PlaylistManager()
  {
    super("Audio601723_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.LOAD", null, context, Audio601723_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here accepts a
    // saved file of any age; without this extra, onHandleIntent would default to one day.
    intent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, or finds the file stale (only with a positive
   * max age), or when the file is missing or unreadable. In the failed, stale, missing and
   * unreadable cases the status is persisted first. Example: with a one-day max age, a saved
   * timestamp 25 hours old is STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.Loader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failedStatus;
      try
      {
        // The age is measured from when the read began, so a slow read does not count against the
        // file.
        long startMillis = System.currentTimeMillis();
        this.loader.read(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: a read started at 100000 ms with lastModified 40000 ms gives an age of 60000
          // ms, which is accepted under a one-day max age.
          long age = startMillis - this.loader.lastModified;
          // with a positive max age, a saved playlist that is too old or dated in the future is not used
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled read returns null without changing the status; onHandleIntent then sees
        // loader.isCancelled() and records CANCELLED_LOADING.
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This catch must come before the IOException catch, its superclass, or a missing file
        // would be reported as ERROR_LOADING.
        failedStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failedStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks.
      setStatus(failedStatus);
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // UNKNOWN is returned when no status has ever been stored; a stored name that matches no
    // constant makes valueOf throw IllegalArgumentException.
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus status = defaultStatus;
    if (prefs != null)
    {
      status = defaultStatus;
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
  
  public static String getActionPrefix()
  {
    // Matches the start of the action and broadcast names, but not the extra keys, which use a
    // shorter prefix.
    return "com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename is reported as ERROR_SAVING together with an
    // error broadcast, and nothing is written.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces any read loader with a write loader, so onDestroy's check of status SAVING is what
    // keeps this write from being marked cancelled.
    this.loader = new Playlist.Loader(playlist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcast.addCategory("android.intent.category.DEFAULT");
      broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcast);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the status is stored before the broadcast that follows,
        // and a receiver calling getStatus sees the new value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    // Carries this.status, so every caller sets the failure status before calling this method.
    broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    // These three checks read preferences, so they work from any component without binding to the
    // service.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast depends on this manager, and onCreate runs before any onHandleIntent call.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running write is left alone because the status is SAVING; a loader still reading or
    // parsing is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isParsing()))) {
      this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
    }
    // Cancels an expander that is running or still pending.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME");
      // The one-day default applies only when the extra is absent; createLoadIntent always
      // supplies 0.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any of the three cancel signals produces CANCELLED_LOADING, even if a playlist came
        // back; AudioService.onPlaylistLoaded has already been called inside loadPlaylist, but
        // currentPlaylist stays unchanged.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            return;
          }
          // A null result without a cancel means the status is now STALE, NOT_FOUND or
          // ERROR_LOADING, and receivers learn which one from the STATUS extra.
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A missing or empty filename never reaches loadPlaylist.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // The four resource ids go to addTracks in the order files, titles, descriptions, track
        // types.
        int filesResId = intent.getIntExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME");
        // A null filename still passes this check, because "".equals(null) is false; savePlaylist
        // then reports ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A CANCEL already received stops the job before any resources are read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies the current playlist's metadata so the expanded playlist keeps its
              // description, artwork, artist and link.
              this.expander.description = playlist.description;
              this.expander.defaultArtwork = playlist.defaultArtwork;
              this.expander.defaultArtist = playlist.defaultArtist;
              this.expander.link = playlist.link;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel during addTracks or build is reported even if a playlist was built, and
        // currentPlaylist keeps the unexpanded playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the new playlist before currentPlaylist is replaced and the
          // broadcast goes out.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            broadcast.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(broadcast);
          }
          // Saving follows PLAYLIST_EXPANDED, so the status moves from EXPANDED through SAVING to
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(expandedPlaylist, filename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      // An EXPAND with no current playlist reports ERROR_EXPANDING without any playlist id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker, so
    // the flags set here reach the running job. The CANCEL intent is still passed to super and
    // queued, and onHandleIntent matches no action for it.
    if ((intent != null) && ("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
