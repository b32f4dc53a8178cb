/*
 * Keeps the in-memory audio cache map for the current cache file and coordinates the services that
 * do the work: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write
 * cache files, and AudioCacheUpdater records downloads into cache files other than the current
 * one. Four local-broadcast receivers turn those services' results into state changes and
 * AudioCache.broadcast events for the rest of the app. The receivers and the public methods share
 * cacheMap, currentFileName, the loading and saving names, the queuedUrls set and the
 * activeDownloads counter. startDownload raises the counter and enters the foreground; every
 * result, cancel or error that releases a download lowers it, and reaching zero saves the map if
 * it changed and leaves the foreground. onCreate must run before any receiver can fire, and the
 * static cacheMaps registry holds maps by cache filename so a map outlives the service instance
 * that used it.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started service (commands through onStartCommand) and a bound service (onBind).
 * The receivers are registered with LocalBroadcastManager, which delivers broadcasts on the main
 * thread, so they and the command handlers update the fields below from the same thread.
 */
public class AudioCacheService extends Service implements CacheStatusTask {


    /**
     * Handles the results of AudioCacheUpdater, which records a download in a cache file other
     * than the current one. A saved key is announced as DOWNLOADED even when this service never
     * queued it; the active-download slot is released only for keys in queuedUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev879000.app1042425.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.KEY");
                // An absent or empty key gives nothing to announce or release, so the intent is
                // dropped.
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.PATH");
                    // The autoplay pending intent is sent before any queue bookkeeping, and
                    // whether or not the key was queued, so playback can start as soon as the file
                    // is recorded.
                    if (intent.getBooleanExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingAutoPlay = intent.getParcelableExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY_INTENT");
                        if (pendingAutoPlay != null)
                        {
                            try
                            {
                                pendingAutoPlay.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                                // The autoplay intent was cancelled; nothing to play
                            }
                        }
                    }
                    // Only queued keys hold a slot in activeDownloads; decrementing for any other
                    // key would drop the counter below the real number of running downloads and
                    // end the foreground state too early.
                    if (isQueued(key))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(key);
                            // The set is set back to null once empty, which isQueued treats as
                            // "nothing queued" and queueUrl recreates on the next add.
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }
                        sendDownloaded(key, path);
                        // Example: two queued downloads give a counter of 2; the first result
                        // takes it to 1 and nothing else happens, the second takes it to 0, which
                        // saves the map if it was touched and removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Unqueued keys still reach listeners as DOWNLOADED, but the counter is
                        // left alone.
                        sendDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev879000.app1042425.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.KEY");

                // A cancelled update releases the slot of a queued key exactly as a successful one
                // does, but sends no broadcast of its own.
                if (key != null && key.length() > 0 && isQueued(key))
                {
                    if (queuedUrls != null)
                    {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty())
                        {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev879000.app1042425.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.KEY");

                // An updater error is handled like a cancel: the queued slot is released and no
                // error broadcast is sent from here.
                if (key != null && key.length() > 0 && isQueued(key))
                {
                    if (queuedUrls != null)
                    {
                        queuedUrls.remove(key);
                        if (queuedUrls.isEmpty())
                        {
                            queuedUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE set, the load is a
     * probe started by checkCached, and a found file is folded into the current cache and then
     * deleted; otherwise it is a normal load, acted on only when it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // if intent contains this, then only merge and delete
                    if (intent.getBooleanExtra("com.mivorio.dev879000.app1042425.extra.MERGE_AND_DELETE", false))
                    {
                        // Set only when a merge really happened, so LOADED is broadcast only in
                        // that case.
                        boolean mergeIntoThis = false;

                        // We only merge if we have a new one and the
                        // item we merge into isn't the current one
                        if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFileName))
                        {
                            // Find existing cache or missing cache
                            AudioCacheMap item = getCacheMap(filename);
                            if (item != null)
                            {
                                // this is a previous loaded cache
                                // we will merge this into the current
                                // cache and delete the file
                                if (item != null)
                                {
                                    // restore callback to detect new results
                                    item.deleteListener = deleteListener;
                                    item.statusListener = changeListener;

                                    // if we found a different cache
                                    if (item != cacheMap && cacheMap != null)
                                    {
                                        item.merge(cacheMap);
                                    }
                                    // The loaded map becomes the current one and is registered
                                    // under the current name. Example: with current file "a",
                                    // checkCached("b") loads b, its map absorbs a's map and is
                                    // stored as "a", and the file for "b" is removed below.
                                    cacheMap = item;
                                    putCacheMap(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file lives.
                                File oldCacheFile = getFileStreamPath(filename);
                                final String oldCache = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists())
                                {
                                    // The old file is deleted in the background; the result is not
                                    // used because the merged data now lives under the current
                                    // name.
                                    new FileDeleteTask(new FileDeleteTask.Listener()
                                    {
                                        @Override
                                        public final void onResult(boolean success)
                                        {
                                            // Nothing to do once the merged cache file is removed
                                        }
                                    }).execute(oldCache);

                                }

                                // Marks the old name as not found, so a later checkCached for it
                                // skips starting another loader.
                                saveNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0)
                                {
                                    if (cacheMaps != null)
                                    {
                                        // The merged map stays registered only under the current
                                        // name; the entry under the old name is removed.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                mergeIntoThis = true;
                            }
                        }

                        if (mergeIntoThis)
                        {
                            // Touching the time makes hasChanged true, so the next saveIfChanged
                            // writes the merged map to the current file.
                            lastTouchTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // With merge on, the registered map for this name adopts items from the
                        // map in use. If the registry has no map for it, switchCache makes an
                        // empty one and calls startLoad, which does nothing because
                        // loadingFileName still equals this name until it is cleared below.
                        switchCache(filename, true);
                        if (filename.equals(pendingFileName))
                        {
                            pendingFileName = "";
                        }
                        lastTouchTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        // Clearing the loading name only after the switch lets a later startLoad
                        // for the same file run again.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");

                // Only a cancel for the load in progress is reported; a stale cancel leaves
                // loadingFileName untouched.
                if (filename != null && filename.equals(loadingFileName))
                {
                    sendCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");

                // A missing file for a merge probe is only recorded as not found; no error reaches
                // listeners because nothing was asked of them.
                if (intent.getBooleanExtra("com.mivorio.dev879000.app1042425.extra.MERGE_AND_DELETE", false))
                {
                    saveNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // For a normal load, a missing file is reported as a generic error, and only
                    // when it is the load in progress.
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");

                // Errors of merge probes are dropped silently; only the load in progress reports
                // an error.
                if (!intent.getBooleanExtra("com.mivorio.dev879000.app1042425.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        sendError();
                        loadingFileName = "";
                    }
                }

            }
        }
    }
    /**
     * Handles AudioCacheSaver results. Each outcome for the save in progress sends its own
     * broadcast, clears savingFileName so startSaver accepts that name again, and then starts a
     * load waiting in pendingFileName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev879000.app1042425.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");
                // Results for any other name belong to a save that startSaver has since replaced,
                // so they are ignored.
                if (filename != null && filename.equals(savingFileName))
                {
                    // hasChanged compares lastTouchTime with this. Example: a touch at 1000 and
                    // this result at 1500 make hasChanged false; a touch at 1600 makes it true
                    // again.
                    lastSaveTime = System.currentTimeMillis();

                    sendSaved(filename);
                    savingFileName = "";
                    // The pending load starts only after the save has ended, so the file is not
                    // read while it is being written.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // Start pending load request
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev879000.app1042425.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and the
                // next saveIfChanged tries again.
                if (filename != null && filename.equals(savingFileName))
                {
                    sendCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // Start pending load request
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev879000.app1042425.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");
                // A failed save is handled like a cancel: lastSaveTime is not moved, and a generic
                // error is broadcast.
                if (filename != null && filename.equals(savingFileName))
                {
                    sendError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // Start pending load request
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader results. A result counts for this service when its
     * AUDIO_CACHE_FILENAME matches the current file or when the current map already has the URI;
     * it updates the map, the queue and the counter, and rebroadcasts under AudioCache names.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The downloader echoes back the cache filename that startDownload put in the request,
            // which tells whether the result belongs to the current map or to another cache file.
            String cacheFilename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentFile = false;
            if (cacheFilename != null && cacheFilename.equals(currentFileName))
            {
                isForCurrentFile = true;
            }

            if ("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI");

                // DOWNLOADING moves the item to that state and adds it to the queue; queuedUrls is
                // a set, so a repeated DOWNLOADING for the same URI adds nothing.
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentFile || cacheMap.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH");

                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    queueUrl(fromUri);
                    sendDownloading(fromUri, toPath);
                }

            }
            else if ("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isForCurrentFile || cacheMap.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH");

                        // The downloaded flag is set before the state change, so listeners
                        // reacting to the DOWNLOADED state see the flag already set.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingAutoplay = intent.getParcelableExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplay != null)
                            {
                                try
                                {
                                    pendingAutoplay.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                    // The autoplay intent was cancelled; nothing to play
                                }
                            }
                        }

                        // Computed before the URI leaves the queue, because removing it first
                        // would make isQueued false and skip the counter release.
                        boolean wasActive = isForCurrentFile || isQueued(fromUri);

                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        // A result for the current file always releases a slot, even when the URI
                        // was not in the queue.
                        if (wasActive)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a result tagged with another cache file, that file is updated through
                    // AudioCacheUpdater. When the current map also has the URI, both branches run:
                    // the current map is updated above and the other file is updated here.
                    if (!isForCurrentFile)
                    {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH");
                        // The updater needs all three of file, key and path; if any is missing or
                        // empty, nothing is forwarded.
                        if (cacheFilename != null && !cacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty())
                        {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev879000.app1042425.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // All original extras, the autoplay ones included, are copied
                                // first; the three puts that follow then set the file, key and
                                // path extras the updater reads.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.mivorio.dev879000.app1042425.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev879000.app1042425.extra.PATH", toPath);
                            // startForegroundService requires the started service to call
                            // startForeground shortly after starting on Android 8.0 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }

                    }
                }
            }
            else if ("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentFile || cacheMap.hasItem(fromUri)))
                {
                    // Missing byte counts default to 0, which with max 0 shows an empty bar.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev879000.app1042425.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev879000.app1042425.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH");
                    String shortFilename = "";
                    if (toPath != null)
                    {
                        String name = toPath;

                        // Keeps only the last path segment for the notification text, trying '/'
                        // before '\\'. Example: "/data/cache/song.mp3" becomes "song.mp3"; a path
                        // with neither separator is shown whole.
                        int slash = name.lastIndexOf('/');
                        if (slash < 0)
                        {
                            slash = name.lastIndexOf('\\');
                        }
                        if (slash >= 0)
                        {
                            name = name.substring(slash + 1);
                        }

                        shortFilename = name;
                    }

                    // The int casts keep byte counts unchanged only up to Integer.MAX_VALUE; the
                    // bar is determinate because the last argument is false.
                    Notification notification = buildNotification()
                            .setContentText(shortFilename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id that startForeground used, so the foreground notification
                    // is updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }
            else if ("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentFile || cacheMap.hasItem(fromUri)))
                {
                    // The item is marked CANCELLED even when it holds no slot, so its state is
                    // right in the map either way.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    // As for completed downloads, a slot is released only for the current file's
                    // results or queued URIs.
                    if (isForCurrentFile || isQueued(fromUri))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isForCurrentFile || cacheMap.hasItem(fromUri)))
                {
                    // The ERROR state is set first, so a STATUS_CHANGE broadcast comes before the
                    // error broadcast.
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorString = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.ERROR_MESSAGE");

                    // Here the downloader's message travels in the FILE extra, whereas
                    // sendErrorFor puts the key in FILE and the message in ERROR_MESSAGE; with no
                    // message, the generic error with an empty FILE is sent.
                    if (errorString != null && errorString.length() > 0)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILE", errorString);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        sendError();
                    }

                    if (isForCurrentFile || isQueued(fromUri))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(fromUri);
                            if (queuedUrls.isEmpty())
                            {
                                queuedUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }

    };

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static registry of cache maps by cache filename, created on the first putCacheMap and shared
     * by all instances of the service; startSaver registers a map here before handing
     * AudioCacheSaver only the filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns the map's delete results into a DELETED broadcast on success or an ERROR broadcast
     * naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean wasDeleted)
        {
            if (wasDeleted)
            {
                sendDeleted(key, path);
            }
            else
            {
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the delete listener; onCreate attaches the status listener, and switchCache or
     * a merge replaces this object with a map from the registry.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Every status change touches lastTouchTime, which is what makes hasChanged true and lets
     * saveIfChanged write the map, then broadcasts STATUS_CHANGE and passes the change on to
     * listener when one is set.
     */
    private CacheStatusTask.StatusListener changeListener = new CacheStatusTask.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastTouchTime = System.currentTimeMillis();
            sendStateChanged(key, state);
            if (listener != null)
            {
                listener.onStatusChanged(key, state);
            }
        }
    };
    /**
     * Milliseconds since the epoch, set when a save result arrives; compared against lastTouchTime
     * by hasChanged.
     */
    private long lastSaveTime;
    private long lastTouchTime;
    /**
     * Name of the save in flight, or "" when none; startSaver refuses a second save of this same
     * name, and the saver receiver ignores results for other names.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or "" when none; startLoad refuses to start this same name
     * twice.
     */
    private String loadingFileName;
    /**
     * "" means no cache file has been chosen yet, which setCurrentFile treats as its first switch.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * URIs whose downloads hold a slot in activeDownloads; null when empty.
     */
    private Set<String> queuedUrls;
    /**
     * Number of download requests holding the foreground state; every decrement site clamps it at
     * 0.
     */
    private int activeDownloads;
    private CacheStatusTask.StatusListener listener;

    public AudioCacheService()
    {
    }

    /**
     * An empty key is ignored, a null item removes the entry, and the map is created on first use;
     * ConcurrentHashMap also rejects null keys and values, which these checks keep out.
     */
    public static void putCacheMap(String key, AudioCacheMap item)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (item != null)
                {
                    cacheMaps.put(key, item);
                }
                else
                {
                    cacheMaps.remove(key);
                }
            }
        }
    }




    /**
     * Returns null for an empty key, before anything was registered, or when the name has no map.
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        if (key != null && key.length() > 0)
        {
            if (cacheMaps != null)
            {
                return cacheMaps.get(key);
            }
        }
        return null;
    }
    /**
     * Writes the current map only when something was touched after the last save result.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            // Save now
            startSaver(currentFileName, cacheMap);

        }
    }
    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the filename,
     * that the file is not to be probed again; checkCached reads the same key, and apply writes it
     * in the background.
     */
    private static void saveNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Refuses an empty name, a null map, or a second save of the name already being saved. Saving
     * a different name while one is in flight replaces savingFileName, so the earlier save's
     * result no longer matches and is ignored.
     */
    private void startSaver(String filename, AudioCacheMap item)
    {
        if (filename != null && filename.length() > 0 &&
            item != null && !filename.equals(savingFileName))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered before the saver starts because the intent carries only the
            // filename.
            putCacheMap(filename, item);
            intent.putExtra("com.mivorio.dev879000.app1042425.extra.FILENAME", filename);
            savingFileName = filename;

            // AudioCacheSaver is started as a foreground service, so on Android 8.0 and later it
            // has to call startForeground soon after starting.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes newFilename current. A map already in the registry is reused, and with merge on it
     * takes in the outgoing map's items; otherwise a fresh empty map is registered and a load is
     * started to fill it.
     */
    private void switchCache(String newFilename, boolean merge)
    {
        // Switch to stored cache if available
        AudioCacheMap newCache = getCacheMap(newFilename);

        // If we can't find one, create it
        if (newCache == null)
        {
            // The fresh map is registered at once so the loader's LOADED handling finds it under
            // this name and calls switchCache again with merge on.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = changeListener;
            putCacheMap(newFilename, cacheMap);

            startLoad(newFilename);
        }
        else
        {
            // do we merge unknown items with previously loaded cache
            newCache.deleteListener = deleteListener;
            newCache.statusListener = changeListener;

            // Merging is skipped when the registry map is already the map in use, since merging a
            // map into itself has nothing to add.
            if (merge && cacheMap != null)
            {
                if (newCache != cacheMap)
                {
                    newCache.merge(cacheMap);
                }
            }
            cacheMap = newCache;
        }

        // The name changes last, after the map it refers to is in place.
        currentFileName = newFilename;
    }
    /**
     * True only when a touch is strictly newer than the last save result; equal times count as
     * saved.
     */
    private boolean hasChanged()
    {
        return lastTouchTime > lastSaveTime;
    }
    /**
     * The builder is created once and reused, so each caller sets its own content text before
     * build; the "audio_cache" channel it names is created in onCreate on Android 8.0 and later.
     */
    private NotificationCompat.Builder buildNotification()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(AudioCacheService.this.getApplicationContext(),
                    "audio_cache");

            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }
    /**
     * The set is created on the first add, matching the receivers that reset it to null when it
     * empties.
     */
    private void queueUrl(String fromUrl)
    {
        if (queuedUrls == null)
        {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(fromUrl);
    }
    /**
     * This and the following send methods rebroadcast events through LocalBroadcastManager with
     * CATEGORY_DEFAULT, so only receivers inside this app process get them.
     */
    void sendDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void sendDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * A generic error with an empty FILE and no message, for failures that have no key or text to
     * report.
     */
    void sendError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * Names the failing key in FILE and the readable text in ERROR_MESSAGE.
     */
    void sendErrorFor(String key, String message)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * state must not be null, since its name is read to fill the STATUS extra.
     */
    void sendStateChanged(String key, CacheItem.CacheState state)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.STATUS", state.name());
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }
    /**
     * Starts AudioCacheLoader for a non-empty name unless that same name is already loading, and
     * clears a pending load of the same name; unlike the saver, the loader is started with
     * startService.
     */
    void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFileName))
            {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(loadIntent);

                if (filename.equals(pendingFileName))
                {
                    pendingFileName = "";
                }
            }
        }
    }
    void sendSaved(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void sendCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void sendLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    void sendDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * This and the next two setters forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null)
        {
            cacheMap.setState(key, state);
        }
    }

    public final void setDownloaded(String key, boolean exists)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded(key, exists);
        }
    }
    /**
     * Cases: the same name returns at once; with no current file yet, the new file is switched to
     * with merge on, so items gathered before any file was chosen join its map; otherwise the old
     * map is registered and saved, then the switch runs with merge off. Example: "" to "a" merges,
     * "a" to "b" saves a and loads b without merging. newFilename must not be null.
     */
    public final void setCurrentFile(String newFilename)
    {
        if (newFilename.length() > 0)
        {
            if (cacheMap != null)
            {
                if (!newFilename.equals(currentFileName))
                {
                    if (currentFileName != null && currentFileName.length() > 0)
                    {
                        // Save old cache
                        putCacheMap(currentFileName, cacheMap);

                        saveCache(currentFileName);
                    }
                    else
                    {
                        switchCache(newFilename, true);

                        return;
                    }
                }
                else
                {
                    // No change
                    return;
                }
            }
            // Also reached when cacheMap is null, switching without saving anything.
            switchCache(newFilename, false);
        }

    }
    /**
     * Prepares the notification channel, the map's status listener and the four receivers; the
     * receivers are registered here and removed in onDestroy.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance with lights, vibration and badge off, and secret visibility on the
            // lock screen, because the notification only shows download progress.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Initialize the cache map and listener
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = changeListener;

        // Each receiver is created and registered only when it is not already set, so a second
        // onCreate on the same instance does not register twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev879000.app1042425.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev879000.app1042425.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev879000.app1042425.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the saving name along with registration makes sure no earlier save
                // blocks startSaver.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev879000.app1042425.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev879000.app1042425.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev879000.app1042425.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev879000.app1042425.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * Receivers are unregistered first, so no result can arrive while the map is being detached.
     * The final saveIfChanged runs while cacheMap is still set; savingFileName was just cleared,
     * so startSaver's guard cannot block it, and startSaver registers the map before the field is
     * nulled.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver  = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver  = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map can stay in the static registry after this service is gone, so its listeners are
        // removed to stop it calling back into a destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }
    /**
     * Dispatches on the intent action; an unknown action does nothing. The intent and its action
     * are used without a null check, and returning START_NOT_STICKY means the system does not
     * restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev879000.app1042425.AudioCache.action.START"))
        {
            // Do nothing
        }
        else if (action.equals("com.mivorio.dev879000.app1042425.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");
            // An empty FILENAME falls back to the current file; when both are empty, startSaver
            // ignores the empty name.
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    filename = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev879000.app1042425.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, nothing is saved unless hasChanged is true; without it,
            // the map is saved every time.
            if (!onlyIfChanged || hasChanged())
            {
                saveCache(filename);
            }

        }
        else if (action.equals("com.mivorio.dev879000.app1042425.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback as SAVE_CACHE; startLoad ignores an empty name.
            String filename = intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    filename = currentFileName;
                }
            }

            startLoad(filename);
        }
        else if (action.equals("com.mivorio.dev879000.app1042425.AudioCache.action.SET_ITEM"))
        {
            // Do nothing
        }
        else if (action.equals("com.mivorio.dev879000.app1042425.AudioCache.action.DOWNLOAD"))
        {
            // A DOWNLOAD command goes through the same path as the public startDownload, so it
            // also raises the counter and enters the foreground.
            startDownload(
                    intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev879000.app1042425.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev879000.app1042425.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI"));
        }

        // Not restarted by the system if it is killed
        return START_NOT_STICKY;
    }
    /**
     * Returning true makes the system call onRebind for later clients instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Used only in case of bound services.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * False when nothing is queued or the URI is null.
     */
    final boolean isQueued(String fromUri)
    {
        if (queuedUrls != null)
        {
            if (fromUri != null)
            {
                return queuedUrls.contains(fromUri);
            }
        }
        return false;
    }

    // Download fromUrl if it doesn't already exist
    public final boolean download(String fromUrl)
    {
        return startDownload(fromUrl, false, false, null);
    }

    /**
     * Returns true when the URI is already queued, when it was found in the cache, or when a
     * download was started; false when there is no map, the URI is empty, or there is no
     * connection.
     */
    public final boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Check if the file is already downloading
        if (isQueued(fromUrl))
        {
            return true;
        }

        Notification notification = buildNotification()
                .setContentText("")
                .build();

        // The counter goes up and the service enters the foreground before the cache and network
        // checks below; the returns that start no download give both back, as the result
        // handlers do. The notification id is the same one the PROGRESS handler updates, so
        // progress replaces this blank notification instead of adding a second one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null)
        {
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    String destFilename = null;

                    // first check if we need to overwrite
                    boolean cached = false;
                    // we don't know the file exists until we check
                    if (!overwrite && cacheMap.isCached(fromUrl))
                    {
                        destFilename = cacheMap.getPath(fromUrl);
                        File toFile = new File(destFilename);
                        if (toFile.exists())
                        {
                            cached = true;
                        }
                    }

                    if (cached)
                    {
                        // The cached path reaches listeners in ALREADY_IN_CACHE, and the slot
                        // taken above is given back since no download runs.
                        cacheMap.setState(fromUrl, CacheItem.CacheState.READY);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev879000.app1042425.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fromUrl);
                        broadcastIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH", destFilename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        giveBackDownload();
                        return true;
                    }
                    else
                    {
                        // With no connection, the request falls through to the slot release and
                        // returns false.
                        if (ConnectionState.isConnected())
                        {
                                // Set item to be queued
                                cacheMap.setState(fromUrl, CacheItem.CacheState.QUEUED);

                                // Check if cache folder and create if needed
                                File dir = new File(cacheMap.getDirectory());
                                // The result of mkdirs is not checked; it returns false when the
                                // directory already exists.
                                dir.mkdirs();

                                // Get cache file path
                                String dest = cacheMap.makePath(fromUrl);

                                // Store cache file path
                                cacheMap.setPath(fromUrl, dest);

                                // Initiate download
                                Intent downloadIntent = new Intent(this, FileDownloader.class);
                                downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fromUrl);
                                downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TO_PATH", cacheMap.getPath(fromUrl));
                                // The downloader is asked for audio content and given text/html as
                                // a MIME type not to accept.
                                downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.ACCEPT_HEADER", "audio/*");
                                downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY", autoplay);
                                // Tags the request with the current file. If the service switches
                                // files before the result arrives, the name no longer matches and
                                // the DOWNLOADED result is forwarded to AudioCacheUpdater for this
                                // file.
                                downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUDIO_CACHE_FILENAME", currentFileName);
                                downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TIMESTAMP", System.currentTimeMillis());
                                if (autoplayIntent != null)
                                {
                                    downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUTOPLAY_INTENT", autoplayIntent);
                                }
                                downloadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.OVERWRITE", overwrite);
                                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                                unacceptableMimeTypes.add("text/html");
                                downloadIntent.putStringArrayListExtra("com.mivorio.dev879000.app1042425.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                                startService(downloadIntent);
                                // The URI is queued after the service is started; its slot stays
                                // taken until one of the result handlers removes it from the
                                // queue.
                                queueUrl(fromUrl);
                                return true;
                        }
                    }
                }
        }
        giveBackDownload();
        return false;
    }

    // For a request that started no download: what the result handlers do when one ends.
    private void giveBackDownload()
    {
        // Example: a cached file requested while no download runs takes the counter from 1 back to
        // 0, which saves if touched and leaves the foreground; with another download running it
        // only drops from 2 to 1.
        activeDownloads--;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Sends a cancel to FileDownloader only for items QUEUED or DOWNLOADING. The slot is not
     * released here; the CANCELLED broadcast that follows does that.
     */
    public final void cancelDownload(String fromUri)
    {
        // Check if the file is already downloading
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.mivorio.dev879000.app1042425.FileDownloader.action.CANCEL",
                            null,
                            this.getApplicationContext(),
                            FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.mivorio.dev879000.app1042425.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev879000.app1042425.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    this.startService(cancelIntent);
                }
            }
        }
    }
    /**
     * Returns false with no map, an empty URI or no connection, and true for any item the map
     * lists as cached, whether or not a file was found.
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!ConnectionState.isConnected())
            {
                return false;
            }
            else
            {
                if (cacheMap.isCached(fromUri))
                {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // The file is removed in the background and the outcome arrives as
                            // DELETED or ERROR; the callback reads the cacheMap field at that
                            // time, not the map that was current when the delete started.
                            new FileDeleteTask(new FileDeleteTask.Listener()
                            {
                                @Override
                                public final void onResult(boolean success)
                                {
                                    if (success)
                                    {
                                        cacheMap.setDownloaded(fromUri, false );

                                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                                        sendDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));

                                    }
                                }
                            }).execute(path);

                            return true;
                        }
                        else
                        {
                            // A listed file that is already gone is marked as not downloaded and
                            // READY at once, without a broadcast.
                            cacheMap.setDownloaded(fromUri, false);

                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                            return true;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * With no map, a CacheItem.empty result is returned instead of null.
     */
    public final CacheItem getItem(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    /**
     * Reports whether the current map has an entry for the URI, not whether the file exists on
     * disk.
     */
    public final boolean isDownloaded(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }
    public final boolean isCached(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }
    /**
     * Returns "" instead of null when there is no map.
     */
    public final String getFilePath(String fromUri)
    {
        if (cacheMap != null)
        {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }
    /**
     * Joins the map's cache directory and the given file name; the name is not checked against the
     * map.
     */
    public final String getCachedFilePath(String fileName)
    {
        if (cacheMap != null)
        {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }
    /**
     * Starts a merge probe for a cache file other than the current one, unless the preferences say
     * it was already found missing; the result comes back to the loader receiver's
     * MERGE_AND_DELETE branch. filename must not be null.
     */
    public final void checkCached(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound)
            {
                // The current file is never probed, because a found file would be merged into
                // itself and deleted.
                if (!filename.equals(currentFileName))
                {
                    // Not found in cache info, so let's try to load

                    Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.FILENAME", filename);
                    loadIntent.putExtra("com.mivorio.dev879000.app1042425.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

}
