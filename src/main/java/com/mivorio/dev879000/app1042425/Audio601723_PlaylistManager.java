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

public class Audio601723_PlaylistManager
  extends IntentService
{
  /**
   * This field is static, so it is shared by every service instance in the process. It is written
   * by loads, expansions and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * The volatile fields are set from onStartCommand and onDestroy on the main thread, while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.Loader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio601723_PlaylistManager()
  {
    super("Audio601723_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.LOAD", null, paramContext, Audio601723_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist is
    // accepted however old it is. An intent without this extra gets one day (86400000 ms) instead.
    localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, or finds the file stale (only with a positive
   * max age), or when the file is missing or unreadable. In the failed, stale, missing and
   * unreadable cases the status is persisted first. Example: with a one-day max age, a saved
   * timestamp 25 hours old is STALE.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.Loader();
    Playlist.Loader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localStatus;
      try
      {
        // The current time is taken before loading, so age is measured from the start of the load.
        long l = System.currentTimeMillis();
        this.loader.read(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = l - this.loader.lastModified;
          // with a positive max age, a saved playlist that is too old or dated in the future is not used
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the status persisted by setStatus, so other components can query it without a service
   * instance. A stored name that is not a PlaylistStatus constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager", 0);
    PlaylistStatus localStatus = defaultStatus;
    if (localSharedPreferences != null)
    {
      localStatus = defaultStatus;
      if (localSharedPreferences.contains("STATUS")) {
        localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return localStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or an empty or null filename reports ERROR_SAVING. A successful save
   * broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.Loader(paramPlaylist);
    if (this.loader == null) {
      return;
    }
    try
    {
      this.loader.write(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", paramString);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }
  
  /**
   * The status is kept in memory and also committed synchronously to shared preferences, so the
   * static queries in other processes or components see it at once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Receivers get the current status name. The filename and id extras are added only when
   * non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running during destroy, so a write in progress is not cut
    // off. Any other running or pending loader is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isParsing()))) {
      this.loader.mode = Playlist.Loader.LoadMode.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str = paramIntent.getAction();
    if ("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.LOAD".equals(str))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, l);
        // Cancellation is checked after loading, so a cancel that arrives during the load reports
        // CANCELLED_LOADING rather than a result.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The current playlist is replaced only on a successful, uncancelled load.
              currentPlaylist = playlist;
              localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", filename);
              localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            return;
          }
          // A null playlist without cancellation means stale, missing, unreadable or failed. The
          // status extra tells receivers which of these it was.
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // An empty or missing filename is reported as a load error, without attempting a load.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.EXPAND".equals(str))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist != null)
      {
        String playlistId = playlist.id;
        boolean saveAfterExpanding = false;
        // All four resource ids default to 0 when absent. getStringArray then cannot resolve them,
        // and the resulting exception escapes this handler.
        int filesResId = paramIntent.getIntExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = paramIntent.getStringExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME");
        // Saving after expansion requires the flag. A null filename still passes this check, and
        // savePlaylist then rejects it as ERROR_SAVING.
        if ((!"".equals(filename)) && (paramIntent.getBooleanExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
              String[] files = localResources.getStringArray(filesResId);
              String[] titles = localResources.getStringArray(titlesResId);
              String[] descriptions = localResources.getStringArray(descriptionsResId);
              String[] trackTypes = localResources.getStringArray(trackTypesResId);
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
        // The expander may have been cancelled from the main thread while expand ran, so this
        // check comes before the result is used.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            localIntent.putExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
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
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.SAVE".equals(str))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev879000.app1042425.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancelling is handled in onStartCommand
    "com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.CANCEL".equals(str);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    // Cancel is handled here rather than in the queue, because onHandleIntent runs serially and
    // would only see the cancel after the current work had finished. The cancelled flag stays set
    // for the life of this instance.
    if ((paramIntent != null) && ("com.mivorio.dev879000.app1042425.Audio601723.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, flags, startId);
  }
}
